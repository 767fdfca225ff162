package com.elvalio.itelmobiledialer.service

/**
 * Carries the service a subscription is made through.
 */
class SubscriptionOwner(val service: DialerService)
