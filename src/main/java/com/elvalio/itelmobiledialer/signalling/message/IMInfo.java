package com.elvalio.itelmobiledialer.signalling.message;

import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray;

/**
 * A chat message as the signalling layer keeps it, for instance for a retried file send.
 */
public class IMInfo {
    public static final int MAX_RETRIES = 3;

    public String callID;
    /** The call id of the quoted message, empty when none is quoted. */
    public String qcid;
    public int editCount;
    public long timestamp;
    public ByteArray orgMsg;
    public String msgOriginator;
    public boolean isGroup;
    /** The peer: a number, or the group id when isGroup. */
    public String receiver;
    public String filePath;
    public int retryCount;
    public boolean isInRetryLimit = true;
}
