/*
 * Holds one SMS. The caller fills the Builder's public fields directly, and build() copies them
 * into the request, taking requestNumber from the shared static counter.
 */
package app.sms;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One SMS sent over SIP. Each built request gets the next requestNumber.
 */
public class SmsRequest {
    /**
     * One counter for all requests in the process; atomic, so builds on different threads never
     * get the same number.
     */
    public static final AtomicLong counter = new AtomicLong();

    public final String number;
    /**
     * The only request field that is not final, so the text can change after build().
     */
    public String content;
    public final long requestNumber;
    public final long date;
    public final int status;
    public final String messageID;
    public final long sessionID;
    public final String groupID;

    private SmsRequest(Builder builder) {
        // The Builder's toNumber and smsInfo become number and content here.
        number = builder.toNumber;
        content = builder.smsInfo;
        // incrementAndGet makes numbering start at 1: the first request built gets 1, the next 2.
        requestNumber = counter.incrementAndGet();
        date = builder.date;
        status = builder.status;
        messageID = builder.messageID;
        sessionID = builder.sessionID;
        groupID = builder.groupID;
    }

    public static final class Builder {
        public String toNumber;
        public long date;
        public String smsInfo;
        public int status;
        public String messageID;
        public long sessionID;
        public String groupID;

        public SmsRequest build() {
            return new SmsRequest(this);
        }
    }
}
