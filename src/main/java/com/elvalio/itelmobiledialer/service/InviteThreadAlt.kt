package com.elvalio.itelmobiledialer.service

import com.elvalio.itelmobiledialer.signalling.sipUtil.ByteArray

class InviteThreadAlt(
    private val service: DialerService,
    private val number: String,
    private val data: String,
    private val video: Boolean
) : Thread() {

    /**
     * Posting queues showOutgoingCallNotification on the handler's thread, so it is not ordered
     * against this invite.
     */
    override fun run() {
        DialerService.getHandler(service).post { service.showOutgoingCallNotification() }

        if (DialerService.getSipProvider(service) != null) {
            DialerService.getSipProvider(service)!!.invite(number, ByteArray(data), video, 0, false)
        }
    }
}
