package com.elvalio.itelmobiledialer.service

import common.app.core.utils.PhoneFormat

/**
 * Runs after a connectivity change: when the network is back, registers again and republishes
 * the presence.
 */
class NetworkRefreshTask(private val receiver: ConnectivityReceiver) : Runnable {
    override fun run() {
        val service = receiver.service
        val sipProvider = DialerService.getSipProvider(service) ?: return
        if (PhoneFormat.hasInternet(service)) {
            sipProvider.registration(60)
            service.presenceRunnable.run()
        }
    }
}
