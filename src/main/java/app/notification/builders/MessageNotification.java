/*
 * Builds and posts one Android messaging-style notification per conversation, where a conversation
 * is a chat target (group id or phone number) paired with its encryption flag. Three static tables
 * keyed by that conversation key carry state between instances: the MessagingStyle collects
 * messages across builds, the stored notification id makes each post replace the earlier one, and
 * a text history string collects message ids. A caller fills a Builder and calls build(), which
 * runs the constructor; the constructor works out the title, style, id, pending intents and
 * actions on the calling thread. showNotification() then applies filters and posts the
 * notification on a background thread, and clearAll and removeNotification cancel posted
 * notifications and drop their table entries.
 */
package app.notification.builders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.graphics.drawable.IconCompat;

import app.config.AppState;
import app.data.model.ChannelConfig;
import app.data.repository.ChannelRegistry;
import app.messaging.notification.filter.NotificationFilter;
import app.notification.NotificationHelper;
import app.dialer.session.QuoteEntry;
import common.app.core.prefs.AccountInfo;
import app.util.FileNames;
import common.app.core.prefs.PreferenceStore;
import util.async.AsyncRunner;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.chat.chatWindow.theWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.fileAndMediaUtil.ImageUtil;
import com.elvalio.itelmobiledialer.notification.notification_intent_receiver.MessageNotificationIntentReceiver;
import com.elvalio.material.R;

import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

public class MessageNotification {

    public String number;
    public Context context;

    public String groupId;
    public String conversationKey;

    public List<QuoteEntry> messages;
    /**
     * A value of 1 marks an end-to-end encrypted chat; the flag is part of the conversation key,
     * so the same target gets separate notifications for its encrypted and plain chats.
     */
    public int encryptionFlag;

    /**
     * Set at the end of the constructor from preferences; when true, showNotification swaps in a
     * channel with no sound and vibration set to 0.
     */
    public boolean ringMuted;
    /**
     * When true, showNotification builds the notification but does not post it.
     */
    public boolean muted;

    public String target;
    public String title;

    /**
     * True for the user's own outgoing text: the constructor appends newMessageText as from
     * userPerson instead of the incoming messages, and no mark-as-read action is added.
     */
    public boolean silent = false;
    public String newMessageText;

    public int notificationId;
    public NotificationCompat.MessagingStyle messagingStyle;
    public NotificationCompat.Action replyAction;
    public NotificationCompat.Action markReadAction;
    public PendingIntent contentIntent;
    public PendingIntent replyIntent;
    public PendingIntent markReadIntent;

    /**
     * Shared by all instances and keyed by target + "-e2e-" + flag, e.g. "555-e2e-1".
     */
    public static Hashtable<String, NotificationCompat.MessagingStyle> styles = new Hashtable<>();
    public static Hashtable<String, Integer> notificationIds = new Hashtable<>();
    /**
     * Per conversation, a list of message ids each ended by ";", e.g. "a1;a2;"; each non-silent
     * build extends it.
     */
    public static Hashtable<String, String> textHistories = new Hashtable<>();

    /**
     * Replaced whenever a new conversation style is created; silent builds attribute their text to
     * whichever Person was set most recently.
     */
    public static Person userPerson;

    /**
     * Cancels each tracked message notification, then empties the id and style tables;
     * textHistories is not cleared, so later builds keep extending the old histories.
     */
    public static void clearAll() {
        for (String key : notificationIds.keySet()) {
            if (notificationIds.get(key) == null) {
                continue;
            }
            NotificationHelper.notificationManager().cancel(notificationIds.get(key));
        }
        notificationIds.clear();
        styles.clear();
    }

    /**
     * Rebuilds the key in the constructor's format, so id and encrypted must match the target and
     * flag used at build time; e.g. ("g42", 0) removes "g42-e2e-0". With the style dropped, the
     * next build for that conversation starts with no earlier messages.
     */
    public static void removeNotification(String id, int encrypted) {
        String conversationKey = id+"-e2e-"+encrypted;
        if (notificationIds != null && notificationIds.containsKey(conversationKey)) {
            if (notificationIds.get(conversationKey) != null) {
                NotificationHelper.notificationManager().cancel(notificationIds.get(conversationKey));
            }
            notificationIds.remove(conversationKey);
        }
        if (styles != null) {
            styles.remove(conversationKey);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Database lookups and bitmap loading run on the calling thread. Order matters: the title is
     * needed before a new style is created, and notificationId is needed before the intents and
     * the RemoteInput key are built.
     */
    public MessageNotification(Builder builder) {
        number = builder.number;
        groupId = builder.groupId;
        context = builder.context;
        messages = builder.messages;

        silent = builder.silent;
        newMessageText = builder.newMessageText;

        encryptionFlag = builder.encryptionFlag;

        // A non-blank groupId makes this a group conversation; number is still used below for the
        // sender's name and avatar.
        if (groupId != null && !groupId.trim().equals("")) {
            target = groupId;
            title  = AppDatabase.getInstance().groupDao().getGroupName(target);

            // cut the group name off at the separator
            int suffixIndex;
            // Keeps only the part before the first separator, e.g. "Team_:::*:::_x" becomes
            // "Team"; a name without the separator is kept whole.
            if ((suffixIndex=title.indexOf("_:::*:::_"))!=-1) {
                title = title.substring(0, suffixIndex);
            }
        } else {
            target = number;
            title = AppDatabase.getInstance().contactDao().getName(target);
            if (title == null) {
                title = number;
            }
            // Encrypted one-to-one chats get a localized suffix so they can be told apart from the
            // plain chat with the same contact; group titles get no suffix.
            if (encryptionFlag == 1) {
                title = title + ":" + context.getString(R.string.encrypted_message);
            }
        }

        conversationKey = target+"-e2e-"+encryptionFlag;
        // Reusing the stored style appends the new messages after the earlier ones, and the
        // conversation title stays as it was first set.
        if (styles.containsKey(conversationKey)) {
            messagingStyle = styles.get(conversationKey);
        } else {
            String name = AccountInfo.getUserName();
            Bitmap avatar = FileNames.getProfilePicture(context, null);
            IconCompat avatarIcon;
            if (avatar == null) {
                avatarIcon = IconCompat.createWithResource(context, R.drawable.person);
            } else {
                avatarIcon = IconCompat.createWithBitmap(ImageUtil.getRoundedBitmap(avatar));
            }
            // MessagingStyle needs a Person for the device user; this one carries the user's name
            // followed by a localized "you" in parentheses.
            userPerson = new Person.Builder()
                    .setName(name + "(" + context.getString(R.string.you_) + ")")
                    .setIcon(avatarIcon)
                    .build();
            messagingStyle = new NotificationCompat.MessagingStyle(userPerson);
            messagingStyle.setConversationTitle(title);
            styles.put(conversationKey, messagingStyle);
        }

        Integer id;
        // Reusing the conversation's id makes notify() replace the earlier notification instead of
        // adding a second one; a new id is taken from NotificationHelper and stored only when none
        // is recorded.
        if (notificationIds != null && notificationIds.containsKey(conversationKey) && notificationIds.get(conversationKey) != null) {
            if ((id = notificationIds.get(conversationKey)) != null) {
                notificationId = id;
            } else  {
                notificationId = NotificationHelper.nextMessageNotificationId();
                notificationIds.put(conversationKey, notificationId);
            }
        } else {
            notificationId = NotificationHelper.nextMessageNotificationId();
            notificationIds.put(conversationKey, notificationId);
        }

        if (!silent) {
            try {
                StringBuilder textHistory = new StringBuilder();
                if (textHistories.containsKey(conversationKey)) {
                    textHistory = new StringBuilder(Objects.requireNonNull(textHistories.get(conversationKey)));
                }

                // Each message in the batch is attributed to the contact for number, not to a
                // sender taken from the message, so in a group chat all of them appear under that
                // one name.
                for (QuoteEntry message : messages) {
                    String name = AppDatabase.getInstance().contactDao().getName(number);
                    if (name == null) {
                        name = number;
                    }
                    Person person;
                    Bitmap avatar = FileNames.getProfilePicture(context, number);
                    IconCompat avatarIcon;
                    if (avatar == null) {
                        avatarIcon = IconCompat.createWithResource(context, R.drawable.person);
                    } else {
                        avatarIcon = IconCompat.createWithBitmap(ImageUtil.getRoundedBitmap(avatar));
                    }
                    person = new Person.Builder()
                            .setName(name)
                            .setIcon(avatarIcon).build();
                    // message.tag supplies the text, and the timestamp is the build time rather
                    // than a time taken from the message.
                    messagingStyle.addMessage(new NotificationCompat.MessagingStyle.Message(message.tag, System.currentTimeMillis(), person));
                    textHistory.append(message.id).append(";");
                }
                textHistories.put(conversationKey, textHistory.toString());
            } catch (ConcurrentModificationException e) {
                e.printStackTrace();
            }
        } else {
            // Silent path: the user's own text is appended so the conversation shows it after it
            // is sent.
            messagingStyle.addMessage(newMessageText, System.currentTimeMillis(), userPerson);
        }

        Intent contentIntent_ = new Intent(context, ChatWindowActivity.class);
        contentIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct action per build keeps Intent.filterEquals from matching earlier intents, so
        // request code 0 with FLAG_UPDATE_CURRENT yields a separate PendingIntent rather than
        // rewriting an older one.
        contentIntent_.setAction(Long.toString(System.currentTimeMillis()));
        contentIntent_.putExtra("KEY_NUMBER", number);
        contentIntent_.putExtra("KEY_GROUP_ID", groupId);
        contentIntent_.putExtra("KEY_IS_ENCRYPTED", encryptionFlag == 1);
        contentIntent = PendingIntent.getActivity(context, 0, contentIntent_, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent replyIntent_ = new Intent(context, MessageNotificationIntentReceiver.class);
        replyIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        replyIntent_.setAction(Long.toString(System.currentTimeMillis()));
        // The type tells the shared receiver whether this is a reply or a mark-as-read.
        replyIntent_.setType("direct_reply");
        replyIntent_.putExtra("target", target);
        // True only when target came from groupId.
        replyIntent_.putExtra("is_group_chat", target.equals(groupId));
        replyIntent_.putExtra("notification_id", notificationId);
        replyIntent_.putExtra("is_encrypted", encryptionFlag);
        replyIntent = PendingIntent.getBroadcast(context, 0, replyIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent markReadIntent_ = new Intent(context, MessageNotificationIntentReceiver.class);
        markReadIntent_.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        markReadIntent_.setAction(Long.toString(System.currentTimeMillis()));
        markReadIntent_.setType("mark_as_read");
        markReadIntent_.putExtra("target", target);
        markReadIntent_.putExtra("is_group_chat", target.equals(groupId));
        markReadIntent_.putExtra("notification_id", notificationId);
        markReadIntent_.putExtra("is_encrypted", encryptionFlag);
        markReadIntent = PendingIntent.getBroadcast(context, 0, markReadIntent_, PendingIntent.FLAG_UPDATE_CURRENT);

        // Inline reply through RemoteInput needs API 24 (N); older versions get a Reply button
        // that opens the chat screen instead. The result key ends with notificationId, e.g.
        // "key_text_reply7", so the receiver must read the text with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply" +
                    notificationId).setLabel(context.getString(R.string.your_reply)).build();
            replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.reply), replyIntent).addRemoteInput(remoteInput).build();
        } else {
            replyAction = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.reply), this.contentIntent).build();
        }

        markReadAction = new NotificationCompat.Action.Builder(R.drawable.ic_checked, context.getString(R.string.mark_as_read), markReadIntent).build();

        // Ring mute stores an expiry time in milliseconds and applies while that time is at or
        // after now; the default -1 means not muted.
        ringMuted = PreferenceStore.getLong(target + "RING_MUTE_STATUS", -1L) >= System.currentTimeMillis();
        // Notification mute is a plain per-target flag with no expiry.
        muted = PreferenceStore.getBoolean(target + "NOTIFICATION_MUTE_STATUS", false);
    }

    /**
     * Returns without posting when the filter blocks this chat, when notifications are disabled,
     * or when the chat is encrypted while end-to-end is off. The rest runs through AsyncRunner, so
     * the method returns before anything is posted.
     */
    public void showNotification() {
        if (NotificationFilter.shouldBlock(number, groupId, encryptionFlag)) return;

        if (NotificationHelper.isNotificationDisabled()) return;

        if (encryptionFlag == 1 && !AppState.e2eEnabled) return;

        AsyncRunner.execute(() -> {
            ChannelConfig channelConfig = null;
            // A target with no registered channel, or with a disabled one, gets no notification.
            if ((channelConfig=ChannelRegistry.instance.getChannel(target)) == null) {
                return;
            }
            if (!channelConfig.enabled) {
                return;
            }
            // Ring-muted or silent posts go to a fixed channel with no sound and vibration set to
            // 0, so the conversation updates without alerting.
            if (ringMuted || silent) {
                channelConfig = ChannelConfig.builder().channelId("dumb_notification_channel").target("default-target-dumb").sound(null).vibration(0).build();
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelConfig.channelId)
                    .setSmallIcon(R.drawable.ic_app_logo_small)
                    .setStyle(messagingStyle)
                    .setColor(context.getResources().getColor(R.color.primary))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setVibrate(NotificationHelper.vibrationPatterns.get(channelConfig.vibrationIndex))
                    .setGroup(target)
                    .addAction(replyAction);
            // The user's own text needs no mark-as-read action.
            if (!silent) {
                builder.addAction(markReadAction);
            }
            // On API 26 and later the channel's settings control sound; setSound here only takes
            // effect on older versions.
            if (channelConfig.soundUri != null) {
                builder.setSound(Uri.parse(channelConfig.soundUri));
            } else {
                builder.setSound(null);
            }
            final Notification notification = builder.build();
            // A muted target is not posted, but the style still holds the appended messages for
            // the next post.
            if (muted) {
                return;
            }
            NotificationHelper.notificationManager().notify(notificationId, notification);
        });
    }


    /**
     * Holds the inputs; build() hands it to the constructor, which does all the work. context must
     * be set and, unless silent is true, messages must not be null, because the constructor uses
     * them directly.
     */
    public static final class Builder {

        public Context context;

        public String number;
        public String groupId;
        public List<QuoteEntry> messages;

        public boolean silent = false;
        public String newMessageText;

        public int encryptionFlag;

        public MessageNotification build() {
            return new MessageNotification(this);
        }

    }
}
