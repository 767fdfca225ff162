package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import app.data.repository.ChannelRegistry;

import com.elvalio.itelmobiledialer.DialerApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's notification channels, ids and vibration patterns. Message ids run from 10000 to
 * 29999 and missed-call ids from 50000 to 69999, so neither meets the other nor the ongoing
 * call's 40002.
 */
public class NotificationHelper {
    public static final AtomicInteger messageIds = new AtomicInteger();
    public static final AtomicInteger missedCallIds = new AtomicInteger();

    /** Index 0 vibrates not at all. */
    public static final List<long[]> vibrationPatterns = Arrays.asList(
            new long[]{0},
            new long[]{0, 300, 200, 300},
            new long[]{0, 800, 400, 800});

    public static NotificationManager notificationManager() {
        return (NotificationManager) DialerApplication.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static int nextMessageNotificationId() {
        return 10000 + messageIds.getAndIncrement() % 20000;
    }

    public static int nextMissedCallNotificationId() {
        return 50000 + missedCallIds.getAndIncrement() % 20000;
    }

    /** True when the user turned the app's notifications off. */
    public static boolean isNotificationDisabled() {
        return !NotificationManagerCompat.from(DialerApplication.context()).areNotificationsEnabled();
    }

    /** The ongoing call posts on the alert channel, which must exist first. */
    public static void prepareOngoingCallNotification() {
        createChannels();
    }

    /** Creates the alert channel, the silent channel and the default message channel. */
    public static void createChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel alert = new NotificationChannel("app_alert_notification", "Calls", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel dumb = new NotificationChannel("dumb_notification_channel", "Silent", NotificationManager.IMPORTANCE_LOW);
        dumb.setSound(null, null);
        dumb.enableVibration(false);
        NotificationChannel messages = new NotificationChannel(ChannelRegistry.MESSAGE_CHANNEL, "Messages", NotificationManager.IMPORTANCE_HIGH);
        messages.setVibrationPattern(vibrationPatterns.get(1));
        notificationManager().createNotificationChannels(Arrays.asList(alert, dumb, messages));
    }
}
