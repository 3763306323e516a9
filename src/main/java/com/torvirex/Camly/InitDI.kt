/*
 * init binds factories into DI keyed by class with an empty name, and the companion functions look
 * the same classes up again.
 */
package com.torvirex.Camly

import android.app.Application
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.utils.SettingsApp
import ru.zenberen.di.DI

/**
 * Binds into DI the single instances the code injects: SettingsApp and SubscriptionManagerHelper.
 */
class InitDI {

    companion object {
        fun injectSettingsApp(): SettingsApp = DI.inject(SettingsApp::class)

        fun injectSubscriptionManagerHelper(): SubscriptionManagerHelper = DI.inject(SubscriptionManagerHelper::class)
    }

    fun init(application: Application) {
        DI.bindFactory(SettingsApp::class, "", DI.singleCall { SettingsApp(application) })
        // This factory resolves SettingsApp through DI rather than constructing one, so the helper
        // shares the binding registered just before it.
        DI.bindFactory(SubscriptionManagerHelper::class, "", DI.singleCall { SubscriptionManagerHelper(injectSettingsApp()) })
    }
}
