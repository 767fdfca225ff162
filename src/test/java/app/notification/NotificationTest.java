/*
 * Tests message, missed-call and ongoing-call notifications by feeding events to DialerService and
 * reading back what Robolectric's notification manager holds. Notifications are found through the
 * static id maps of MessageNotification and MissedCallNotification. style and texts turn a
 * notification into its MessagingStyle lines, and withReply builds the intent a direct reply would
 * deliver. Work queued on AsyncRunner is awaited with drain, and outgoing SIP traffic is checked
 * through the provider's recorded requests.
 */
package app.notification;

import static android.content.Context.NOTIFICATION_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.RemoteInput;

import app.config.AppState;
import app.notification.builders.MessageNotification;
import app.notification.builders.MissedCallNotification;
import util.async.AsyncRunner;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.chat.chatWindow.theWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivityAppRTC;
import com.elvalio.itelmobiledialer.notification.notification_intent_receiver.MessageNotificationIntentReceiver;
import com.elvalio.itelmobiledialer.notification.notification_intent_receiver.MissedCallNotificationIntentReceiver;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.material.R;

import common.app.core.prefs.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

public class NotificationTest extends DialerTestBase {
    private static final String NUM = "5550101";

    private ShadowNotificationManager nm() {
        return shadowOf((NotificationManager) app.getSystemService(NOTIFICATION_SERVICE));
    }

    private void sql(String sql, Object... args) {
        AppDatabase.getInstance().getOpenHelper().getWritableDatabase().execSQL(sql, args);
    }

    /**
     * commit writes synchronously, so the flag is in place before the next incoming message is
     * handled.
     */
    private static void setFlag(String key) {
        PreferenceStore.preferences().edit().putBoolean(key, true).commit();
    }

    /**
     * AsyncRunner has one thread and runs tasks in order, so once this empty task is done, every
     * task queued before it has run; this is what lets a test assert that nothing was shown.
     */
    private static void drain() {
        Future<?> done = AsyncRunner.executor.submit(() -> { });
        waitFor(done::isDone);
    }

    /**
     * Returns null both when no id is recorded for the key and when the manager no longer holds
     * that notification.
     */
    private MessagingStyle style(String key) {
        Integer id = MessageNotification.notificationIds.get(key);
        Notification n = id == null ? null : nm().getNotification(id);
        return n == null ? null : MessagingStyle.extractMessagingStyleFromNotification(n);
    }

    /**
     * Returns an empty list when there is no notification, so it can be polled before the first
     * message arrives.
     */
    private List<String> texts(String key) {
        List<String> texts = new ArrayList<>();
        MessagingStyle style = style(key);
        if (style != null) {
            for (MessagingStyle.Message m : style.getMessages()) {
                texts.add(m.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Adds the reply text to the action's saved intent as a RemoteInput result, under the key
     * "key_text_reply" followed by the notification id.
     */
    private static Intent withReply(Notification.Action action, int id, String text) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        Bundle bundle = new Bundle();
        bundle.putCharSequence("key_text_reply" + id, text);
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_text_reply" + id).build()}, intent, bundle);
        return intent;
    }

    /** Incoming messages group per conversation, titled by contact/group; encrypted, muted and blocked ones gated. */
    @Test
    public void incomingMessagesAreNotifiedPerConversation() {
        DialerService service = startService();
        sql("INSERT INTO contacts (number, name) VALUES (?, ?)", NUM, "Alice");
        sql("INSERT INTO chat_groups (group_id, name) VALUES (?, ?)", "g1", "Friends_:::*:::_x");
        // Messages are keyed by number, "-e2e-" and the last argument, so both of these go to
        // "5550101-e2e-0" and share one notification.
        service.onIncomingMessage(NUM, null, "c1", "hello", 0);
        service.onIncomingMessage(NUM, null, "c2", "again", 0);
        waitFor(() -> texts(NUM + "-e2e-0").size() == 2);
        assertEquals(Arrays.asList("hello", "again"), texts(NUM + "-e2e-0"));
        assertEquals(1, nm().getAllNotifications().size());
        // The title is the contact name from the row inserted above.
        assertEquals("Alice", style(NUM + "-e2e-0").getConversationTitle().toString());

        service.onIncomingMessage("5550102", "g1", "c3", "hi all", 0);
        waitFor(() -> style("g1-e2e-0") != null);
        // The stored group name "Friends_:::*:::_x" is shown as "Friends", the part before
        // "_:::*:::_".
        assertEquals("Friends", style("g1-e2e-0").getConversationTitle().toString());

        service.onIncomingMessage(NUM, null, "c4", "secret", 1);
        // An encrypted message while AppState.e2eEnabled is false must show nothing; drain makes
        // sure its handling has finished before the null check.
        drain();
        assertNull(style(NUM + "-e2e-1"));
        AppState.e2eEnabled = true;
        service.onIncomingMessage(NUM, null, "c5", "secret2", 1);
        waitFor(() -> style(NUM + "-e2e-1") != null);
        // With e2e enabled, the title is the contact name, a colon and the encrypted_message
        // string.
        assertEquals("Alice:" + app.getString(R.string.encrypted_message), style(NUM + "-e2e-1").getConversationTitle().toString());

        // The flags are keyed by number plus a suffix: "5550103" is muted and "5550104" is
        // blocked.
        setFlag("5550103NOTIFICATION_MUTE_STATUS");
        setFlag("5550104BLOCK_STATUS");
        service.onIncomingMessage("5550103", null, "c6", "muted", 0);
        service.onIncomingMessage("5550104", null, "c7", "blocked", 0);
        drain();
        assertNull(style("5550103-e2e-0"));
        // The muted message shows no notification, and the blocked one does not even get an id
        // recorded.
        assertFalse(MessageNotification.notificationIds.containsKey("5550104-e2e-0"));

        int aliceId = MessageNotification.notificationIds.get(NUM + "-e2e-0");
        MessageNotification.removeNotification(NUM, 0);
        assertNull(nm().getNotification(aliceId));
        // Only Alice's plain conversation is removed; the group and the encrypted Alice
        // conversation leave 2.
        assertEquals(2, nm().getAllNotifications().size());
        MessageNotification.clearAll();
        assertEquals(0, nm().getAllNotifications().size());
    }

    /** Direct reply sends the text and shows it as the user's line; mark as read removes the notification. */
    @Test
    public void messageNotificationActions() {
        DialerService service = startService();
        service.onIncomingMessage(NUM, null, "c1", "hello", 0);
        String key = NUM + "-e2e-0";
        waitFor(() -> style(key) != null);
        int id = MessageNotification.notificationIds.get(key);
        Notification n = nm().getNotification(id);

        // actions[0] is the direct reply; it must send exactly one "message" request whose first
        // two arguments are the number and the text.
        new MessageNotificationIntentReceiver().onReceive(app, withReply(n.actions[0], id, "on my way"));
        assertEquals(1, requests(service, "message").size());
        assertEquals(Arrays.asList(NUM, "on my way"), requests(service, "message").get(0).args.subList(0, 2));
        waitFor(() -> texts(key).size() == 2);
        MessagingStyle style = style(key);
        MessagingStyle.Message last = style.getMessages().get(1);
        assertEquals("on my way", last.getText().toString());
        // The reply is added as the second line, spoken by the style's own user and so shown as
        // the user's line.
        assertEquals(style.getUser().getName().toString(), last.getPerson().getName().toString());

        // actions[1] marks the conversation as read, which removes the notification.
        new MessageNotificationIntentReceiver().onReceive(app, shadowOf(n.actions[1].actionIntent).getSavedIntent());
        assertNull(nm().getNotification(id));
    }

    /** Repeat missed calls share one counted notification; its actions open the chat, call back and reply. */
    @Test
    public void missedCallsAndTheirActions() {
        DialerService service = startService();
        service.onMissedCall(NUM, false);
        // Both missed calls from one number share one notification whose summary carries the count
        // 2.
        service.onMissedCall(NUM, true);
        assertEquals(1, nm().getAllNotifications().size());
        int id = MissedCallNotification.notificationIds.get(NUM);
        Notification n = nm().getNotification(id);
        assertEquals(app.getString(R.string.missed_call_with_count, 2),
                n.extras.getCharSequence(NotificationCompat.EXTRA_SUMMARY_TEXT).toString());

        MissedCallNotificationIntentReceiver receiver = new MissedCallNotificationIntentReceiver();
        // The content intent opens the chat window for the caller's number.
        receiver.onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatWindowActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(NUM, started.getStringExtra("KEY_NUMBER"));

        // actions[1] replies by message, in the same way as the message notification's reply.
        receiver.onReceive(app, withReply(n.actions[1], id, "call me"));
        assertEquals(Arrays.asList(NUM, "call me"), requests(service, "message").get(0).args.subList(0, 2));

        receiver.onReceive(app, shadowOf(n.actions[0].actionIntent).getSavedIntent());
        // actions[0] calls back: one invite to the number, the notification with id 40002 (the one
        // the ongoing-call test reads) appears, and the missed-call notification is removed.
        waitFor(() -> requests(service, "invite").size() == 1 && nm().getNotification(40002) != null);
        assertEquals(NUM, requests(service, "invite").get(0).args.get(0));
        assertNull(nm().getNotification(id));
    }

    /** An outgoing call shows the ongoing notification; its End call ends the call and removes it. */
    @Test
    public void ongoingCallEndsFromNotification() {
        DialerService service = startService();
        sql("INSERT INTO contacts (number, name) VALUES (?, ?)", NUM, "Alice");
        service.call(NUM, "", false);
        waitFor(() -> nm().getNotification(40002) != null && requests(service, "invite").size() == 1);
        Notification n = nm().getNotification(40002);
        assertEquals("Alice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The sixth argument of the invite is the call id.
        String callId = (String) requests(service, "invite").get(0).args.get(5);

        Intent intent = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Launching the call screen with the End call action's intent must send endCall for that
        // call, remove notification 40002 and finish the activity.
        CallFrameGUIActivityAppRTC activity = Robolectric.buildActivity(CallFrameGUIActivityAppRTC.class, intent).setup().get();
        assertEquals(callId, requests(service, "endCall").get(0).args.get(0));
        assertNull(nm().getNotification(40002));
        assertTrue(activity.isFinishing());
    }
}
