/*
 * Pairs a call's fixed id and number with media details that stay mutable after creation.
 */
package com.elvalio.itelmobiledialer.signalling.call;

/**
 * One live call.
 */
public class CallParameters {
    public final String callId;
    public final String number;
    public final MediaInfo mediaInfo = new MediaInfo();

    public CallParameters(String callId, String number, int callType) {
        this.callId = callId;
        this.number = number;
        mediaInfo.callType = callType;
    }

    /**
     * callType is volatile, so a change made on one thread is seen by others.
     */
    public static class MediaInfo {
        /** 0 audio, 1 video. */
        public volatile int callType;
    }
}
