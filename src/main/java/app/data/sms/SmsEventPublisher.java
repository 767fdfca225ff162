/*
 * Turns an SmsRequest into an in-app broadcast on ACTION: publish() copies the request's number,
 * content, request number, message id and status into intent extras and sends the intent through
 * LocalBroadcastManager.
 */
package app.data.sms;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sms.SmsRequest;

import com.elvalio.itelmobiledialer.DialerApplication;

/**
 * Tells the app about SMS requests, on ACTION.
 */
public class SmsEventPublisher {
    public static final String ACTION = "com.elvalio.itelmobiledialer.sms";
    public static final SmsEventPublisher instance = new SmsEventPublisher();

    public void publish(SmsRequest request) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("number", request.number);
        intent.putExtra("content", request.content);
        intent.putExtra("request_number", request.requestNumber);
        intent.putExtra("message_id", request.messageID);
        intent.putExtra("status", request.status);
        // Relies on DialerApplication.onCreate having set the context that context() returns.
        LocalBroadcastManager.getInstance(DialerApplication.context()).sendBroadcast(intent);
    }
}
