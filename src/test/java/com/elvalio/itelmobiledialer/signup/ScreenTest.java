/*
 * Robolectric tests that build the sign-up, profile, chat and call screens and check what they
 * show, which permissions they request, and which services and activities they start. They also
 * check when each screen finishes. Activities are built with at most one string extra and taken
 * through setup, and started services and activities are read back from Robolectric's shadows by
 * class name. Background work is held with a semaphore or awaited with waitFor before the
 * assertions run.
 */
package com.elvalio.itelmobiledialer.signup;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.sqlite.db.SupportSQLiteDatabase;

import app.contacts.ContactLoaderService;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.chat.chatWindow.theWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.material.R;

import common.app.core.prefs.AccountInfo;
import util.async.AsyncRunner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Semaphore;

public class ScreenTest extends DialerTestBase {
    /**
     * Builds the activity through its full setup lifecycle with a single string extra. Tests that
     * need no extra pass empty strings.
     */
    private static <T extends Activity> T open(Class<T> type, String key, String value) {
        return Robolectric.buildActivity(type, new Intent().putExtra(key, value)).setup().get();
    }

    /**
     * Delivers one permission result at a time under request code 1, so each outcome can be
     * checked on its own.
     */
    private static void answer(SignUpActivity activity, String permission, int result) {
        activity.onRequestPermissionsResult(1, new String[]{permission}, new int[]{result});
    }

    /**
     * Each call consumes one entry from the shadow's queue of started services, so successive
     * calls read services in start order.
     */
    private String nextService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    private static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Permissions are asked for and their outcomes handled; a valid number signs up and goes on. */
    @Test
    public void signUp() {
        SignUpActivity screen = open(SignUpActivity.class, "", "");
        assertArrayEquals(new String[]{RECORD_AUDIO, READ_CONTACTS, CAMERA}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // Each result is judged alone: CAMERA leaves permissionGranted false, and READ_CONTACTS
        // sets it. RECORD_AUDIO sets it again after the test clears it.
        answer(screen, CAMERA, PackageManager.PERMISSION_GRANTED);
        assertFalse(screen.permissionGranted);
        answer(screen, READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.permissionGranted);
        screen.permissionGranted = false;
        answer(screen, RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        assertTrue(screen.permissionGranted);
        assertFalse(screen.isFinishing());

        screen = open(SignUpActivity.class, "", "");
        // Denying any one of the three permissions finishes the screen. The permission-required
        // toast is checked for the RECORD_AUDIO case.
        answer(screen, RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        for (String permission : new String[]{READ_CONTACTS, CAMERA}) {
            screen = open(SignUpActivity.class, "", "");
            answer(screen, permission, PackageManager.PERMISSION_DENIED);
            assertTrue(screen.isFinishing());
        }

        shadowOf(app).grantPermissions(RECORD_AUDIO, READ_CONTACTS, CAMERA);
        screen = open(SignUpActivity.class, "", "");
        View button = screen.findViewById(R.id.sign_up_button);
        button.performClick();
        // With the input empty, sign-up sets an error on it and logs nobody in.
        assertNotNull(screen.numberInput.getError());
        assertFalse(AccountInfo.isLoggedIn());
        // +1 555 010 2030 is stored as 15550102030, without the plus or spaces. Sign-up then
        // starts DialerService and ContactLoaderService in that order and opens
        // ProfileInfoUpdateActivity.
        screen.numberInput.setText("+1 555 010 2030");
        button.performClick();
        assertEquals("15550102030", AccountInfo.getMyNumber());
        assertEquals(DialerService.class.getName(), nextService());
        assertEquals(ContactLoaderService.class.getName(), nextService());
        assertEquals(ProfileInfoUpdateActivity.class.getName(), nextActivity(screen));
        assertTrue(screen.isFinishing());

        // Once logged in, the screen does not build the number input and forwards straight to the
        // profile update.
        screen = open(SignUpActivity.class, "", "");
        assertNull(screen.numberInput);
        assertTrue(screen.isFinishing());
        assertEquals(ProfileInfoUpdateActivity.class.getName(), nextActivity(screen));
    }

    /** The own picture is downloaded and shown; a failed download keeps the placeholder; both end the progress. */
    @Test
    public void profilePicture() throws Exception {
        // The server copy is a real 7 by 5 PNG, so a successful load can replace the placeholder
        // drawable.
        AccountInfo.login("5550100");
        File picture = new File(fileServer, "profile_pictures/5550100");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The first pass runs with the picture on the server, and the second runs after the first
        // pass deleted it.
        for (boolean present : new boolean[]{true, false}) {
            Semaphore gate = new Semaphore(0);
            // The semaphore keeps one AsyncRunner task blocked until the placeholder drawable has
            // been read.
            AsyncRunner.execute(gate::acquireUninterruptibly);
            ProfileInfoUpdateActivity screen = Robolectric.buildActivity(ProfileInfoUpdateActivity.class).setup().get();
            Drawable placeholder = screen.profileImageView.getDrawable();
            gate.release();
            waitFor(() -> screen.progressView.getVisibility() == View.GONE);
            // The drawable changes only when the picture was present. In both passes, the image
            // ends fully opaque and the progress view gone.
            assertEquals(present, placeholder != screen.profileImageView.getDrawable());
            assertEquals(1f, screen.profileImageView.getAlpha(), 0f);
            picture.delete();
        }
    }

    /** The title is the contact's or group's name, else the number; opening removes the notification. */
    @Test
    public void chatWindowTitleAndNotification() {
        DialerService service = startService();
        SupportSQLiteDatabase db = AppDatabase.getInstance().getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO contacts (number, name) VALUES (?, ?)", new Object[]{"5550100", "Alice"});
        // The stored group name carries a _:::*:::_1 suffix, and the title drops it, so only Team
        // is shown.
        db.execSQL("INSERT INTO chat_groups (group_id, name) VALUES (?, ?)", new Object[]{"g1", "Team_:::*:::_1"});
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The incoming message through the service raises one notification, which opening the chat
        // with 5550100 then removes.
        service.onIncomingMessage("5550100", null, "c1", "hi", 0);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);

        assertEquals("Alice", open(ChatWindowActivity.class, "KEY_NUMBER", "5550100").titleView.getText().toString());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("Team", open(ChatWindowActivity.class, "KEY_GROUP_ID", "g1").titleView.getText().toString());
        // A number with no contact row is shown as is.
        assertEquals("5550199", open(ChatWindowActivity.class, "KEY_NUMBER", "5550199").titleView.getText().toString());
    }

    /** The call screen shows the running call's number. */
    @Test
    public void callScreenShowsNumber() {
        DialerService service = startService();
        // invite is recorded as a request, and the call screen opened afterwards shows 5550100.
        service.call("5550100", "", false);
        waitFor(() -> requests(service, "invite").size() == 1);
        assertEquals("5550100", open(CallFrameGUIActivityAppRTC.class, "", "").numberView.getText().toString());
    }
}
