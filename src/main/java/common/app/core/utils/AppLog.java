/*
 * Writes a debug message to Android's log under the given tag.
 */
package common.app.core.utils;

import android.util.Log;

public class AppLog {
    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }
}
