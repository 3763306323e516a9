/*
 * Shows a filter subscription banner in a centred window, pads its content to about 84% of the
 * display width and 80% of its height, and slides it up from below. One close callback is kept in
 * the application's global storage map under a fixed key. It runs when the user leaves by the
 * close button, the back button or a close link, and is removed in onDestroy. A screenshot sets
 * the app setting filterBannerDelay to 0.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.animation.AccelerateDecelerateInterpolator
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.InitDI
import com.torvirex.Camly.R
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.utils.Utils
import com.google.android.material.circularreveal.CircularRevealFrameLayout

class SubscriptionActivityFilter: SubscriptionActivity() {
    companion object {
        fun registerCloseListener(filter: Filter, function: () -> Unit) {
            // A later registration replaces the earlier one because the key is fixed; if no
            // application instance exists, nothing is stored.
            getGlobalStorage()?.put(KEY_CLOSE_LISTENER, function)
        }

        private fun removeCloseListener() {
            getGlobalStorage()?.remove(KEY_CLOSE_LISTENER)
        }

        /**
         * Runs the entry only if it is a no-argument function; the entry stays stored, so it can
         * run again until onDestroy removes it.
         */
        private fun executeCloseListener() {
            (getGlobalStorage()?.get(KEY_CLOSE_LISTENER) as? (()->Unit))?.let{it()}
        }


        private val KEY_CLOSE_LISTENER = "SubscriptionActivity_closeListener"

        private fun getGlobalStorage(): MutableMap<String, Any>? {
            return BaseApplication.getInstance()?.globalStorage
        }
    }

    private fun onSkip() {
        executeCloseListener()
    }

    override fun closeByButton() {
        onSkip()
        super.closeByButton()
    }

    override fun getLayout(): Int {
        return R.layout.activity_subscription_filter
    }

    override fun onBackPressed() {
        onSkip()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val ds = Utils.getDisplaySize(this)
        window.attributes.gravity = Gravity.CENTER

        // For a 1080-pixel-wide display, paddingX = (1080 × 0.16 / 2).toInt() = 86 on each side,
        // leaving about 84% of the width; paddingY does the same with 20% of the height.
        val padding = run {
            val KOEF_PADDING_X = 1 - 0.84
            val KOEF_PADDING_Y = 1 - 0.8

            val paddingX = (ds.width() * KOEF_PADDING_X / 2).toInt()
            val paddingY = (ds.height() * KOEF_PADDING_Y / 2).toInt()
            return@run  Rect(paddingX, paddingY, paddingX, paddingY)
        }
        try {
            findViewById<CircularRevealFrameLayout>(com.torvirex.camlycore.R.id.paddingLayout)
                .setPadding(padding.left, padding.top, padding.right, padding.bottom)
            // Starts one full display height lower, off screen, so the delayed animation moves it
            // up to 0.
            findViewById<CircularRevealFrameLayout>(com.torvirex.camlycore.R.id.paddingLayout)
                .translationY = ds.height().toFloat()
            // slide the banner in from below once the layout is attached
            Handler().postDelayed({
                safe {
                    val DURATION = 250L
                    val a = findViewById<CircularRevealFrameLayout>(com.torvirex.camlycore.R.id.paddingLayout)
                        .animate().translationY(0f)
                    a.duration = DURATION
                    a.interpolator = AccelerateDecelerateInterpolator()
                    a.start()
                }
            }, 10)
        } catch (e: Throwable) {
            // A failure here is only logged, so the activity stays open without the padding or
            // slide.
            e.printStackTrace()
        }

    }

    override fun onCloseLinkClick(type: String) {
        super.onCloseLinkClick(type)
        // Here the callback runs after the base handling, while closeByButton and onBackPressed
        // run it first.
        onSkip()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the callback so a later banner cannot run this one's.
        removeCloseListener()
    }


    override fun onScreenshot(path: String) {
        super.onScreenshot(path)
        InitDI.injectSettingsApp().apply {
            filterBannerDelay = 0
        }
    }
}
