/*
 * Lazily creates one broadcaster that holds the application's LocalBroadcastManager and declares
 * its single signal type, CONTACT_LOADED.
 */
package com.elvalio.itelmobiledialer.braodcast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.DialerApplication;

/**
 * Sends the app's signals on "com.elvalio.itelmobiledialer.signal", each under its type's name.
 */
public class SignalBroadcaster {
    public static SignalBroadcaster instance;
    public final LocalBroadcastManager broadcastManager;

    public enum SignalType {
        CONTACT_LOADED
    }

    /**
     * A public constructor, so a caller can pass its own manager instead of the application's.
     */
    public SignalBroadcaster(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    /**
     * synchronized, so concurrent first callers share one instance. It needs
     * DialerApplication.context() to be set.
     */
    public static synchronized SignalBroadcaster getInstance() {
        if (instance == null)
            instance = new SignalBroadcaster(LocalBroadcastManager.getInstance(DialerApplication.context()));
        return instance;
    }
}
