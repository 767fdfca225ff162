/*
 * Shows one ongoing-call notification with the contact's name and avatar, a tap target that
 * returns to the call screen, and an End call action. Every instance uses the fixed id 40002, so a
 * new post replaces the previous one and dismissAll cancels it. The constructor starts loading the
 * contact on background threads and builds the intents; showOngoingCall uses whatever name and
 * avatar are set at the moment it runs.
 */
package app.notification.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import app.data.BackgroundExecutor;
import app.notification.NotificationHelper;
import app.util.FileNames;
import util.async.AsyncRunner;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.fileAndMediaUtil.ImageUtil;
import com.elvalio.material.R;

public class OngoingCallNotification {

    public Context context;
    public int notificationId;
    public String number;
    public String name;

    public Bitmap avatar;

    public boolean outgoing;
    public PendingIntent contentIntent;
    public PendingIntent rejectIntent;

    public static Builder builder() {
        return new Builder();
    }

    public static void dismissAll() {
        // Cancels by the same fixed id that the constructor assigns.
        NotificationHelper.notificationManager().cancel(40002);
    }

    public OngoingCallNotification(Builder builder) {
        context = builder.context;
        number = builder.number;
        outgoing = builder.outgoing;
        NotificationHelper.prepareOngoingCallNotification();
        notificationId = 40002;
        // Returns at once; name and avatar are filled in later on other threads, so a show called
        // right after construction can still find them null.
        loadContact();

        Intent contentIntent_ = new Intent(context, CallFrameGUIActivityAppRTC.class);
        contentIntent_.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        contentIntent = PendingIntent.getActivity(context, 0, contentIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejectIntent_ = new Intent(context, CallFrameGUIActivityAppRTC.class);
        contentIntent_.setAction(Long.toString(System.currentTimeMillis()));
        rejectIntent_.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        rejectIntent_.putExtra("app.intent.running_call", "dismiss");
        // Request code 1 keeps this PendingIntent apart from the content one (code 0), because
        // both target the same activity and Intent.filterEquals ignores extras.
        rejectIntent = PendingIntent.getActivity(context, 1, rejectIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public void showOngoingCall() {
        if (NotificationHelper.isNotificationDisabled()) {
            return;
        }
        // Auto-cancel is off so a tap does not remove the notification while the call is running;
        // the content text picks outgoing or incoming wording.
        final Notification notification = new NotificationCompat.Builder(context, "app_alert_notification")
                .setSmallIcon(R.drawable.ic_app_logo_small)
                .setContentTitle(name)
                .setColor(context.getResources().getColor(R.color.primary))
                .setContentText(outgoing ? context.getString(R.string.running_outgoing_call) : context.getString(R.string.running_incoming_call))
                .setLargeIcon(avatar)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(false)
                .addAction(R.drawable.ic_call_reject, context.getString(R.string.end_call), rejectIntent)
                .setGroup("missed_call_group").build();
        NotificationHelper.notificationManager().notify(notificationId, notification);
    }


    /**
     * Looks up the name first and only then queues the avatar work on a second executor, because
     * the letter-avatar fallback needs the name.
     */
    public final void loadContact() {
        AsyncRunner.execute(() -> {
            name = AppDatabase.getInstance().contactDao().getName(number);
            if (name == null) {
                name = number;
            }
            BackgroundExecutor.getInstance().execute(() -> {
                avatar = FileNames.getProfilePicture(context, number);
                if (avatar == null) {
                    avatar = FileNames.createLetterAvatar(name, 128);
                }
                avatar = ImageUtil.getRoundedBitmap(avatar);
            });
        });
    }

    /**
     * Holds the inputs; build() runs the constructor, which uses context and number to load the
     * contact and build the intents.
     */
    public static final class Builder {

        public Context context;

        public String number;
        public boolean outgoing;

        public OngoingCallNotification build() {
            return new OngoingCallNotification(this);
        }

    }
}
