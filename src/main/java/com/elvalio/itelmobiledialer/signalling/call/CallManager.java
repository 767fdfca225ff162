package com.elvalio.itelmobiledialer.signalling.call;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the live calls by call id. There is one manager; the first call gives it its provider.
 */
public class CallManager {
    public static CallManager instance;
    public final SIPProvider sipProvider;
    public final Map<String, CallParameters> calls = new LinkedHashMap<>();

    public CallManager(SIPProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public static synchronized CallManager initializeCallManager(SIPProvider sipProvider) {
        if (instance == null)
            instance = new CallManager(sipProvider);
        return instance;
    }

    public synchronized void addCall(CallParameters call) {
        calls.put(call.callId, call);
    }

    /** The live call, or null when there is none under that id. */
    public synchronized CallParameters getCall(String callId) {
        return calls.get(callId);
    }

    public synchronized void removeCall(String callId) {
        calls.remove(callId);
    }

    /** The call started last of those still live, or null. */
    public synchronized CallParameters getActiveCall() {
        CallParameters last = null;
        for (CallParameters call : calls.values()) {
            last = call;
        }
        return last;
    }
}
