/*
 * Reads and writes typed values by key in the app's private settings file, fetching the
 * SharedPreferences again on every call. Each read returns the given default when the key is
 * absent.
 */
package common.app.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.DialerApplication;

/**
 * The app's settings, kept in one SharedPreferences file of the app context.
 */
public class PreferenceStore {
    public static final String FILE = "dialer_prefs";

    public static SharedPreferences preferences() {
        return DialerApplication.context().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long defaultValue) {
        return preferences().getLong(key, defaultValue);
    }

    public static void putLong(String key, long value) {
        // apply() saves to disk in the background, but a read made right after already sees the
        // new value.
        preferences().edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
