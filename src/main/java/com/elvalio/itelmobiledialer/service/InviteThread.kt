/*
 * Sends an outgoing call invite on its own thread, first posting the outgoing-call notification to
 * the service's handler, then inviting through the service's SIP provider.
 */
package com.elvalio.itelmobiledialer.service

import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray

class InviteThread(
    private val service: DialerService,
    private val number: String,
    private val data: String,
    private val video: Boolean
) : Thread() {

    override fun run() {
        DialerService.getHandler(service).post { service.showOutgoingCallNotification() }

        // Without a SIP provider, the notification is still posted but no invite is sent.
        if (DialerService.getSipProvider(service) != null) {
            DialerService.getSipProvider(service)!!.invite(number, ByteArray(data), video, 1, false)
        }
    }
}
