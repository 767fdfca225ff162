package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialer.session.MessageSender;
import app.dialer.session.QuoteEntry;
import app.dialer.session.RegistrationPauseTask;
import app.dialer.session.SwitchToAudioTask;
import app.dialer.session.SwitchToVideoTask;
import app.messaging.notification.filter.NotificationFilter;
import app.notification.builders.MessageNotification;
import app.notification.builders.MissedCallNotification;
import app.notification.builders.OngoingCallNotification;
import app.sms.SmsProvider;

import com.elvalio.itelmobiledialer.appDatabase.AppDatabase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.call.CallManager;
import com.elvalio.itelmobiledialer.signalling.data.DisplayStatus;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadListener;
import com.elvalio.itelmobiledialer.signalling.fileInterfaces.FileUploadProgressListener;
import com.elvalio.itelmobiledialer.signalling.message.IMInfo;

import common.app.core.prefs.AccountInfo;
import common.app.core.prefs.PreferenceStore;
import common.app.core.utils.PhoneFormat;
import util.async.AsyncRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The dialer's centre: it owns the SIP provider, starts the session tasks, and takes what the
 * switch reports (image hashes, incoming messages, missed calls) and what file uploads report.
 * Tasks run one after another on a background thread that has a Looper; the handler posts to the
 * main thread.
 */
public class DialerService extends Service implements FileUploadListener, FileUploadProgressListener {
    public static final String DIALPAD_ACTION = "com.elvalio.dialer.dialpad_intent_filter";

    public static DialerService instance;
    /** After the first pause, pausing unpublishes the presence instead of publishing it. */
    public static boolean unpublishOnPause = false;

    public SIPProvider sipProvider;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public HandlerThread taskThread;
    public Handler taskHandler;
    public ConnectivityReceiver connectivityReceiver;
    public final Set<String> pictureDownloads = Collections.synchronizedSet(new HashSet<>());
    /** The number of the outgoing call that showOutgoingCallNotification() shows. */
    public volatile String callingNumber;

    public interface RegistrationListener {
        void updateRegistrationImage(boolean registered);

        void updateDisplayStatus(DisplayStatus status);
    }

    public interface BalanceListener {
        void updateBalance(String balance, SIPProvider.BalanceSource source);
    }

    public RegistrationListener registrationListener;
    public BalanceListener balanceListener;

    /** Publishes the presence while the service is available. */
    public final Runnable presenceRunnable = () -> {
        if (sipProvider != null && isAvailable()) {
            sipProvider.publish(isPresenceOnline() ? AccountInfo.getPresenceStatus() : "offline", AccountInfo.getPresenceNote());
        }
    };

    public class LocalBinder extends Binder {
        public DialerService getService() {
            return DialerService.this;
        }
    }

    public static SIPProvider getSipProvider(DialerService service) {
        return service.sipProvider;
    }

    public static Handler getHandler(DialerService service) {
        return service.handler;
    }

    public static Set<String> getPictureDownloads(DialerService service) {
        return service.pictureDownloads;
    }

    /** Tells the views showing profile pictures to load them again. */
    public static void refreshProfileImages(DialerService service) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("image_updated", "all");
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /** Whether SMS packets carry the sender number field (the setting "sender_number_enabled"). */
    public static boolean isSenderNumberEnabled() {
        return PreferenceStore.getBoolean("sender_number_enabled", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sipProvider = new SIPProvider();
        CallManager.initializeCallManager(sipProvider);
        MessageSender.getInstance().provider = sipProvider;
        SmsProvider.getInstance(sipProvider);
        taskThread = new HandlerThread("DialerServiceTasks");
        taskThread.start();
        taskHandler = new Handler(taskThread.getLooper());
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        registrationListener = new RegistrationListener() {
            @Override
            public void updateRegistrationImage(boolean registered) {
                broadcastManager.sendBroadcast(new Intent(DIALPAD_ACTION).putExtra("registration_image", registered));
            }

            @Override
            public void updateDisplayStatus(DisplayStatus status) {
                broadcastManager.sendBroadcast(new Intent(DIALPAD_ACTION).putExtra("display_status", status.name()));
            }
        };
        balanceListener = (balance, source) -> broadcastManager.sendBroadcast(
                new Intent(DIALPAD_ACTION).putExtra("balance", balance).putExtra("balance_source", source.name()));
        connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        taskThread.quitSafely();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public boolean isAvailable() {
        return PhoneFormat.hasInternet(this);
    }

    public boolean isPresenceOnline() {
        return !"offline".equalsIgnoreCase(AccountInfo.getPresenceStatus());
    }

    public String getOwnNumber() {
        return AccountInfo.getMyNumber();
    }

    public void pauseRegistration() {
        taskHandler.post(new RegistrationPauseTask(this));
    }

    public void subscribe(String number) {
        taskHandler.post(new SubscriptionTask(new SubscriptionOwner(this), number));
    }

    public void call(String number, String data, boolean video) {
        callingNumber = number;
        new InviteThread(this, number, data, video).start();
    }

    public void callAlt(String number, String data, boolean video) {
        callingNumber = number;
        new InviteThreadAlt(this, number, data, video).start();
    }

    public void switchToAudio(String callId, String payload) {
        taskHandler.post(new SwitchToAudioTask(this, callId, payload));
    }

    public void switchToVideo(String callId, String payload) {
        taskHandler.post(new SwitchToVideoTask(this, callId, payload));
    }

    /** The step before an outgoing invite, on the main thread: the ongoing-call notification. */
    public void showOutgoingCallNotification() {
        OngoingCallNotification.Builder builder = OngoingCallNotification.builder();
        builder.context = this;
        builder.number = callingNumber;
        builder.outgoing = true;
        OngoingCallNotification ongoing = builder.build();
        // Queued behind the contact lookup that the constructor started, so the name is in.
        AsyncRunner.execute(ongoing::showOngoingCall);
    }

    /** The switch reports a contact's picture hash: a new one is downloaded unless it already is. */
    public void onContactImageHash(String userId, String hash) {
        if (hash == null || hash.equals(AppDatabase.getInstance().contactDao().getImageHash(userId)) || !pictureDownloads.add(userId)) {
            return;
        }
        taskHandler.post(new ProfileHashTask(this, userId, hash));
    }

    /** The switch reports the own picture's hash: a new one is downloaded unless it already is. */
    public void onOwnImageHash(String hash) {
        if (hash == null || hash.equals(PreferenceStore.getString("mypichash", null)) || !pictureDownloads.add(getOwnNumber())) {
            return;
        }
        taskHandler.post(new ProfilePictureTask(this, hash));
    }

    /**
     * The switch delivers a chat message: it is notified in its conversation. A blocked
     * conversation's message is not even built, so it never joins a later notification.
     */
    public void onIncomingMessage(String number, String groupId, String callId, String text, int encryptionFlag) {
        if (NotificationFilter.shouldBlock(number, groupId, encryptionFlag)) {
            return;
        }
        MessageNotification.Builder builder = MessageNotification.builder();
        builder.context = this;
        builder.number = number;
        builder.groupId = groupId;
        builder.messages = Collections.singletonList(new QuoteEntry(callId, text, number, groupId, true));
        builder.encryptionFlag = encryptionFlag;
        builder.build().showNotification();
    }

    /** The switch reports a call that was not answered. */
    public void onMissedCall(String number, boolean video) {
        MissedCallNotification.Builder builder = MissedCallNotification.builder();
        builder.context = this;
        builder.number = number;
        builder.video = video;
        builder.build().show();
    }

    @Override
    public void onFileUploadFinished(String number, String groupId, String serverPath, String caption, String callId, int mediaType, IMInfo imInfo) {
        taskHandler.post(new SendMessageTask(this, groupId, imInfo, callId, true, caption, serverPath, mediaType, getOwnNumber(), number));
    }

    @Override
    public void onFileUploadFailed(String number, String groupId, String filePath, String caption, String callId, int mediaType, IMInfo imInfo) {
        taskHandler.post(new SendMessageTask(this, groupId, imInfo, callId, false, caption, filePath, mediaType, getOwnNumber(), number));
    }

    @Override
    public void onFileUploadProgress(String callId, int percent) {
        Log.d("DialerService", "upload " + callId + ": " + percent + "%");
    }
}
