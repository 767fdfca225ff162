package common.app.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import common.app.core.prefs.PreferenceStore;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * Phone numbers: normalized is digits only, valid is 6 to 15 digits written with digits, spaces,
 * "+", "-", "." and brackets, formatted is "+" and the digits.
 */
public class PhoneFormat {
    public static final int DEFAULT_ACCOUNT_ID = 0;
    /** Settings naming the SNTP server that fetchTimeDifference asks. */
    public static final String TIME_SERVER_HOST = "time_server_host";
    public static final String TIME_SERVER_PORT = "time_server_port";

    public static String normalizeNumber(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    public static boolean isValidNumber(String number) {
        if (number == null || !number.matches("[0-9+()\\-. ]+")) {
            return false;
        }
        int digits = normalizeNumber(number).length();
        return digits >= 6 && digits <= 15;
    }

    public static String formatNumber(String number) {
        return "+" + normalizeNumber(number);
    }

    public static int getDefaultAccountId() {
        return DEFAULT_ACCOUNT_ID;
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Asks the SNTP server that the settings name; returns the server's clock minus the local one
     * in ms, or 0 when the server cannot be asked.
     */
    public static long fetchTimeDifference() {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(3));
        try {
            client.open();
            TimeInfo info = client.getTime(InetAddress.getByName(PreferenceStore.getString(TIME_SERVER_HOST, "pool.ntp.org")),
                    (int) PreferenceStore.getLong(TIME_SERVER_PORT, 123));
            info.computeDetails();
            return info.getOffset() == null ? 0L : info.getOffset();
        } catch (Exception e) {
            Log.w("PhoneFormat", "time server not reached: " + e);
            return 0L;
        } finally {
            client.close();
        }
    }
}
