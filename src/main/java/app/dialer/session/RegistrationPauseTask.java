/*
 * Runnable that pauses SIP registration when the call state is INITIATING or READY and a provider
 * exists. It pauses registration, calls registration with 0, then either unpublishes presence or
 * republishes it. After that it tells the listeners the account is unregistered, clears the
 * balance, waits half a second and resets the static flags.
 */
package app.dialer.session;

import android.util.Log;

import common.app.core.prefs.AccountInfo;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.data.CallState;
import com.elvalio.itelmobiledialer.signalling.data.DisplayStatus;

public class RegistrationPauseTask implements Runnable {
    public final DialerService service;
    public RegistrationPauseTask(DialerService service) {
        this.service = service;
    }
    @Override
    public void run() {
        if (DialerService.getSipProvider(service) != null && (SIPProvider.callState == CallState.INITIATING || SIPProvider.callState == CallState.READY)) {
            Log.i("DialerService", "Pausing registration...");
            DialerService.getSipProvider(service).pauseRegistration();
            DialerService.getSipProvider(service).registration(0);
            // On a first pause with IM enabled, presence is published with the current status when
            // online and as offline otherwise; with IM off, nothing is published.
            if (DialerService.unpublishOnPause) {
                DialerService.getSipProvider(service).unPublish();
            } else if (SIPProvider.getStunInfo().IM) {
                if (service.isPresenceOnline()) {
                    DialerService.getSipProvider(service).publish(AccountInfo.getPresenceStatus(), AccountInfo.getPresenceNote());
                }
                else {
                    DialerService.getSipProvider(service).publish("offline", AccountInfo.getPresenceNote());
                }
            }

            service.registrationListener.updateRegistrationImage(false);
            service.registrationListener.updateDisplayStatus(DisplayStatus.Unregistered);
            service.balanceListener.updateBalance("", SIPProvider.BalanceSource.OTHERS);
            try
            {
                // Blocks this thread for 500 ms before the flags are reset; an interrupt is
                // printed and does not stop the reset.
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            SIPProvider.registrationFlag = false;
            // publishFlag is cleared only when presence was unpublished during this run.
            if (DialerService.unpublishOnPause)
                SIPProvider.publishFlag = false;
            // later pauses unpublish the presence instead of publishing it
            if (!DialerService.unpublishOnPause)
                DialerService.unpublishOnPause = true;
        }
    }
}
