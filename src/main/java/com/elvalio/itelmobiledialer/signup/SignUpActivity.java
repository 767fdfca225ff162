/*
 * Skips to the main flow when an account is already stored; otherwise it shows a number form and
 * checks three permissions. Each permission is handled by its own listener, and both the first
 * check and the system's result feed those listeners. signUp validates the number, asks again
 * while permissionGranted is false, then stores the normalized number. proceed starts the dialer
 * and contact services, opens the profile screen and closes this one.
 */
package com.elvalio.itelmobiledialer.signup;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.contacts.ContactLoaderService;
import app.signup.SignUpFinishOnRejectListener;
import app.signup.SignUpNoopGrantListener;
import app.signup.SignUpPermissionListener;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.material.R;
import com.iftalab.runtimepermission.AppPermissionListener;

import common.app.core.prefs.AccountInfo;
import common.app.core.utils.PhoneFormat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: asks for the permissions, each with the listener that handles its outcome, and
 * takes the user's number as the account. A signed-up user goes straight on.
 */
public class SignUpActivity extends Activity {
    /**
     * The request code for the one permission request this screen makes.
     */
    public static final int PERMISSION_REQUEST = 1;

    /**
     * Nothing in this class sets it; signUp will not log in until it is true.
     */
    public boolean permissionGranted;
    public EditText numberInput;
    /**
     * LinkedHashMap keeps insertion order, so permissions are checked and requested in the order
     * they are put.
     */
    public final Map<String, AppPermissionListener> permissionListeners = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // proceed finishes the activity, so on this path the layout is never set and numberInput
        // stays null.
        if (AccountInfo.isLoggedIn()) {
            proceed();
            return;
        }
        setContentView(R.layout.activity_sign_up);
        numberInput = findViewById(R.id.number_input);
        findViewById(R.id.sign_up_button).setOnClickListener(v -> signUp());
        // Calls cannot work without the microphone; contacts and camera end the screen when refused.
        permissionListeners.put(Manifest.permission.RECORD_AUDIO, new SignUpPermissionListener(this));
        permissionListeners.put(Manifest.permission.READ_CONTACTS, new SignUpFinishOnRejectListener(this));
        permissionListeners.put(Manifest.permission.CAMERA, new SignUpNoopGrantListener(this));
        // Runs only after all the listeners are put, because requestPermissions walks the map.
        requestPermissions();
    }

    /** Granted permissions are reported at once; the others are asked for in one request. */
    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, AppPermissionListener> entry : permissionListeners.entrySet()) {
            // An already-granted permission calls onPermissionGranted right away, and again each
            // time signUp asks again.
            if (ActivityCompat.checkSelfPermission(this, entry.getKey()) == PackageManager.PERMISSION_GRANTED) {
                entry.getValue().onPermissionGranted();
            } else {
                missing.add(entry.getKey());
            }
        }
        if (!missing.isEmpty()) {
            // Example: with audio granted and contacts and camera missing, one request asks for
            // those two, and their results come back through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Bounding by both arrays covers an interrupted request, where Android returns empty
        // result arrays.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            AppPermissionListener listener = permissionListeners.get(permissions[i]);
            // Skips any permission this screen holds no listener for.
            if (listener == null) {
                continue;
            }
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionGranted();
            } else {
                listener.onPermissionRejected();
            }
        }
    }

    /** A valid number becomes the account; without the permissions they are asked for again. */
    public void signUp() {
        String number = numberInput.getText().toString();
        // The number is checked before the permissions, so an invalid number shows the field error
        // without asking again.
        if (!PhoneFormat.isValidNumber(number)) {
            numberInput.setError(getString(R.string.invalid_number));
            return;
        }
        if (!permissionGranted) {
            requestPermissions();
            return;
        }
        // From here AccountInfo.isLoggedIn is true, so the next launch goes straight to proceed.
        AccountInfo.login(PhoneFormat.normalizeNumber(number));
        proceed();
    }

    public void proceed() {
        // Both services start before the profile screen opens; finish then removes this screen
        // from the back stack.
        startService(new Intent(this, DialerService.class));
        startService(new Intent(this, ContactLoaderService.class));
        startActivity(new Intent(this, ProfileInfoUpdateActivity.class));
        finish();
    }

    /**
     * A static helper for listeners: it shows a long toast and closes the screen.
     */
    public static void onRequiredPermissionRejected(SignUpActivity activity) {
        Toast.makeText(activity, R.string.permission_required, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
