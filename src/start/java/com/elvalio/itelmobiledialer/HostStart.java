package com.elvalio.itelmobiledialer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contacts.ContactLoaderService;

import com.elvalio.itelmobiledialer.service.DialerService;

import common.app.core.prefs.PreferenceStore;
import common.app.core.transfer.FileTransfer;
import common.app.core.utils.PhoneFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import timeserver.SntpServer;

/**
 * The start. Robolectric is the host here, standing in for a device; this class does the host's
 * part and no more: the Application is created from the manifest, the launcher activity that the
 * manifest names is opened, DialerService and ContactLoaderService are started, and the system's
 * connectivity broadcast is sent. The settings point the time server and the file server at this
 * machine. It prints what the launcher screen shows and what the SIP stand-in recorded.
 *
 * Run: mvn -B test -Dtest=HostStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws Exception {
        try (SntpServer timeServer = new SntpServer(0)) {
            DialerApplication app = (DialerApplication) RuntimeEnvironment.getApplication();
            PreferenceStore.preferences().edit()
                    .putString(PhoneFormat.TIME_SERVER_HOST, "127.0.0.1")
                    .putLong(PhoneFormat.TIME_SERVER_PORT, timeServer.getPort())
                    .putString(FileTransfer.FILE_SERVER_DIR, new File(app.getFilesDir(), "file_server").getPath())
                    .commit();

            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            main.setClassName(app, launcher.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

            DialerService service = Robolectric.buildService(DialerService.class).create().get();
            Robolectric.buildService(ContactLoaderService.class).create();
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(getMainLooper()).idle();
            Thread.sleep(1500);
            shadowOf(getMainLooper()).idle();

            System.out.println("Launcher screen: " + activity.getClass().getName());
            print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
            System.out.println("SIP stand-in recorded:");
            for (Object request : DialerService.getSipProvider(service).requests.toArray()) {
                System.out.println("  " + request);
            }
        }
    }

    private static void print(View view, String indent) {
        String text = "";
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            text = " text=\"" + textView.getText() + "\"" + (textView.getHint() != null ? " hint=\"" + textView.getHint() + "\"" : "");
        }
        String id = view.getId() > 0 ? " id=" + view.getResources().getResourceEntryName(view.getId()) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
