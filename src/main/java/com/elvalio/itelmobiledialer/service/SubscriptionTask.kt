/*
 * Subscribes to a phone number through the service's SIP provider, formatted and with 0 as the
 * second argument. Nothing happens when the provider is missing or the number is invalid.
 */
package com.elvalio.itelmobiledialer.service

import common.app.core.utils.PhoneFormat

class SubscriptionTask(
    private val owner: SubscriptionOwner,
    private val phone: String?
) : Runnable {
    override fun run() {
        if (DialerService.getSipProvider(owner.service) != null) {
            if (!PhoneFormat.isValidNumber(phone)) {
                return
            }
            DialerService.getSipProvider(owner.service).subscription(
                PhoneFormat.formatNumber(phone),
                0
            )
        }
    }
}
