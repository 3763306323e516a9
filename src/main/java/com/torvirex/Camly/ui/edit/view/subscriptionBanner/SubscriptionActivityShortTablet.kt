/*
 * Subscription screen variant for tablets that shows its own layout as a centered square window
 * sized from the display and closes when touched outside.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.os.Bundle
import android.view.Gravity
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.Utils
import kotlin.math.max
import kotlin.math.min

class SubscriptionActivityShortTablet : SubscriptionActivity() {


    override fun getLayout(): Int {
        return R.layout.activity_subscription_short_tablet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun resizeScreenForTablet() {
        setFinishOnTouchOutside(true)

        val size = Utils.getDisplaySize(this)
        val params = window.attributes

        params.gravity = Gravity.CENTER

        min(size.width(), size.height())
        // The side is a third of the longer display dimension; for example, a 1600x2560 display
        // gives 2560 / 3 = 853 pixels for both width and height.
        params.height = max(size.width(), size.height()) / 3
        params.width = params.height

        window.attributes = params
    }

}
