/*
 * Builds and posts a missed-call notification for each phone number, growing with every new missed
 * call from that number. Three static tables keyed by number hold the notification id, the running
 * count and the InboxStyle, so each new instance for the same number adds a line to the same style
 * and reposts under the same id, replacing the earlier notification. The constructor does
 * everything on the calling thread, including the contact name lookup and avatar loading; show()
 * then posts the result.
 */
package app.notification.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import app.notification.NotificationHelper;
import app.util.FileNames;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.fileAndMediaUtil.ImageUtil;
import com.elvalio.itelmobiledialer.notification.notification_intent_receiver.MissedCallNotificationIntentReceiver;
import com.elvalio.material.R;

import java.util.Hashtable;

public class MissedCallNotification {

    public String number;
    public Context context;

    public boolean video;

    public int notificationId;
    public String name;

    public Bitmap avatar;
    public NotificationCompat.InboxStyle style;
    public NotificationCompat.Action callBackAction;
    public PendingIntent contentIntent;
    public PendingIntent callBackIntent;
    public PendingIntent replyIntent;
    public PendingIntent chatIntent;

    /**
     * Nothing in this class removes entries, so a number's count and inbox lines keep growing
     * across instances.
     */
    public static Hashtable<String, Integer> notificationIds = new Hashtable<>();
    public static Hashtable<String, Integer> missedCallCounts = new Hashtable<>();
    public static Hashtable<String, NotificationCompat.InboxStyle> styles = new Hashtable<>();

    public static Builder builder() {
        return new Builder();
    }

    public MissedCallNotification(Builder callBuilder) {
        number = callBuilder.number;
        context = callBuilder.context;
        video = callBuilder.video;

        // Reusing the number's id makes each new missed call replace the earlier notification
        // instead of adding another one.
        if (notificationIds.containsKey(number) && notificationIds.get(number) != null) {
            Integer id;
            if ((id = notificationIds.get(number)) != null) {
                notificationId = id;
            } else {
                notificationId = NotificationHelper.nextMissedCallNotificationId();
            }
        } else {
            notificationId = NotificationHelper.nextMissedCallNotificationId();
        }
        // Stored every time so that a newly taken id is found on the next missed call from this
        // number.
        notificationIds.put(number, notificationId);

        // Reusing the stored style appends this call's line to the earlier ones; a second call
        // from the same number shows two lines.
        if (styles.containsKey(number) && styles.get(number) != null) {
            style = styles.get(number);
        } else {
            style = new NotificationCompat.InboxStyle();
        }
        styles.put(number, style);

        name = AppDatabase.getInstance().contactDao().getName(number);
        if (name == null) {
            name = number;
        }

        avatar = FileNames.getProfilePicture(context, number);
        if (avatar == null) {
            // Without a profile picture, a letter avatar of size 128 is generated from the name;
            // either bitmap is then rounded.
            avatar = FileNames.createLetterAvatar(name, 128);
        }
        avatar = ImageUtil.getRoundedBitmap(avatar);

        if (!video) {
            style.addLine(context.getString(R.string.missed_audio_call));
        } else {
            style.addLine(context.getString(R.string.missed_video_call));
        }

        // The localized format string receives the contact name, or the raw number when no contact
        // name is found.
        style.setBigContentTitle(String.format(context.getString(R.string.missed_call_colon_name), name));

        Integer count;

        // The first call from a number gets the plain summary and a count of 1; later calls
        // increment the stored count before formatting, so the second call shows 2 and the third
        // shows 3.
        if (missedCallCounts.containsKey(number)) {
            if ((count = missedCallCounts.get(number)) != null) {
                style.setSummaryText(String.format(context.getString(R.string.missed_call_with_count), ++count));
            } else {
                count = 1;
                style.setSummaryText(context.getString(R.string.missed_call));
            }
        } else {
            count = 1;
            style.setSummaryText(context.getString(R.string.missed_call));
        }
        missedCallCounts.put(number, count);

        Intent contentIntent_ = new Intent(context, MissedCallNotificationIntentReceiver.class);
        // A distinct action per intent keeps the four broadcasts from being treated as equal,
        // since all of them use request code 0 and the same receiver.
        contentIntent_.setAction(Long.toString(System.currentTimeMillis()));
        contentIntent_.setType("content_intent");
        contentIntent_.putExtra("missed_call_notification_number", number);
        contentIntent = PendingIntent.getBroadcast(context, 0, contentIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent chatIntent_ = new Intent(context, MissedCallNotificationIntentReceiver.class);
        chatIntent_.setAction(Long.toString(System.currentTimeMillis()));
        chatIntent_.setType("chat_window_intent");
        chatIntent_.putExtra("missed_call_notification_number", number);
        chatIntent = PendingIntent.getBroadcast(context, 0, chatIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent callBackIntent_ = new Intent(context, MissedCallNotificationIntentReceiver.class);
        callBackIntent_.setAction(Long.toString(System.currentTimeMillis()));
        callBackIntent_.setType("call_back");
        // NEW_TASK is needed if the receiver starts an activity from outside an activity context.
        callBackIntent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        callBackIntent_.putExtra("missed_call_notification_number", number);
        callBackIntent_.putExtra("notification_id", notificationId);
        callBackIntent = PendingIntent.getBroadcast(context, 0, callBackIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent replyIntent_ = new Intent(context, MissedCallNotificationIntentReceiver.class);
        replyIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        replyIntent_.setAction(Long.toString(System.currentTimeMillis()));
        replyIntent_.putExtra("missed_call_notification_number", number);
        replyIntent_.setType("direct_reply");
        replyIntent_.putExtra("target", number);
        replyIntent_.putExtra("is_group_chat", false);
        replyIntent_.putExtra("notification_id", notificationId);
        replyIntent = PendingIntent.getBroadcast(context, 0, replyIntent_, PendingIntent.FLAG_UPDATE_CURRENT);


        // The Message action takes inline text through RemoteInput on API 24 and later, keyed
        // "key_text_reply" + notificationId, and sends it to the reply intent; older versions open
        // the chat window intent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply" + notificationId).setLabel(context.getString(R.string.your_reply)).build();
            callBackAction = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.message), replyIntent).addRemoteInput(remoteInput).build();
        } else {
            callBackAction = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.message), chatIntent).build();
        }
    }

    /**
     * Posts under notificationId, replacing any earlier missed-call notification for this number;
     * the group key includes the number, so each caller forms its own group.
     */
    public void show() {
        final Notification notification = new NotificationCompat.Builder(context, "app_alert_notification")
                .setSmallIcon(R.drawable.ic_app_logo_small)
                .setContentTitle(name)
                .setLargeIcon(avatar)
                .setContentText(context.getString(R.string.missed_call))
                .setStyle(style)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_call, context.getString(R.string.call_back), callBackIntent)
                .addAction(callBackAction)
                .setGroup("missed_call_group" + number).build();

        NotificationHelper.notificationManager().notify(notificationId, notification);
    }


    public static final class Builder {

        public String number;
        public Context context;
        /**
         * Defaults to false, which gives the audio missed-call line.
         */
        public boolean video = false;

        public MissedCallNotification build() {
            return new MissedCallNotification(this);
        }
    }
}
