/*
 * Declares a single display status, Unregistered.
 */
package com.elvalio.itelmobiledialer.signalling.data;

public enum DisplayStatus {
    Unregistered
}
