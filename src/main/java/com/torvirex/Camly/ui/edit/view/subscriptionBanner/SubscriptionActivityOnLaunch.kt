package com.torvirex.Camly.ui.edit.view.subscriptionBanner

/**
 * The banner that SubscriptionActivity.show opens for START_MODE_ON_LAUNCH. It is the base screen:
 * onCreate reads the promo's urlOnLaunch for this mode, and the purchase goes through the same billing.
 */
class SubscriptionActivityOnLaunch : SubscriptionActivity()
