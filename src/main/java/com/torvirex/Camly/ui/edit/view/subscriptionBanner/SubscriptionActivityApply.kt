/*
 * Sizes the apply-variant subscription screen as a centred window, using the same arithmetic as
 * the after-save and edit variants, and returns its own layout resource from getLayout.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.Utils

class SubscriptionActivityApply : SubscriptionActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_subscription_apply
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun resizeScreenForTablet() {
        super.resizeScreenForTablet()

        val size = Utils.getDisplaySize(this)
        var params = window.attributes

        params.gravity = Gravity.CENTER

        val maxSize = Math.max(size.width(), size.height())
        val minSize = Math.min(size.width(), size.height())

        // Portrait takes two thirds of the longer side, and landscape takes a fixed fraction of
        // the shorter side, so a 1200x1920 display in portrait gets a height of 1280.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = (maxSize * 0.6666666666666666).toInt()
        } else {
            params.height = (minSize * 0.8665749656121046).toInt()
        }

        params.width = (maxSize * 1.0 / 3.0).toInt()

        // The attributes are assigned back to the window, so the changed values take effect.
        window.attributes = params

        setFinishOnTouchOutside(true)
    }

}
