/*
 * Dispatches on the intent's type, reading the target, the group flag and the encryption flag from
 * extras. A direct reply reads the RemoteInput text keyed by the notification id and sends it
 * through MessageSender. It then builds a silent notification line with that text, the same target
 * and the same flag, and shows it. Mark-as-read removes the conversation's notification.
 */
package com.elvalio.itelmobiledialer.notification.notification_intent_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import app.dialer.session.MessageSender;
import app.notification.builders.MessageNotification;

import com.elvalio.itelmobiledialer.service.dialerService.MessageBag;

/**
 * The actions of a message notification: "direct_reply" sends the typed text to the conversation
 * and adds it there as the user's own line; "mark_as_read" removes the notification.
 */
public class MessageNotificationIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String target = intent.getStringExtra("target");
        boolean groupChat = intent.getBooleanExtra("is_group_chat", false);
        // Defaults to 0, the unencrypted value; ChatWindowActivity passes 1 for encrypted.
        int encrypted = intent.getIntExtra("is_encrypted", 0);
        if ("direct_reply".equals(intent.getType())) {
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            // The key must match the notification that offered the reply: id 10005 reads
            // "key_text_reply10005", and a missing id reads "key_text_reply0".
            CharSequence text = results == null ? null : results.getCharSequence("key_text_reply" + intent.getIntExtra("notification_id", 0));
            // With no results or no text under that key, nothing is sent and no line is shown.
            if (text == null) {
                return;
            }
            MessageBag.Builder bag = new MessageBag.Builder();
            bag.message = text.toString();
            MessageNotification.Builder line = MessageNotification.builder();
            // For a group, the target goes into groupId on both builders and the bag goes to
            // sendIncomingMessage. Otherwise it goes into number and the bag goes to sendMessage.
            if (groupChat) {
                bag.groupId = target;
                line.groupId = target;
                MessageSender.getInstance().sendIncomingMessage(bag.build());
            } else {
                bag.number = target;
                line.number = target;
                MessageSender.getInstance().sendMessage(bag.build());
            }
            line.context = context;
            line.silent = true;
            // Takes the text from the bag, so the shown line matches what was sent.
            line.newMessageText = bag.message;
            line.encryptionFlag = encrypted;
            line.build().showNotification();
        } else if ("mark_as_read".equals(intent.getType())) {
            // Removes by the same target and flag that ChatWindowActivity uses when the chat is
            // opened.
            MessageNotification.removeNotification(target, encrypted);
        }
    }
}
