/*
 * Shows a subscription offer page in a WebView and turns navigation to marker URLs into purchase
 * or skip actions. bindWebView wires the retry button, configures the WebView and calls
 * updatePage. updatePage picks the current promo item, builds the page URL with price and period
 * query parameters from cached subscription details, and loads it. The WebViewClient checks each
 * overridden and finished URL: a "#tryforfree" ending starts the purchase flow and a "#skip"
 * ending logs, calls onSkip and closes. subscriptionSku and currentPromoItem are shared state
 * written by updatePage and read by the purchase path, which ends in onSubscriptionPurchased.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.PromoItem
import com.torvirex.Camly.service.managers.SubscriptionManager
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PromoSubscriptionConfig
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionPresenter
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.getIntroductoryPricePeriodFromCycles
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils._baseActivity

import com.android.billingclient.api.BillingClient

import ru.zenberen.di.DI

/**
 * The layout must contain webView, loadingProgressBar, retry and retry_button; they are looked up
 * at construction into non-null properties, so a missing id fails when the object is created.
 */
class AutoSelfieGLWeb(private val activitySubscriptionLayout: View,
                            val onCancel: () -> Unit,
                            val onPurchased: () -> Unit,
                            val referenceScreen: String,
                            val onSkip: () -> Unit)
{
    val viewWebView: WebView = activitySubscriptionLayout.findViewById(R.id.webView)
    val loadingProgressBar: ProgressBar = activitySubscriptionLayout.findViewById(R.id.loadingProgressBar)
    val retry: View = activitySubscriptionLayout.findViewById(R.id.retry)
    val retry_button: View = activitySubscriptionLayout.findViewById(R.id.retry_button)


    val context: Context
        get() = activitySubscriptionLayout.context

    private fun close() {
        safe {
            onCancel?.invoke()
        }
    }

    /**
     * Temporarily sets the shared analytics screen name so events logged inside function carry it,
     * then restores the previous name; a null screenName keeps the current one.
     */
    private fun doInCustomScreen(screenName: String? = referenceScreen, function: (GoogleAnalyticsUtils) -> Unit)
    {
        val instance = GoogleAnalyticsUtils.getInstance(context)
        val oldScreen = instance.screen

        if (screenName != null) {
            instance.screen = screenName
        }

        function(instance)

        instance.screen = oldScreen
    }

    /**
     * Shows the progress bar while progress is below 100 and hides it once the page reports 100.
     */
    val webChromeClient = object : WebChromeClient()
    {
        override fun onProgressChanged(view: WebView, progress: Int) {
            if (progress < 100 && loadingProgressBar != null && loadingProgressBar.visibility == View.GONE) {
                loadingProgressBar.visibility = View.VISIBLE
            }
            loadingProgressBar?.progress = progress
            if (progress >= 100) {
                loadingProgressBar?.visibility = View.GONE
            }
        }
    }

    /**
     * setInitialScale(1) together with overview mode and a wide viewport makes the page start
     * zoomed out to fit its width. Any exception is only printed, so bindWebView still goes on to
     * the cache setup and the page load.
     */
    private fun initWebView()
    {
        try {
            val mask = 0 shr 1
            viewWebView.settings.javaScriptEnabled = true
            // webClient is declared further down but is already initialised here, because property
            // initialisers run at construction and initWebView is only reached later through
            // bindWebView.
            viewWebView.webViewClient = webClient
            viewWebView.webChromeClient = webChromeClient
            viewWebView.setInitialScale(1)
            viewWebView.settings.javaScriptEnabled = true
            viewWebView.settings.loadWithOverviewMode = true
            viewWebView.settings.useWideViewPort = true
            viewWebView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            viewWebView.isScrollbarFadingEnabled = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun log(string: String) {

        Log.e("SubscriptionActivity", "" + string)
    }

    /**
     * Created on first use; at that point context._baseActivity must be non-null or the !! throws.
     */
    val subscriptionManager: SubscriptionManager by lazy { SubscriptionManager(context._baseActivity!!) }
    var subscriptionSku: String? = null
    var subscriptionURL: String? = null
    var currentPromoItem: PromoItem? = null


    /**
     * Reports the purchase with the price of subscriptionSku. priceAmountMicros is divided by
     * 1,000,000, so 4990000 micros becomes 4.99. When no details match, the price is 0.0 and the
     * currency is "_".
     */
    private fun onSubscriptionPurchased()
    {
        val details = settingsApp?.subscriptionsDetails?.firstOrNull { it.sku == subscriptionSku }
        val detailsOriginal = (settingsApp)?.subscriptionsDetails?.firstOrNull { it.sku == currentPromoItem?.skuOriginal }

        val purchased = DI.inject(SettingsApp::class).purchasedSubscriptions?.firstOrNull { it.sku == subscriptionSku }

        doInCustomScreen {
            Utils.googleItemSend(context, purchased?.orderId ?: "", purchased?.sku ?: "", purchased?.sku ?: "", "subscription", (details?.priceAmountMicros?.toDouble() ?: 0.0) / 1000000.0, 1, details?.priceCurrencyCode ?: "_", referenceScreen)

            it.logEvent("in_app_trial_purchased", "name" to (purchased?.sku?.toString() ?: ""),
                    "screen_name" to GoogleAnalyticsUtils.getInstance(context).screen,
                    "price" to ((details?.priceAmountMicros?.toDouble() ?: 0.0) / 1000000.0).toString(),
                    "currency" to (details?.priceCurrencyCode ?: "_"))
        }

        // onPurchased runs at once, but the screen is closed only later, when the presenter calls
        // onLoadEnd.
        safe {
            onPurchased?.invoke()
        }

        // Only onLoadEnd does anything, so the offer stays visible until the presenter reports
        // that its load has ended.
        SubscriptionPresenter(context._baseActivity!!).install(object : SubscriptionPresenter.Listener
            {
                override fun onLoadEnd() {
                    close()
                }

                override fun onLoadStart() {
                }

                override fun onLoadSucess() {
                }
            })
    }

    /**
     * Runs on every finished page load, before that page's URL is checked for markers; it does
     * nothing here.
     */
    open fun onPageLoadFinished() {

    }

    val webClient: WebViewClient = object : WebViewClient() {
        // Matches by suffix, so any URL ending in "#tryforfree" or "#skip" counts. It returns true
        // for these two, which makes shouldOverrideUrlLoading cancel the navigation. Null or other
        // URLs return false and load normally.
        fun doActionWithUrl(url: String?): Boolean
        {
            if (url != null) {
                Log.e("OverrideUrlLoading", "shouldOverrideUrlLoading = $url")

                if (url.endsWith("#tryforfree"))
                {
                    startBuy()

                    return true
                } else if (url.endsWith("#skip")) {
                    GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_banner_closed", "type" to "link")
                    onSkip?.invoke()
                    close()

                    return true
                }
            }
            return false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            onPageLoadFinished()
            // Checking the URL here as well means a marker URL that finishes loading without
            // passing through shouldOverrideUrlLoading still triggers its action.
            doActionWithUrl(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return doActionWithUrl(url)
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)

            // The listed error codes return without changing the view. Every other code blanks the
            // page and shows the retry layout.
            when (errorCode) {
                ERROR_UNSAFE_RESOURCE,
                ERROR_TOO_MANY_REQUESTS,
                ERROR_FILE_NOT_FOUND,
                ERROR_FILE,
                ERROR_REDIRECT_LOOP
                     -> {
                    return
                }

                else -> {
                    Log.w("WebLoad", "onReceivedHttpError - " + errorCode + " " + description + " " + failingUrl)

                    showErrorLayout(view)
                }
            }
        }

        // Replaces the failed content with an empty centred HTML page so that only the retry view
        // stays visible; the retry button later reloads through updatePage.
        fun showErrorLayout(view: WebView?) {
            retry.visibility = View.VISIBLE
            view?.loadUrl("about:blank")
            view?.loadDataWithBaseURL(null, "<html><body><div align=\"center\" ></div></body>", "text/html", "UTF-8", null)
            view?.invalidate()
        }
    }

    private fun startBuy()
    {
        // Falls back to the main subscription SKU when updatePage has set no promo SKU.
        val sku: String = subscriptionSku ?: DI.inject(SubscriptionManagerHelper::class).mainSubscriptionSku

        doInCustomScreen {
            it.logEvent("in_app_started", "name" to sku,
                    "screen_name" to GoogleAnalyticsUtils.getInstance(context).screen)
        }


        subscriptionManager.purchaseSubscription(sku) { responseCode, purchases ->


            log("purchaseSubscription responseCode=$responseCode  purchases=$purchases  purchases.size=" + purchases?.size)
            // restorePurchase queries purchases asynchronously and calls onSubscriptionPurchased
            // itself when it finds a subscription. The check below runs separately on this
            // callback's own purchases.
            if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                restorePurchase()
            }

            // Either the purchases returned here or the helper's stored state counts as success;
            // anything else, including cancellation, shows the error toast.
            if (DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased(purchases) || DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased()) {

                onSubscriptionPurchased()
            } else {
                Toast.makeText(context, R.string.shop_buy_error_dialog_purchase_error, Toast.LENGTH_SHORT).show()
            }
        }
    }


    /**
     * responseCode is ignored; when no subscription is found nothing is shown.
     */
    private fun restorePurchase() {
        subscriptionManager.updatePurchases { responseCode, purchases ->
            if (DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased(purchases) || DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased()) {

                onSubscriptionPurchased()
            }
        }
    }

    // Appends the query parameter only when both key and value are non-empty.
    private operator fun Uri.Builder?.plusAssign(index: Pair<String, String?>?)
    {
        // Lets updatePage write `this += key to value` with nullable values and no branching:
        // "price" to null, or to "", adds nothing.
        if (this == null) return
        if (index == null) return

        val key = index.first
        if (key == null || key.isEmpty()) return
        val value = index.second
        if (value == null || value.isEmpty()) return

        appendQueryParameter(key, value)
    }

    /**
     * Lazily injected and nullable. If it is null and the promo item has no URL, updatePage
     * returns without loading anything.
     */
    val settingsApp: SettingsApp? by lazy { DI.inject(SettingsApp::class) }

    /**
     * Call once after construction. Retry hides the retry layout and rebuilds and reloads the URL
     * from the current promo data.
     */
    fun bindWebView() {

        retry_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                retry.setVisibility(View.GONE)
                updatePage()
            }
        })
        initWebView()
        enableWVCache()
        updatePage()
    }

    /**
     * DOM storage lets page scripts keep local data. LOAD_DEFAULT uses cached responses while they
     * are valid and goes to the network otherwise.
     */
    fun enableWVCache() {
        try {
            viewWebView.settings.domStorageEnabled = true
            val cacheDirectory = viewWebView.context.cacheDir
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs()
            }
            viewWebView.settings.allowFileAccess = true
            viewWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    fun updatePage()
    {
        // The launch call comes first; currentItem is then read from a new PromoSubscriptionConfig
        // instance.
        PromoSubscriptionConfig(context).onSubscriptionBannerLaunch()
        currentPromoItem = PromoSubscriptionConfig(context).currentItem
        subscriptionSku = currentPromoItem?.sku

        subscriptionURL = currentPromoItem?.urlSelfie

        if (subscriptionURL == null)
        {
            // Falls back to the main selfie URL. With no URL at all the method returns here,
            // leaving subscriptionSku set but loading no page.
            subscriptionURL = settingsApp?.subscriptionConfig?.mainSubscriptionUrlSelfie ?: return
        }

        val details = settingsApp?.subscriptionsDetails?.firstOrNull { it.sku == subscriptionSku }
        val detailsOriginal = (settingsApp)?.subscriptionsDetails?.firstOrNull { it.sku == currentPromoItem?.skuOriginal }

        // Every parameter goes through plusAssign, so empty values drop out. For example, price
        // "4.99", period "P1M" and an empty trial period give
        // "price=4.99&period=P1M&…&platform=android" with no trial_period.
        val requestUri = Uri.parse(subscriptionURL).buildUpon().apply {
            if (details != null) {
                this += "price" to details.price
                this += "period" to details.subscriptionPeriod
                this += "trial_period" to details.freeTrialPeriod
                this += "introductory_price" to details.introductoryPrice
                // Prefers a non-empty explicit introductory period and otherwise derives one from
                // the cycle count.
                this += "introductory_period" to (details.introductoryPricePeriod?.takeIf { it.isNotEmpty() }
                        ?: details.getIntroductoryPricePeriodFromCycles())
                this += "introductory_cycles" to details.introductoryPriceCycles
            }
            // The parameters for the original SKU are added whether or not details for the promo
            // SKU exist; each one is skipped when its value is null.
            this += "introductory_price_original" to detailsOriginal?.introductoryPrice
            this += "introductory_period_original" to (detailsOriginal?.introductoryPricePeriod?.takeIf { it.isNotEmpty() }
                    ?: detailsOriginal?.getIntroductoryPricePeriodFromCycles())
            this += "introductory_cycles_original" to detailsOriginal?.introductoryPriceCycles
            this += "price_original" to detailsOriginal?.price
            // The promo id is sent when there is one, and platform is always sent.
            this += "id" to currentPromoItem?.id?.toString()
            this += "platform" to "android"
        }.build()


        PromoSubscriptionConfig.log("updatePage  requestUrl = $requestUri")

        viewWebView.loadUrl(requestUri.toString())
    }
}
