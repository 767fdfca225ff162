/*
 * Dispatches on the intent's type. Content and chat-window taps open ChatWindowActivity for the
 * missed number. Call back dials it through the running DialerService and cancels the
 * notification. Direct reply sends the typed text to the number with MessageSender.
 */
package com.elvalio.itelmobiledialer.notification.notification_intent_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.dialer.session.MessageSender;
import app.notification.NotificationHelper;

import com.elvalio.itelmobiledialer.chat.chatWindow.theWindow.ChatWindowActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;

/**
 * The actions of a missed-call notification: open the chat with the number, call it back, or
 * send it the typed reply.
 */
public class MissedCallNotificationIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String number = intent.getStringExtra("missed_call_notification_number");
        int notificationId = intent.getIntExtra("notification_id", 0);
        String type = intent.getType();
        if ("content_intent".equals(type) || "chat_window_intent".equals(type)) {
            // A receiver's context is not an activity, so NEW_TASK is set. Only KEY_NUMBER is
            // passed, so the chat opens as a one-to-one, unencrypted conversation.
            context.startActivity(new Intent(context, ChatWindowActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("KEY_NUMBER", number));
        } else if ("call_back".equals(type)) {
            // With no running service, the call is skipped but the notification is still
            // cancelled.
            if (DialerService.instance != null) {
                // Empty data and false ask for an audio call.
                DialerService.instance.call(number, "", false);
            }
            // Cancels by the id the intent carries; a missing extra gives 0.
            NotificationHelper.notificationManager().cancel(notificationId);
        } else if ("direct_reply".equals(type)) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            // The key is "key_text_reply" plus the notification id, e.g. "key_text_reply50003" for
            // the id 50003.
            CharSequence text = results == null ? null : results.getCharSequence("key_text_reply" + notificationId);
            // After a reply, the notification is neither updated nor cancelled.
            if (text != null) {
                MessageBag.Builder bag = new MessageBag.Builder();
                bag.number = number;
                bag.message = text.toString();
                MessageSender.getInstance().sendMessage(bag.build());
            }
        }
    }
}
