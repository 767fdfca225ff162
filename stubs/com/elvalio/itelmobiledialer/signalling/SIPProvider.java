/*
 * Stand-in for the SIP stack and the switch behind it, which would outgrow all their callers.
 * It sends nothing: each request is recorded, with its arguments, in `requests` and logged, so
 * that a run can read what the app asked for. registration, publish and unPublish set the flags
 * that the app reads; invite registers the new call in CallManager and endCall removes it.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.call.CallManager;
import com.elvalio.itelmobiledialer.signalling.call.CallParameters;
import com.elvalio.itelmobiledialer.signalling.data.CallState;
import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each request method passes its name and arguments to record, which appends a Request to this
 * instance's synchronized requests list and logs its text: the method name followed by the
 * bracketed argument list, such as "registration[3600]". The call id counter belongs to each
 * instance, so every provider numbers its calls from call-1. callState and the two flags are
 * static, so all instances share them. A registration with expires of 0 or less clears
 * registrationFlag.
 */
public class SIPProvider {
    public static volatile CallState callState = CallState.READY;
    public static volatile boolean registrationFlag;
    public static volatile boolean publishFlag;
    public static boolean DEBUG = true;
    private static final StunInfo stunInfo = new StunInfo();
    private final AtomicInteger callCounter = new AtomicInteger();

    public enum BalanceSource { OTHERS }

    public static class StunInfo {
        /** Whether the switch offers instant messaging and presence. */
        public boolean IM = true;
    }

    public static StunInfo getStunInfo() {
        return stunInfo;
    }

    public static class Request {
        public final String method;
        public final List<Object> args;

        Request(String method, Object[] args) {
            this.method = method;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            return method + args;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private void record(String method, Object... args) {
        Request request = new Request(method, args);
        requests.add(request);
        Log.i("SIPProvider", request.toString());
    }

    public void registration(int expires) {
        record("registration", expires);
        registrationFlag = expires > 0;
    }

    public void pauseRegistration() {
        record("pauseRegistration");
    }

    public void publish(String status, String note) {
        record("publish", status, note);
        publishFlag = true;
    }

    public void unPublish() {
        record("unPublish");
        publishFlag = false;
    }

    public void subscription(String number, int expires) {
        record("subscription", number, expires);
    }

    /** Starts a call; it is live in CallManager under the returned call id until endCall. */
    public String invite(String number, ByteArray data, boolean video, int flag, boolean conference) {
        String callId = "call-" + callCounter.incrementAndGet();
        record("invite", number, data, video, flag, conference, callId);
        CallManager.initializeCallManager(this).addCall(new CallParameters(callId, number, video ? 1 : 0));
        return callId;
    }

    public void endCall(String callId) {
        record("endCall", callId);
        CallManager.initializeCallManager(this).removeCall(callId);
    }

    public void sendInviteMessageToSwitchAudioVideo(String callId, ByteArray payload) {
        record("sendInviteMessageToSwitchAudioVideo", callId, payload);
    }

    public void sendSMSPacket(ByteArray packet) {
        record("sendSMSPacket", packet);
    }

    // The chat requests, in MessageSender's argument lists.
    public void message(String to, String message, boolean isGroup, int accountId, int messageType) {
        record("message", to, message, isGroup, accountId, messageType);
    }

    public void editMessage(String to, String message, String callId, int editType, long editTime, boolean isGroup, int accountId, String fromId, int messageType) {
        record("editMessage", to, message, callId, editType, editTime, isGroup, accountId, fromId, messageType);
    }

    public void editMessageQuote(String to, String message, String callId, int editType, long editTime, boolean isGroup, int accountId, ByteArray quotedMessage, String quotedCallId, String quotedNumber, String extra, String fromId, int messageType) {
        record("editMessageQuote", to, message, callId, editType, editTime, isGroup, accountId, quotedMessage, quotedCallId, quotedNumber, extra, fromId, messageType);
    }

    public void messageQuote(String to, String message, boolean isGroup, int accountId, ByteArray quotedMessage, String quotedCallId, String quotedNumber, String extra, int messageType) {
        record("messageQuote", to, message, isGroup, accountId, quotedMessage, quotedCallId, quotedNumber, extra, messageType);
    }

    public void futureMessage(String to, String message, long time, boolean isGroup, short whole, int messageType, int accountId) {
        record("futureMessage", to, message, time, isGroup, whole, messageType, accountId);
    }

    public void editFutureMessage(String to, String message, String callId, long time, int editType, long editTime, boolean isGroup, short whole, int messageType, int accountId, String fromId) {
        record("editFutureMessage", to, message, callId, time, editType, editTime, isGroup, whole, messageType, accountId, fromId);
    }

    public void changeGroupName(String groupId, String name, String flag, int accountId) {
        record("changeGroupName", groupId, name, flag, accountId);
    }

    public void addGroupMembers(String groupId, String members, String flag, int accountId) {
        record("addGroupMembers", groupId, members, flag, accountId);
    }

    public void removeGroupMembers(String groupId, String members, String flag, int accountId) {
        record("removeGroupMembers", groupId, members, flag, accountId);
    }

    // The same requests in SendMessageTask's argument lists (file messages).
    public void message(String to, String message, boolean isGroup, String fromId, int mediaType, long time, int messageId) {
        record("message", to, message, isGroup, fromId, mediaType, time, messageId);
    }

    public void editMessage(String to, String message, String callId, long timestamp, int editCount, boolean isGroup, int mediaType, String fromId, int messageId) {
        record("editMessage", to, message, callId, timestamp, editCount, isGroup, mediaType, fromId, messageId);
    }

    public void editMessageQuote(String to, String message, String callId, long timestamp, int editCount, boolean isGroup, int mediaType, ByteArray quotedMessage, String quoteOriginator, String quotedCallId, String extra, String fromId, int messageId) {
        record("editMessageQuote", to, message, callId, timestamp, editCount, isGroup, mediaType, quotedMessage, quoteOriginator, quotedCallId, extra, fromId, messageId);
    }

    public void messageQuote(String to, String message, boolean isGroup, String fromId, int mediaType, ByteArray quotedMessage, String quoteOriginator, String quotedCallId, String extra, int messageId) {
        record("messageQuote", to, message, isGroup, fromId, mediaType, quotedMessage, quoteOriginator, quotedCallId, extra, messageId);
    }

    public void futureMessage(String to, String message, long time, boolean isGroup, short deleteTimeout, String fromId, int mediaType) {
        record("futureMessage", to, message, time, isGroup, deleteTimeout, fromId, mediaType);
    }
}
