/*
 * Tests call setup through DialerService against the SIP provider's recorded requests. A call
 * sends one invite whose sixth argument is the call id, which finds its CallParameters in
 * CallManager. Each switch to video or back sends one switch request and moves mediaInfo.callType
 * between 1 and 0. callAlt with the video flag set invites with 0 as its fourth argument and keeps
 * the call registered with callType 1.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.DialerTestBase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.call.CallManager;
import com.elvalio.itelmobiledialer.signalling.call.CallParameters;

import org.junit.Test;

public class CallTest extends DialerTestBase {
    @Test
    public void callThenSwitchToVideoAndBackToAudio() {
        DialerService service = startService();
        service.call("5550100", "sdp", false);
        waitFor(() -> requests(service, "invite").size() == 1);
        String callId = (String) requests(service, "invite").get(0).args.get(5);
        CallParameters call = CallManager.instance.getCall(callId);
        assertEquals(0, call.mediaInfo.callType);

        service.switchToVideo(callId, "video-offer");
        waitFor(() -> requests(service, "sendInviteMessageToSwitchAudioVideo").size() == 1);
        assertEquals(1, call.mediaInfo.callType);
        service.switchToAudio(callId, "audio-offer");
        waitFor(() -> requests(service, "sendInviteMessageToSwitchAudioVideo").size() == 2);
        assertEquals(0, call.mediaInfo.callType);
        // The second switch request carries the offer given to switchToAudio as its second
        // argument.
        assertEquals("audio-offer", requests(service, "sendInviteMessageToSwitchAudioVideo").get(1).args.get(1).toString());
    }

    @Test
    public void callAltInvitesWithZeroFlagAndKeepsTheCallLive() {
        DialerService service = startService();
        service.callAlt("5550100", "sdp", true);
        waitFor(() -> requests(service, "invite").size() == 1);
        SIPProvider.Request invite = requests(service, "invite").get(0);
        assertEquals(0, invite.args.get(3));
        CallParameters call = CallManager.instance.getCall((String) invite.args.get(5));
        assertNotNull(call);
        assertEquals(1, call.mediaInfo.callType);
    }
}
