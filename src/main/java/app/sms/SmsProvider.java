/*
 * Turns an outgoing text message into a tagged binary packet and hands it to the SIP provider.
 * sendSms strips quotes from the sender name, caps the message and converts each field to a
 * ByteArray. Unless the destination is empty, it then starts an SmsSendThread. That thread builds
 * an SmsRequest, stores it in the shared pendingRequest field and publishes it on another thread.
 * It then builds the packet with buildPacket, using the request's number, and sends a copy of the
 * packet three times, one second apart. getInstance creates one shared provider on first use.
 */
package app.sms;

import android.util.Log;

import common.app.core.prefs.AccountInfo;
import app.config.ProviderConstants;
import app.data.sms.SmsEventPublisher;
import util.async.AsyncRunner;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray;

/**
 * Sends SMS messages through the SIP provider.
 */
public class SmsProvider {

    public ByteArray buffer;
    public SIPProvider sipProvider;

    /**
     * Written by every send thread, so it holds whichever request was built most recently, which
     * is not necessarily the one a given thread is sending.
     */
    public SmsRequest pendingRequest;
    public static SmsProvider instance;

    public static SmsProvider getInstance(SIPProvider sipProvider) {
        // Once an instance exists, the sipProvider argument is ignored and the first provider
        // passed in stays in use.
        return instance == null ? (instance = new SmsProvider(sipProvider)) : instance;
    }

    public SmsProvider(SIPProvider sipProvider) {
        this.buffer = new ByteArray(2000);
        this.sipProvider = sipProvider;
    }

    public void sendSms(String destination, String message, long sessionID, String groupID, String requestID,
                        boolean isMultipleNumberIncludedInOneNumber) {
        // Double quotes are removed from the display name before it becomes the sender name field.
        String name = AccountInfo.getDisplayName().replaceAll("\"", "");

        // Messages over 1000 characters are cut to their first 1000; a 1200-character text sends
        // only characters 0 to 999.
        if (message.length() > 1000)
            message = message.substring(0, 1000);

        String header = ProviderConstants.HEADER;
        String senderId = AccountInfo.getSenderId();
        String senderNumber = AccountInfo.getSenderNumber();

        Log.e("sending sms ", "from sms provider");
        ByteArray _header = new ByteArray(header);
        ByteArray _senderId = new ByteArray(senderId);
        final ByteArray _destination = new ByteArray(destination);

        ByteArray _senderNumber = new ByteArray(senderNumber);
        ByteArray _senderName = new ByteArray(name);
        ByteArray _message = new ByteArray(message);
        ByteArray _requestID = new ByteArray(requestID);

        // An empty destination returns here, so no thread is started, no request is published and
        // nothing is sent.
        if (_destination.length == 0)
            return;

        buffer.reset();
        Log.e("SMS PROVIDER ", "sendSms");
        // Each call starts its own thread, so several sends can run and retransmit at the same
        // time.
        SmsSendThread sendThread = new SmsSendThread(_header, _senderId, _destination, _senderNumber, _senderName, _message,
                sessionID, groupID, isMultipleNumberIncludedInOneNumber, _requestID);
        sendThread.start();
    }

    private class SmsSendThread extends Thread {
        public ByteArray destination;
        public ByteArray message;
        public ByteArray header;
        public ByteArray senderId;
        public ByteArray senderNumber;
        public ByteArray senderName;
        public ByteArray requestID;
        public boolean isMultipleNumberIncludedInOneNumber;
        public String groupID;
        public long sessionID;

        public SmsSendThread(ByteArray header, ByteArray senderId, ByteArray destination, ByteArray senderNumber,
                      ByteArray senderName, ByteArray message, long sessionID, String groupID,
                      boolean isMultipleNumberIncludedInOneNumber, ByteArray requestID) {
            this.destination = destination;
            this.message = message;
            this.header = header;
            this.senderId = senderId;
            this.senderNumber = senderNumber;
            this.senderName = senderName;
            this.requestID = requestID;
            this.sessionID = sessionID;
            this.groupID = groupID;
            this.isMultipleNumberIncludedInOneNumber = isMultipleNumberIncludedInOneNumber;
        }

        @Override
        public void run() {
            // A local copy, so that the comma handling below can replace the destination without
            // changing the field.
            ByteArray theDestinationFinal = destination;
            SmsRequest.Builder builder = new SmsRequest.Builder();
            builder.toNumber = theDestinationFinal.toString();
            builder.date = System.currentTimeMillis();
            builder.smsInfo = message.toString();
            builder.status = 100;
            builder.messageID = requestID.toString();
            builder.sessionID = sessionID;
            builder.groupID = groupID;
            // The request is built before the packet because its requestNumber goes into the
            // packet. This send keeps its own request, as pendingRequest may be another send's.
            final SmsRequest request = pendingRequest = builder.build();

            if (null != groupID && !groupID.equals("")) {
                // The content wraps the request's number and the message text, as in
                // _SMS_INFO_{{number}:::{text}}.
                request.content = "_SMS_INFO_{{" + request.number + "}:::{" + message.toString() + "}}";
            } else {
                request.content = "_SMS_INFO_{{" + request.number + "}:::{" + message.toString() + "}}";
            }

            // Publishing runs on another thread, so the send does not wait for listeners.
            AsyncRunner.execute(() -> SmsEventPublisher.instance.publish(request));

            Log.d("SendingSMS", "GroupID: " + groupID + " number: ");

            if (!isMultipleNumberIncludedInOneNumber) {
                // Applies only to a single-number send. Java's split drops trailing empty strings,
                // so "12345," yields one piece and becomes "12345". By contrast, "123,456" and
                // ",123" each yield two pieces and are left unchanged.
                if (theDestinationFinal != null && theDestinationFinal.toString().length() != 0&&
                        theDestinationFinal.toString().contains(",") && theDestinationFinal.toString().split(",").length==1) {
                    Log.d("SendingSMS",this.toString()+" parsing");
                    theDestinationFinal = new ByteArray((theDestinationFinal.toString().split(","))[0].getBytes());
                }
            }


            // The packet is built in a fresh array rather than the shared buffer, so concurrent
            // send threads do not write into the same bytes.
            ByteArray fullPacket = new ByteArray(2000);
            buildPacket(fullPacket, header, senderId, theDestinationFinal, senderNumber, senderName, message, requestID,
                    request.requestNumber, sessionID);

            if (SIPProvider.DEBUG) {
                Log.d("SMSProvider", groupID + " " + message.toString() + " " + theDestinationFinal.toString());
            }

            if (SIPProvider.DEBUG) {
                Log.d("SMSProvider", "Send SMS packet: " + fullPacket.toString());
            }

            if (SIPProvider.DEBUG) {
                Log.d("SMSProvider", "SMS SEND: " + "request_id: " + requestID + " destinaton: " + theDestinationFinal + " Message: " + message + " message: " + fullPacket.toString());
            }

            // The packet is sent three times, one second apart.
            for (int i = 0; i < 3; i++) {
                // Each attempt sends its own copy, so every attempt starts from the unchanged
                // fullPacket.
                ByteArray temp = new ByteArray(2000);
                temp.copy(fullPacket);
                sipProvider.sendSMSPacket(temp);
                try {
                    // The sleep also follows the last send, so each thread lives about three
                    // seconds; an interruption is printed and the loop carries on.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public final void buildPacket(ByteArray dest, ByteArray header, ByteArray senderId, ByteArray destinationNumber,
                             ByteArray senderNumber, ByteArray senderName, ByteArray message, ByteArray requestID,
                             long requestNumber, long SessionID) {
        // Each field: two tag bytes, a two-byte big-endian length, then the value.
        Log.e("toNumber", destinationNumber.toString());
        // The leading 1,1 tag, followed by two placeholder length bytes that are overwritten at
        // the end.
        dest.appendByte(1).appendByte(1);
        dest.appendByte(0).appendByte(0);// length of packet, filled in at the end
        dest.appendByte(1).appendByte(4);
        // A length is split into high and low bytes; for example, a 300-byte header gives 300>>8 =
        // 1 and 300&0xFF = 44, so the bytes are 1, 44.
        dest.appendByte(header.length >> 8 & 0xFF).appendByte(header.length & 0xFF);
        dest.append(header);

        dest.appendByte(1).appendByte(5);
        dest.appendByte(senderId.length >> 8 & 0xFF).appendByte(senderId.length & 0xFF);
        dest.append(senderId);


        // The sender number field, tag 1,10, is present only when the dialer service enables it,
        // so later fields shift by its size.
        if (DialerService.isSenderNumberEnabled()) {
            dest.appendByte(1).appendByte(10);
            dest.appendByte(senderNumber.length >> 8 & 0xFF).appendByte(senderNumber.length & 0xFF);
            dest.append(senderNumber);
        }
        // Tag 1,6 is always written: with an empty name it carries the sender id and that id's
        // length instead.
        if (senderName.length == 0) {
            dest.appendByte(1).appendByte(6);
            dest.appendByte(senderId.length >> 8 & 0xFF).appendByte(senderId.length & 0xFF);

            dest.append(senderId); // no sender name, the sender id is used instead
        } else {

            dest.appendByte(1).appendByte(6);
            dest.appendByte(senderName.length >> 8 & 0xFF).appendByte(senderName.length & 0xFF); // senderName LEN

            dest.append(senderName);
        }

        dest.appendByte(1).appendByte(2);
        dest.appendByte(destinationNumber.length >> 8 & 0xFF).appendByte(destinationNumber.length & 0xFF); // destination LEN
        dest.append(destinationNumber);


        dest.appendByte(1).appendByte(3);
        dest.appendByte(message.length >> 8 & 0xFF).appendByte(message.length & 0xFF);// message LEN
        dest.append(message);


        dest.appendByte(1).appendByte(7);
        dest.appendByte(requestID.length >> 8 & 0xFF).appendByte(requestID.length & 0xFF);// requestID len
        dest.append(requestID); // request id

        dest.appendByte(1).appendByte(15);
        // The request number is written as its decimal text; for example, 42 becomes "42" with
        // length bytes 0, 2.
        ByteArray reqNum = new ByteArray(Long.toString(requestNumber));
        dest.appendByte(reqNum.length >> 8 & 0xFF).appendByte(reqNum.length & 0xFF);// requestNumber len
        dest.append(reqNum); // request number

        dest.appendByte(1).appendByte(14);
        ByteArray sessionID = new ByteArray(Long.toString(SessionID));
        dest.appendByte(sessionID.length >> 8 & 0xFF).appendByte(sessionID.length & 0xFF);// Session id len
        dest.append(sessionID); // Session id

        // packet length, not counting the first four bytes
        dest.arr[2] = (byte) ((dest.length - 4) >> 8 & 0xFF);
        // For example, a 150-byte packet stores 146, so byte 2 is 0 and byte 3 is 146. The
        // placeholders sit at indexes 2 and 3 only if dest was empty when buildPacket began, as
        // the fresh array from run is.
        dest.arr[3] = (byte) ((dest.length - 4) & 0xFF);
    }
}
