/*
 * Subscription screen variant with its own layout that closes itself when a page URL starts
 * loading and SettingsApp has no flag marking that URL as loaded.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.os.Bundle
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.SettingsApp

class SubscriptionActivityScreenshot : SubscriptionActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_subscription_screenshot
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onStartLoadPageUrl(url: String) {
        super.onStartLoadPageUrl(url)

        // The key embeds the full URL, so each distinct URL needs its own stored true value; a
        // missing key defaults to false and closes the screen.
        val loaded = SettingsApp(this).getBoolean("KEY_WEB_URL_LOADED_${url}", false)
        if(!loaded) {
            finish()
        }
    }

}
