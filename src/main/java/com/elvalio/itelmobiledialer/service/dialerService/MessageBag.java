/*
 * Holds the fields of one send request behind read-only getters. The bag keeps a reference to its
 * Builder rather than copying it, so setting a Builder field after build() changes what the bag
 * returns.
 */
package com.elvalio.itelmobiledialer.service.dialerService;

import android.text.TextUtils;

/**
 * What MessageSender needs for one request: the peer (a number, or a group id), the text or file,
 * and the edit, quote and schedule details. Filled through its Builder.
 */
public class MessageBag {
    private final Builder b;

    private MessageBag(Builder builder) {
        b = builder;
    }

    /** A bag names a peer and carries a message or a file. */
    public boolean isValid() {
        // Example: number "" and groupId "g1" with message "" is valid, because an empty text
        // still counts; only a null text with an empty filePath fails.
        return (!TextUtils.isEmpty(b.number) || !TextUtils.isEmpty(b.groupId)) && (b.message != null || !TextUtils.isEmpty(b.filePath));
    }

    public boolean hasAccountId() {
        return b.accountId != null;
    }

    /**
     * Unboxes accountId, so it throws NullPointerException when none was set; check hasAccountId
     * first.
     */
    public int getAccountId() {
        return b.accountId;
    }

    public String getNumber() {
        return b.number;
    }

    public String getGroupId() {
        return b.groupId;
    }

    /**
     * A non-empty groupId makes this a group send even when number is also set.
     */
    public boolean isGroup() {
        return !TextUtils.isEmpty(b.groupId);
    }

    public String getMessage() {
        return b.message;
    }

    public int getMessageType() {
        return b.messageType;
    }

    public String getCallId() {
        return b.callId;
    }

    public int getEditType() {
        return b.editType;
    }

    public long getEditTime() {
        return b.editTime;
    }

    public String getQuotedMessage() {
        return b.quotedMessage;
    }

    public String getQuotedCallId() {
        return b.quotedCallId;
    }

    public String getQuotedNumber() {
        return b.quotedNumber;
    }

    public String getFilePath() {
        return b.filePath;
    }

    public String getCaption() {
        return b.caption;
    }

    public long getScheduledTime() {
        return b.scheduledTime;
    }

    public boolean isWhole() {
        return b.whole;
    }

    public static final class Builder {
        public String number;
        public String groupId;
        public Integer accountId;
        public String message;
        public int messageType;
        public String callId;
        public int editType;
        public long editTime;
        public String quotedMessage;
        public String quotedCallId;
        public String quotedNumber;
        public String filePath;
        public String caption;
        public long scheduledTime;
        public boolean whole;

        /**
         * Each call returns a new bag over this same builder, so bags built from one builder see
         * each other's later changes.
         */
        public MessageBag build() {
            return new MessageBag(this);
        }
    }
}
