/*
 * Runnable that switches an existing call to audio. It looks the call up by id in a call manager
 * built from the service's SIP provider, sets its media type and sends the switch invite with the
 * given payload. An unknown call id changes nothing and sends nothing.
 */
package app.dialer.session;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.call.CallManager;
import com.elvalio.itelmobiledialer.signalling.call.CallParameters;
import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray;

public class SwitchToAudioTask implements Runnable
{
    public final String callId;
    public final String payload;
    public final DialerService service;
    public SwitchToAudioTask(DialerService service,String callId,String payload){
        this.service=service;
        this.callId=callId;
        this.payload=payload;
    }
    @Override
    public void run() {
        CallManager callManager = CallManager.initializeCallManager(DialerService.getSipProvider(service));
        CallParameters callParams = callManager.getCall(callId);
        // The type is set before the invite goes out, so the stored call already reads audio when
        // the invite is sent.
        if (callParams != null) {
            // 0 marks an audio call
            callParams.mediaInfo.callType = 0;
            DialerService.getSipProvider(service).sendInviteMessageToSwitchAudioVideo(callId, new ByteArray(payload));
        }
    }
}
