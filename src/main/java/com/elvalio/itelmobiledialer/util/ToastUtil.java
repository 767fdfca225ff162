/*
 * Short toasts for notices and long ones for errors go through one helper, which uses the
 * application context, so no activity is needed.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.DialerApplication;

/**
 * Shows a toast on the main thread, whichever thread asks.
 */
public class ToastUtil {
    public static void showToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showErrorToast(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    /**
     * Returns at once; the toast appears when the main thread runs the posted task.
     */
    private static void show(String text, int duration) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(DialerApplication.context(), text, duration).show());
    }
}
