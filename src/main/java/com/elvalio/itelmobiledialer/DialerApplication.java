package com.elvalio.itelmobiledialer;

import android.app.Application;
import android.content.Context;

import app.notification.NotificationHelper;

/**
 * Keeps the application context for the static helpers (AsyncRunner.getString, ToastUtil,
 * PreferenceStore, AppDatabase) and creates the notification channels before anything posts.
 */
public class DialerApplication extends Application {
    public static DialerApplication instance;

    public static Context context() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        NotificationHelper.createChannels();
    }
}
