/*
 * Preloads subscription web pages in off-screen WebViews so they are cached before they are shown.
 * start() goes through every promo item from the stored subscription config, then one item built
 * from the main subscription fields, and tries eight start modes for each item. Each mode picks a
 * URL, and when both SKU and URL are non-empty a new WebView is configured and given that URL plus
 * query parameters taken from the matching SkuDetails. The shared webClient then marks the
 * finished URL as loaded in SettingsApp and destroys that WebView. WebViews must be built on the
 * main thread, so start() has to be called there.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.android.billingclient.api.SkuDetails
import com.torvirex.Camly.service.managers.PromoItem
import com.torvirex.Camly.utils.SettingsApp

import ru.zenberen.di.DI

class PreloadSubscriptionPage(val context: Context) {

    /**
     * Resolved from DI on first access, which happens inside the start methods, so a failed
     * injection or cast ends up in their catch blocks.
     */
    val settingsApp: SettingsApp? by lazy {
        DI.inject(SettingsApp::class, "") as SettingsApp
    }

    /**
     * One client is shared by every preloading WebView, and each callback acts on the view passed
     * in, so it tears down the right instance.
     */
    val webClient = object : WebViewClient() {
        // Returning false lets the WebView follow redirects and links itself instead of handing
        // them to another app.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            Log.e(
                "PreloadSubscriptionPage",
                "onPageFinished  requestUrl = $url"
            )

            // The key is the prefix plus the URL reported on finish, query string included, so
            // each distinct loaded URL gets its own flag.
            SettingsApp(context).setBoolean("KEY_WEB_URL_LOADED_$url", true)

            // Destroy is posted to the view's queue so it runs after this callback returns rather
            // than while the WebView is still inside it, and the view cannot be reused afterwards.
            view?.let { loadedView -> loadedView.post { loadedView.destroy() } }
        }
    }

    // Appends the query parameter only when both its name and value are non-empty
    private operator fun Uri.Builder.plusAssign(parameter: Pair<String, String?>?) {
        // A null pair is skipped too, so an absent SkuDetails field leaves the key out of the
        // query instead of sending it empty; for example "price" to null appends nothing.
        parameter ?: return
        parameter.first?.takeIf { it.isNotEmpty() } ?: return
        parameter.second?.takeIf { it.isNotEmpty() } ?: return
        this.appendQueryParameter(parameter.first, parameter.second)
    }

    private fun updatePage(
        webView: WebView,
        currentPromoItem: PromoItem?,
        subscriptionSku: String? = null,
        subscriptionURL: String? = null,
        subscriptionDetails: SkuDetails? = null,
        subscriptionDetailsOriginal: SkuDetails? = null
    ) {
        // Callers pass only a non-empty URL, and parameters are appended after any query it
        // already has, in the order written below.
        val requestUrlBuilder = Uri.parse(subscriptionURL).buildUpon()
        if (subscriptionDetails != null) {
            requestUrlBuilder += "price" to subscriptionDetails.price
            requestUrlBuilder += "period" to subscriptionDetails.subscriptionPeriod
            requestUrlBuilder += "trial_period" to subscriptionDetails.freeTrialPeriod
            requestUrlBuilder += "introductory_price" to subscriptionDetails.introductoryPrice
            // When the period string is null or empty, the value from
            // getIntroductoryPricePeriodFromCycles() is sent instead.
            val subscriptionIntroductoryPricePeriod = subscriptionDetails
                .introductoryPricePeriod
                .takeIf { !it.isNullOrEmpty() }
                ?: subscriptionDetails.getIntroductoryPricePeriodFromCycles()
            requestUrlBuilder += "introductory_period" to subscriptionIntroductoryPricePeriod
            requestUrlBuilder += "introductory_cycles" to subscriptionDetails.introductoryPriceCycles
        }
        // The *_original parameters are added whether or not subscriptionDetails was found; with
        // both details null, only id (when the item has one) and platform=android are appended.
        requestUrlBuilder += "introductory_price_original" to subscriptionDetailsOriginal?.introductoryPrice
        val subscriptionIntroductoryPricePeriodOriginal: String? = subscriptionDetailsOriginal
            ?.introductoryPricePeriod
            ?.takeIf { !it.isNullOrEmpty() }
            ?: subscriptionDetailsOriginal?.getIntroductoryPricePeriodFromCycles()
        requestUrlBuilder += "introductory_period_original" to subscriptionIntroductoryPricePeriodOriginal?.takeIf { it.isNotEmpty() }
        requestUrlBuilder += "introductory_cycles_original" to subscriptionDetailsOriginal?.introductoryPriceCycles
        requestUrlBuilder += "price_original" to subscriptionDetailsOriginal?.price
        requestUrlBuilder += "id" to currentPromoItem?.id?.toString()
        requestUrlBuilder += "platform" to "android"
        val requestUrl = requestUrlBuilder.build()

        Log.e(
            "PreloadSubscriptionPage",
            "updatePage  requestUrl = $requestUrl"
        )

        // The load is not awaited, and its completion is seen only through
        // webClient.onPageFinished.
        webView.loadUrl(requestUrl.toString())
    }

    /**
     * Turns on DOM storage and file access, makes sure the app cache directory exists, and uses
     * LOAD_DEFAULT so valid cached responses are used and the network otherwise.
     */
    fun enableWVCache(webView: WebView) {
        val settings = webView.settings

        settings.setDomStorageEnabled(true)
        val context = webView.context
        val direction = context.cacheDir
        if (!direction.exists()) {
            direction.mkdirs()
        }
        settings.setAllowFileAccess(true)
        settings.setCacheMode(WebSettings.LOAD_DEFAULT)
    }

    fun start() {
        try {
            // Errors in each mode are caught inside start(item, mode), so this outer catch covers
            // reading settingsApp and building the main item.
            val subscriptionConfig = settingsApp
                ?.subscriptionConfig

            subscriptionConfig
                ?.promo
                ?.forEach { elementPromoItem ->
                    start(elementPromoItem )
                }

            // The main subscription is wrapped as a PromoItem from the mainSubscription* fields so
            // it takes the same per-mode path as the promos, after them.
            val promoItem = PromoItem(
                sku = subscriptionConfig?.mainSubscriptionSku,
                url = subscriptionConfig?.mainSubscriptionUrl,
                urlOnLaunch = subscriptionConfig?.mainSubscriptionUrlOnLaunch,
                urlAfterSave = subscriptionConfig?.mainSubscriptionUrlAfterSave,
                urlShort = subscriptionConfig?.mainSubscriptionUrlShort,
                urlSelfie = subscriptionConfig?.mainSubscriptionUrlSelfie,
                urlScreenshot = subscriptionConfig?.mainSubscriptionUrlScreenshot,
            )

            start(promoItem)

        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Each of the eight modes may open its own WebView; with only url set, EDIT, SHORT (by
     * fallback), SHOP and PUSH all resolve to it, so four WebViews load the same page while the
     * other four modes return early.
     */
    fun start(currentPromoItem: PromoItem?) {
        start(currentPromoItem, SubscriptionActivity.START_MODE_EDIT)
        start(currentPromoItem, SubscriptionActivity.START_MODE_AFTER_SAVE)
        start(currentPromoItem, SubscriptionActivity.START_MODE_SCREENSHOT)
        start(currentPromoItem, SubscriptionActivity.START_MODE_ON_LAUNCH)
        start(currentPromoItem, SubscriptionActivity.START_MODE_AUTOSELFIE)
        start(currentPromoItem, SubscriptionActivity.START_MODE_SHORT)
        start(currentPromoItem, SubscriptionActivity.START_MODE_SHOP)
        start(currentPromoItem, SubscriptionActivity.START_MODE_PUSH)
    }

    fun start(currentPromoItem: PromoItem?, startMode: String) {
        try {
            val subscriptionSku = currentPromoItem
                ?.sku

            // firstOrNull takes the first entry with that SKU, or null when none matches, in which
            // case updatePage sends no price fields.
            val subscriptionDetails = settingsApp
                ?.subscriptionsDetails
                ?.filter { it.sku == subscriptionSku }
                ?.firstOrNull()


            // Looked up by skuOriginal the same way, and a null result yields no *_original
            // parameters.
            val subscriptionDetailsOriginal = settingsApp
                ?.subscriptionsDetails
                ?.filter { it.sku == currentPromoItem?.skuOriginal }
                ?.firstOrNull()

            // Only SHORT falls back to url; AFTER_SAVE, SCREENSHOT, ON_LAUNCH and AUTOSELFIE have
            // no fallback, so a missing specific URL skips that mode, and unknown modes use url.
            val subscriptionURL = when (startMode) {
                SubscriptionActivity.START_MODE_EDIT -> {
                    currentPromoItem
                        ?.url
                }
                SubscriptionActivity.START_MODE_AFTER_SAVE -> {
                    currentPromoItem
                        ?.urlAfterSave
                }
                SubscriptionActivity.START_MODE_SCREENSHOT -> {
                    currentPromoItem
                        ?.urlScreenshot
                }
                SubscriptionActivity.START_MODE_ON_LAUNCH -> {
                    currentPromoItem
                        ?.urlOnLaunch
                }
                SubscriptionActivity.START_MODE_AUTOSELFIE -> {
                    currentPromoItem
                        ?.urlSelfie
                }
                SubscriptionActivity.START_MODE_SHORT -> {
                    currentPromoItem
                        ?.urlShort
                        ?: currentPromoItem?.url
                }
                SubscriptionActivity.START_MODE_SHOP -> {
                    currentPromoItem
                        ?.url
                }
                SubscriptionActivity.START_MODE_PUSH -> {
                    currentPromoItem
                        ?.url
                }
                else -> {
                    currentPromoItem
                        ?.url
                }
            }

            // Both checks run before any WebView is created, so a skipped mode costs no view.
            if (TextUtils.isEmpty(subscriptionSku)) {

                Log.e(
                    "PreloadSubscriptionPage",
                    "subscriptionSku  return"
                )

                return
            }
            if (TextUtils.isEmpty(subscriptionURL)) {

                Log.e(
                    "PreloadSubscriptionPage",
                    "subscriptionURL  return"
                )

                return
            }

            // A new WebView is needed on every call because webClient destroys each view once its
            // page finishes.
            val webView = WebView(context)

            webView.webViewClient = webClient

            enableWVCache(webView)

            val settings = webView.settings as WebSettings
            settings.javaScriptEnabled = true

            // Initial scale 1 together with overview mode and a wide viewport lays the page out at
            // its full viewport width, zoomed out to fit.
            webView.setInitialScale(1)
            webView.settings.javaScriptEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            webView.isScrollbarFadingEnabled = false

            updatePage(
                webView,
                currentPromoItem,
                subscriptionSku,
                subscriptionURL,
                subscriptionDetails,
                subscriptionDetailsOriginal
            )

        } catch (e: Throwable) {
            // Failures are only printed, so one mode failing does not stop the remaining modes in
            // start(item).
            e.printStackTrace()
        }
    }

}
