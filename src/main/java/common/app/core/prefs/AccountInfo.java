package common.app.core.prefs;

/**
 * The signed-up account, kept in the app's settings. Names, sender id and sender number fall back
 * to the own number until the account sets them.
 */
public class AccountInfo {
    public static final String KEY_NUMBER = "my_number";

    /** Stores the number as the account; isLoggedIn is true from then on. */
    public static void login(String number) {
        PreferenceStore.putString(KEY_NUMBER, number);
    }

    public static boolean isLoggedIn() {
        return getMyNumber() != null;
    }

    public static String getMyNumber() {
        return PreferenceStore.getString(KEY_NUMBER, null);
    }

    public static String getAgentId() {
        return PreferenceStore.getString("agent_id", "");
    }

    public static String getUserName() {
        return PreferenceStore.getString("user_name", getMyNumber());
    }

    public static String getDisplayName() {
        return PreferenceStore.getString("display_name", getUserName());
    }

    public static String getSenderId() {
        return PreferenceStore.getString("sender_id", getMyNumber());
    }

    public static String getSenderNumber() {
        return PreferenceStore.getString("sender_number", getMyNumber());
    }

    public static String getPresenceStatus() {
        return PreferenceStore.getString("presence_status", "online");
    }

    /** The note published with the presence status; getStatusMessage is the same value. */
    public static String getPresenceNote() {
        return PreferenceStore.getString("presence_note", "");
    }

    public static String getStatusMessage() {
        return getPresenceNote();
    }

    public static void putLong(String key, long value) {
        PreferenceStore.putLong(key, value);
    }

    /** Server time minus local time in ms, as ConnectivityReceiver stores it. */
    public static long getTimeAdjustment() {
        return PreferenceStore.getLong("time_adjustment", 0L);
    }
}
