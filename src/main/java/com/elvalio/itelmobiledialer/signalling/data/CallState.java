/*
 * Lists the two states a call can be in.
 */
package com.elvalio.itelmobiledialer.signalling.data;

public enum CallState {
    INITIATING,
    READY
}
