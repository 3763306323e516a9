/*
 * Sizes the edit-variant subscription screen as a centred floating window, overwriting gravity,
 * height and width after the base resize has run, and finishes the screen when a touch lands
 * outside it.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import com.torvirex.Camly.utils.Utils

class SubscriptionActivityEdit : SubscriptionActivity() {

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

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = (maxSize * 0.6666666666666666).toInt()
        } else {
            params.height = (minSize * 0.8665749656121046).toInt()
        }

        // In both orientations the width is a third of the longer side, truncated by toInt, so a
        // 1600x2560 display gives 853.
        params.width = (maxSize * 1.0 / 3.0).toInt()

        window.attributes = params

        setFinishOnTouchOutside(true)
    }

}
