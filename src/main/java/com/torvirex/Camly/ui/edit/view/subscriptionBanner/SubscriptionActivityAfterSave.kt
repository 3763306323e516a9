/*
 * Lays out the after-save subscription screen as a centred floating window. After the base resize
 * runs, it overwrites the window's gravity, height and width using the display size, and a tap
 * outside the window closes the screen.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import com.torvirex.Camly.utils.Utils

class SubscriptionActivityAfterSave : SubscriptionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun resizeScreenForTablet() {
        super.resizeScreenForTablet()

        val size = Utils.getDisplaySize(this)
        var params = window.attributes

        params.gravity = Gravity.CENTER

        // Using the longer and shorter sides keeps the sizes independent of how the display
        // reports width and height. For example, 1600x2560 gives a width of 853 and a portrait
        // height of 1706.
        val maxSize = Math.max(size.width(), size.height())
        val minSize = Math.min(size.width(), size.height())

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.height = (maxSize * 0.6666666666666666).toInt()
        } else {
            params.height = (minSize * 0.8665749656121046).toInt()
        }

        params.width = (maxSize * 1.0 / 3.0).toInt()

        window.attributes = params

        setFinishOnTouchOutside(true)
    }

}
