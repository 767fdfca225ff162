/*
 * Before each test, resetApp drops the app's static singletons, resets its flags and clears the
 * notification and channel maps, so nothing from one test leaks into the next. It also points the
 * file-server setting at a "server" folder in the app's files. After each test the database, if
 * one was opened, is closed. waitFor polls a condition while running the main looper, and requests
 * filters the SIP provider's recorded requests by method. startService and insertMessage set up a
 * service and a message row.
 */
package com.elvalio.itelmobiledialer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import app.config.AppState;
import app.contacts.ContactLoaderService;
import app.data.repository.ChannelRegistry;
import app.dialer.session.MessageSender;
import app.notification.builders.MessageNotification;
import app.notification.builders.MissedCallNotification;
import app.sms.SmsProvider;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.braodcast.SignalBroadcaster;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.call.CallManager;

import common.app.core.prefs.PreferenceStore;
import common.app.core.transfer.FileTransfer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each test starts from a new application: the app's singletons are dropped, and the file server
 * is a folder of this test's files.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DialerTestBase {
    protected DialerApplication app;
    protected File fileServer;

    @Before
    public void resetApp() {
        app = (DialerApplication) RuntimeEnvironment.getApplication();
        // The singletons are dropped here so that no object built in an earlier test is reused by
        // this one.
        AppDatabase.instance = null;
        MessageSender.instance = null;
        SmsProvider.instance = null;
        CallManager.instance = null;
        SignalBroadcaster.instance = null;
        DialerService.unpublishOnPause = false;
        SIPProvider.registrationFlag = false;
        SIPProvider.publishFlag = false;
        AppState.e2eEnabled = false;
        ContactLoaderService.loading = false;
        MessageNotification.styles.clear();
        MessageNotification.notificationIds.clear();
        MessageNotification.textHistories.clear();
        MissedCallNotification.notificationIds.clear();
        MissedCallNotification.missedCallCounts.clear();
        MissedCallNotification.styles.clear();
        ChannelRegistry.instance.channels.clear();
        fileServer = new File(app.getFilesDir(), "server");
        // commit is synchronous, so the folder is set before the test's first transfer.
        PreferenceStore.preferences().edit().putString(FileTransfer.FILE_SERVER_DIR, fileServer.getPath()).commit();
    }

    @After
    public void closeDatabase() {
        // Tests that never touch the database leave the instance null.
        if (AppDatabase.instance != null) {
            AppDatabase.instance.close();
        }
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Idling before each check runs the tasks posted so far, so the condition sees their
            // effects.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 20 ms pause gives worker threads time between checks; an interrupt fails the
                // test instead of being ignored.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in 10 s");
    }

    public static DialerService startService() {
        return Robolectric.buildService(DialerService.class).create().get();
    }

    /** The requests of one kind that the SIP stand-in recorded, in order. */
    public static List<SIPProvider.Request> requests(DialerService service, String method) {
        List<SIPProvider.Request> found = new ArrayList<>();
        // toArray takes a copy, so requests recorded while the loop runs do not disturb it.
        for (Object request : DialerService.getSipProvider(service).requests.toArray()) {
            if (((SIPProvider.Request) request).method.equals(method)) {
                found.add((SIPProvider.Request) request);
            }
        }
        return found;
    }

    /** A stored message row, as the chat stores it before a send. */
    public static void insertMessage(String callId, long futureTime) {
        // The row has status 0 and delete_timeout 0, the given future_time and the current time as
        // its date.
        AppDatabase.getInstance().getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO messages (call_id, status, future_time, delete_timeout, date) VALUES (?, 0, ?, 0, ?)",
                new Object[]{callId, futureTime, System.currentTimeMillis()});
    }
}
