/*
 * Reads the active call from CallManager.instance. With the dismiss extra, the screen ends that
 * call through the manager's SIP provider, clears the ongoing-call notifications and finishes
 * before showing anything.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.notification.builders.OngoingCallNotification;

import com.elvalio.itelmobiledialer.signalling.call.CallManager;
import com.elvalio.itelmobiledialer.signalling.call.CallParameters;
import com.elvalio.material.R;

/**
 * The call screen: shows the running call's number. Opened with "app.intent.running_call" =
 * "dismiss" (the notification's End call), it ends the call and closes.
 */
public class CallFrameGUIActivityAppRTC extends Activity {
    public TextView numberView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_frame);
        numberView = findViewById(R.id.call_number);
        CallManager callManager = CallManager.instance;
        // The manager and its active call may each be null; call is null in either case.
        CallParameters call = callManager == null ? null : callManager.getActiveCall();
        // Calling equals on the literal handles a missing extra without a null check.
        if ("dismiss".equals(getIntent().getStringExtra("app.intent.running_call"))) {
            // With no active call, only the notifications are cleared.
            if (call != null) {
                callManager.sipProvider.endCall(call.callId);
            }
            OngoingCallNotification.dismissAll();
            finish();
            return;
        }
        // Shows an empty number when no call is active.
        numberView.setText(call != null ? call.number : "");
    }
}
