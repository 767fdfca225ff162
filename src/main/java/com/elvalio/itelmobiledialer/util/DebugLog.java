/*
 * Writes debug-level messages to the Android log under one fixed tag.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Log;

public class DebugLog {
    public static void log(String message) {
        Log.d("DebugLog", message);
    }
}
