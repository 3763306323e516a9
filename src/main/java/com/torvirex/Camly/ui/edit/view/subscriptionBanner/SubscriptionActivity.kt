/*
 * Shows a subscription offer page in a WebView and runs the purchase flow from it. onCreate reads
 * the start mode from the intent, takes the current promo item from PromoSubscriptionConfig and
 * picks the page URL for that mode. If the SKU or URL is empty, it closes quietly; otherwise it
 * wires the buttons and the WebView and calls updatePage, which adds price details as query
 * parameters and loads the page. The WebViewClient catches the page's BUY_LINK and CLOSE_LINK
 * navigations to start a purchase or close. A completed purchase is reported to analytics, then
 * SubscriptionPresenter install runs and the activity closes when it ends; the companion show
 * picks the subclass to launch for each mode.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.AndroidRuntimeException
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.billingclient.api.BillingClient.BillingResponse
import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.PromoItem
import com.torvirex.Camly.service.managers.SubscriptionManager
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils

import kotlin.math.max
import kotlin.math.min

import ru.zenberen.di.DI

open class SubscriptionActivity : BaseActivity() {
    /**
     * Lazily injected settings, read by onSubscriptionPurchased and updatePage to find SKU details
     * and purchases by SKU.
     */
    val settingsApp by lazy { DI.inject(SettingsApp::class) }
    /**
     * Both are set in onCreate from the current promo item; if either is empty, the activity
     * finishes before any layout is set.
     */
    var subscriptionURL: String? = null
    var subscriptionSku: String? = null
    /**
     * Compared for exact string equality with URLs the page navigates to, so a variant with a
     * query or trailing slash is not caught.
     */
    val BUY_LINK = "http://banner.example/buysubpro"
    val CLOSE_LINK = "http://banner.example/closebanner"
    /**
     * Set from EXTRA_MODE in onCreate, with START_MODE_EDIT when the extra is absent.
     */
    var startMode: String? = null
    /**
     * Set at the end of onCreate from EXTRA_REFERRER_SCREEN, or from the analytics screen current
     * at that point.
     */
    var referrerScreen: String? = null
    var currentPromoItem: PromoItem? = null

    /**
     * Points the analytics screen at screenName for the duration of function, then puts the
     * previous screen back. A null screenName leaves the current screen in place, so events carry
     * whichever screen was already set.
     */
    private fun doInCustomScreen(screenName: String? = referrerScreen, function: (GoogleAnalyticsUtils) -> Unit) {
        val ga = GoogleAnalyticsUtils.getInstance(this)
        val previousScreen = ga.screen
        if (screenName != null) {
            ga.screen = screenName
        }
        function(ga)
        ga.screen = previousScreen
    }

    /**
     * Called with the final request URL just before the WebView loads it.
     */
    open fun onStartLoadPageUrl(url: String) {

    }

    /**
     * Layout passed to setContentView; an overriding layout must still contain every id looked up
     * below.
     */
    open fun getLayout(): Int {
        return R.layout.activity_subscription
    }

    /**
     * Called right before finish when the close button is tapped, when the SKU or URL is empty,
     * and after install ends.
     */
    open fun onCloseQuaiet() {

    }

    /**
     * Called after each page finishes loading, including reloads from swipe or retry.
     */
    open fun onPageLoadFinished() {

    }

    /**
     * Called right before finish when the page navigates to CLOSE_LINK.
     */
    protected open fun onCloseLinkClick() {
    }

    // Views of the layout given by getLayout(), found once it is set.
    private val webView: WebView get() = findViewById(R.id.webView)
    /**
     * Each getter calls findViewById again on every access instead of caching the view.
     */
    private val loadingProgressBar: ProgressBar get() = findViewById(R.id.loadingProgressBar)
    private val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipeRefreshLayout)
    private val buyButton: View get() = findViewById(R.id.buyButton)
    private val installButton: View get() = findViewById(R.id.installButton)
    private val retry_button: View get() = findViewById(R.id.retry_button)
    private val retry: View get() = findViewById(R.id.retry)

    /**
     * Created on first use by startBuy or restorePurchase.
     */
    val subscriptionManager by lazy {
        SubscriptionManager(this)
    }

    /**
     * Shows the bar while progress is below 100 and hides it at 100. Example: 40 makes a hidden
     * bar visible at 40; 100 sets 100, then hides it.
     */
    val webChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            if (progress < 100 && loadingProgressBar.visibility == ProgressBar.GONE) {
                loadingProgressBar.visibility = ProgressBar.VISIBLE
            }
            loadingProgressBar.progress = progress
            if (progress >= 100) {
                loadingProgressBar.visibility = ProgressBar.GONE
            }
        }
    }

    val webClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {

            // Stops the swipe spinner that a pull-to-refresh started through updatePage.
            swipeRefreshLayout.isRefreshing = false
            super.onPageFinished(view, url)
            onPageLoadFinished()
        }

        // Returning true keeps the WebView from loading the URL, so the two special links act as
        // commands; any other URL loads normally.
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            log("shouldOverrideUrlLoading = $url")
            when (url) {
                BUY_LINK -> {
                    startBuy()
                    return true
                }
                CLOSE_LINK -> {
                    onCloseLinkClick()
                    finish()
                    return true
                }
                else -> return false
            }

        }

        // The listed error codes are ignored and the page stays as it is. Any other code, such as
        // a failed host lookup when offline, is logged and replaced by the retry layout.
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            when (errorCode) {
                ERROR_UNSAFE_RESOURCE, ERROR_TOO_MANY_REQUESTS, ERROR_FILE_NOT_FOUND, ERROR_FILE, ERROR_REDIRECT_LOOP ->
                    return
            }
            Log.w("WebLoad", "onReceivedHttpError - $errorCode $description $failingUrl")
            showErrorLayout(view)
        }
    }

    /**
     * Turns on DOM storage and file access and uses the default cache mode, creating the cache
     * directory if it is missing. Errors are printed so that the WebView setup in onCreate still
     * goes on.
     */
    private fun enableWVCache() {
        try {
            webView.settings.domStorageEnabled = true
            val cacheDirectory = cacheDir
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs()
            }
            webView.settings.allowFileAccess = true
            webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun log(text: String?) {
        // Concatenating with an empty string turns a null text into "null" rather than failing.
        Log.e("SubscriptionActivity", "" + text)
    }

    /**
     * Finds the SKU details and the stored purchase for subscriptionSku, then reports the sale
     * under the referrer screen. Price is micros divided by 1,000,000, e.g. 4990000 becomes 4.99;
     * missing details give 0.0 and currency "_". The "screen_name" value is read inside
     * doInCustomScreen, so it is the referrer screen when that is set.
     */
    private fun onSubscriptionPurchased() {
        val skuDetails = settingsApp?.subscriptionsDetails?.firstOrNull { it.sku == subscriptionSku }
        val skuDetailsOriginal = settingsApp?.subscriptionsDetails?.firstOrNull { it.sku == currentPromoItem?.skuOriginal }
        val purchased = DI.inject(SettingsApp::class).purchasedSubscriptions?.firstOrNull { it.sku == subscriptionSku }
        doInCustomScreen {
            Utils.googleItemSend(this, purchased?.orderId
                    ?: "", purchased?.sku
                    ?: "", purchased?.sku ?: "", "subscription",
                    (skuDetails?.priceAmountMicros?.toDouble() ?: 0.0) / 1000000.0, 1,
                    skuDetails?.priceCurrencyCode ?: "_", this@SubscriptionActivity.referrerScreen)
            it.logEvent("in_app_trial_purchased",
                    "name" to (purchased?.sku?.toString() ?: ""),
                    "screen_name" to GoogleAnalyticsUtils.getInstance(this).screen,
                    "price" to ((skuDetails?.priceAmountMicros?.toDouble() ?: 0.0) / 1000000.0).toString(),
                    "currency" to (skuDetails?.priceCurrencyCode ?: "_")
            )
        }

        // Only onLoadEnd acts: it closes quietly once install has finished.
        SubscriptionPresenter(this).install(object : SubscriptionPresenter.Listener {
            override fun onLoadSucess() {}

            override fun onLoadStart() {}

            override fun onLoadEnd() {
                onCloseQuaiet()
                finish()
            }
        })
    }

    /**
     * Appends a query parameter only when the builder, the pair, the key and the value are all
     * non-null and non-empty, so updatePage can pass missing details without checks. Example:
     * "price" to null adds nothing.
     */
    private operator fun Uri.Builder?.plusAssign(p: Pair<String?, String?>?) {
        if (this == null) return
        if (p == null) return
        val first = p.first
        if (first.isNullOrEmpty()) return
        val second = p.second
        if (second.isNullOrEmpty()) return
        appendQueryParameter(first, second)
    }

    private fun restorePurchase() {
        // Queries purchases again and runs the completion flow if the helper finds a subscription
        // in the returned list or in its own state.
        subscriptionManager.updatePurchases { _, purchases ->
            when {
                DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased(purchases) || DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased() ->
                    onSubscriptionPurchased()
            }
        }
    }

    /**
     * Uses the promo SKU, or the helper's main subscription SKU when it is null, both for the
     * "in_app_started" event and for the purchase.
     */
    private fun startBuy() {
        val sku = subscriptionSku ?: DI.inject(SubscriptionManagerHelper::class).mainSubscriptionSku
        doInCustomScreen {
            it.logEvent("in_app_started", "name" to sku, "screen_name" to GoogleAnalyticsUtils.getInstance(this@SubscriptionActivity).screen)
        }
        subscriptionManager.purchaseSubscription(subscriptionSku
                ?: DI.inject(SubscriptionManagerHelper::class).mainSubscriptionSku) { responseCode, purchases ->
            log("purchaseSubscription responseCode=$responseCode  purchases=$purchases  purchases.size=${purchases?.size}")
            when (responseCode) {
                // An already owned item goes through restorePurchase, which fetches purchases
                // again before completing.
                BillingResponse.ITEM_ALREADY_OWNED -> {
                    restorePurchase()
                }
            }
            // Checked for every response code, including errors, since the helper may already hold
            // a purchased subscription.
            if (DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased(purchases) || DI.inject(SubscriptionManagerHelper::class).isSubscriptionPurchased()) {
                onSubscriptionPurchased()
            }
        }
    }

    /**
     * Makes the status bar transparent on API 21 and up, moves the close button down by the top
     * inset, and pads the bottom of the root content view by the bottom inset.
     */
    protected override fun resetCutOutPaddings(paddingTop: Int, paddingBottom: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.TRANSPARENT
        }
        Utils.increaseTopMargin(R.id.closeButton, paddingTop, this)
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.setPadding(0, 0, 0, paddingBottom)
    }

    private fun updateWindowSize() {
        // Tablets follow the user's rotation and get a resized window; other devices are fixed to
        // portrait. Each orientation request runs inside safe.
        if (resources.getBoolean(R.bool.isTablet)) {
            safe {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
            }
            resizeScreenForTablet()
        } else safe {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * Sizes the window from the display's long and short sides. Example: a 1600x2560 display in
     * portrait with 100dp = 200px gives height 2360 and width 1200; in landscape it gives height
     * 1400 and width 1280.
     */
    open fun resizeScreenForTablet() {
        val context = this
        val rectScreen = Utils.getDisplaySize(context)
        val lp = window.attributes
        lp.gravity = Gravity.CENTER
        val pxH = max(rectScreen.width(), rectScreen.height())
        val pxW = min(rectScreen.width(), rectScreen.height())
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            lp.height = pxH - Utils.dpToPx(100f, context).toInt()
            lp.width = (pxW * 0.75).toInt()
        } else {
            lp.height = pxW - Utils.dpToPx(100f, context).toInt()
            lp.width = (pxH * 0.5).toInt()
        }
        window.attributes = lp
    }

    /**
     * Recomputes the window size so the tablet window matches the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        updateWindowSize()
        super.onConfigurationChanged(newConfig)
        updateWindowSize()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startMode = intent?.extras?.getString(EXTRA_MODE, START_MODE_EDIT) ?: START_MODE_EDIT
        Log.e("SubscriptionActivity", "startMode=$startMode")
        // Launch is recorded on one config instance before a fresh one is asked for the current
        // item.
        PromoSubscriptionConfig(this).onSubscriptionBannerLaunch()
        currentPromoItem = PromoSubscriptionConfig(this).currentItem
        subscriptionSku = currentPromoItem?.sku
        // Each mode has its own URL field. Autoselfie shares the selfie URL; shop, push and
        // unknown modes use the default URL.
        subscriptionURL = if (startMode == START_MODE_EDIT) {
            currentPromoItem?.url
        } else if (startMode == START_MODE_AFTER_SAVE) {
            currentPromoItem?.urlAfterSave
        } else if (startMode == START_MODE_SCREENSHOT) {
            currentPromoItem?.urlScreenshot
        } else if (startMode == START_MODE_SELFIE) {
            currentPromoItem?.urlSelfie
        } else if (startMode == START_MODE_ON_LAUNCH) {
            currentPromoItem?.urlOnLaunch
        } else if (startMode == START_MODE_AUTOSELFIE) {
            currentPromoItem?.urlSelfie
        } else if (startMode == START_MODE_SHORT) {
            // Short mode takes the first non-empty URL of apply, short, then the default URL.
            currentPromoItem?.urlApply?.nullIfEmpty() ?:
                    currentPromoItem?.urlShort?.nullIfEmpty() ?:
                    currentPromoItem?.url
        } else if (startMode == START_MODE_SHOP) {
            currentPromoItem?.url
        } else if (startMode == START_MODE_PUSH) {
            currentPromoItem?.url
        } else {
            currentPromoItem?.url
        }

        // Leaves before setContentView, so no view getter runs for an empty SKU or URL.
        if (TextUtils.isEmpty(subscriptionSku)) {
            onCloseQuaiet()
            finish()
            return
        }
        if (TextUtils.isEmpty(subscriptionURL)) {
            onCloseQuaiet()
            finish()
            return
        }

        // The view getters above depend on this layout, so it has to be set before any of them
        // runs.
        setContentView(getLayout())
        findViewById<View>(R.id.closeButton)?.setOnClickListener {
            onCloseQuaiet()
            finish()
        }
        buyButton.setOnClickListener {
            Utils.disableTemporary(it)
            startBuy()
        }
        installButton.setOnClickListener {
            Utils.disableTemporary(it)
            // Runs the completion flow directly, without checking for a purchase first.
            onSubscriptionPurchased()
        }
        // Both refresh paths rebuild the URL, so the price parameters follow the latest stored SKU
        // details.
        swipeRefreshLayout.setOnRefreshListener {
            updatePage()
        }
        retry_button.setOnClickListener {
            retry.visibility = View.GONE
            updatePage()
        }

        enableWVCache()
        try {
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = webClient
            webView.webChromeClient = webChromeClient
            // Initial scale 1 with overview mode and a wide viewport makes the page fit the screen
            // width.
            webView.setInitialScale(1)
            webView.settings.javaScriptEnabled = true
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
            webView.isScrollbarFadingEnabled = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The page starts loading before referrerScreen is set, so referrerScreen is still null
        // until the end of onCreate.
        updatePage()

        updateWindowSize()

        referrerScreen = intent?.extras?.getString(EXTRA_REFERRER_SCREEN)
                ?: GoogleAnalyticsUtils.getInstance().screen
        // Tracked after the referrer is read, so the referrer is the screen shown before this one.
        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.SubscriptionBanner")
    }

    /**
     * Shows the retry overlay and replaces the page with an empty HTML body so that the WebView's
     * own error page is not shown.
     */
    open fun showErrorLayout(view: WebView?) {
        retry.visibility = View.VISIBLE
        view?.loadUrl("about:blank")
        view?.loadDataWithBaseURL(null, "<html><body><div align=\"center\" ></div></body>", "text/html", "UTF-8", null)
        view?.invalidate()
    }

    /**
     * Adds SKU details to the offer URL. Example: price "$4.99" and promo id 7 add price=$4.99
     * (encoded), id=7 and platform=android. An empty introductory period falls back to one derived
     * from the cycles.
     */
    open fun updatePage() {
        val skuDetails = settingsApp?.subscriptionsDetails?.firstOrNull { it.sku == subscriptionSku }
        val skuDetailsOriginal = settingsApp?.subscriptionsDetails?.firstOrNull { it.sku == currentPromoItem?.skuOriginal }
        val u = Uri.parse(subscriptionURL).buildUpon()
        if (skuDetails != null) {
            u += "price" to skuDetails.price
            u += "period" to skuDetails.subscriptionPeriod
            u += "trial_period" to skuDetails.freeTrialPeriod
            u += "introductory_price" to skuDetails.introductoryPrice
            u += "introductory_period" to (skuDetails.introductoryPricePeriod.takeIf { !it.isNullOrEmpty() }
                    ?: skuDetails.getIntroductoryPricePeriodFromCycles())
            u += "introductory_cycles" to skuDetails.introductoryPriceCycles
        }

        // The original-SKU parameters are added whether or not the promo SKU has details, and are
        // skipped only when their own value is missing.
        u += "introductory_price_original" to skuDetailsOriginal?.introductoryPrice
        u += "introductory_period_original" to (skuDetailsOriginal?.introductoryPricePeriod.takeIf { !it.isNullOrEmpty() }
                ?: skuDetailsOriginal?.getIntroductoryPricePeriodFromCycles())
        u += "introductory_cycles_original" to skuDetailsOriginal?.introductoryPriceCycles

        u += "price_original" to skuDetailsOriginal?.price
        u += "id" to currentPromoItem?.id?.toString()
        u += "platform" to "android"
        u.build()
        PromoSubscriptionConfig.log("updatePage  requestUrl = ${u.toString()}")
        onStartLoadPageUrl(u.toString())
        webView.loadUrl(u.toString())
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Intent keys and mode values shared by callers and onCreate.
     */
    companion object {
        val EXTRA_REFERRER_SCREEN = "EXTRA_REFERRER_SCREEN"
        val EXTRA_MODE = "EXTRA_MODE"
        val START_MODE_EDIT = "START_MODE_EDIT"
        val START_MODE_SELFIE = "START_MODE_SELFIE"
        val START_MODE_ON_LAUNCH = "START_MODE_ON_LAUNCH"
        val START_MODE_AUTOSELFIE = "START_MODE_AUTOSELFIE"
        val START_MODE_AFTER_SAVE = "START_MODE_AFTER_SAVE"
        val START_MODE_SCREENSHOT = "START_MODE_SCREENSHOT"
        val START_MODE_SHORT = "START_MODE_SHORT"
        val START_MODE_SHOP = "START_MODE_SHOP"
        val START_MODE_PUSH = "START_MODE_PUSH"

        /**
         * Chooses the short-banner activity: the apply variant if the current item has a non-empty
         * apply URL, else the tablet or phone variant. A failure reading the config counts as no
         * apply URL.
         */
        private fun choiceShortBanner(context: Context): Class<out Activity> {
            val applyUrl = try {
                PromoSubscriptionConfig(context).currentItem?.urlApply?.nullIfEmpty()
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }
            return when {
                applyUrl != null -> SubscriptionActivityApply::class.java
                context.resources.getBoolean(R.bool.isTablet) -> SubscriptionActivityShortTablet::class.java
                else -> SubscriptionActivityShort::class.java
            }
        }

        /**
         * Maps the mode to an activity class and adds the extras only when they are non-null. If
         * starting from a non-activity context fails with a message naming FLAG_ACTIVITY_NEW_TASK,
         * it retries with new-task and single-top flags; any other AndroidRuntimeException is
         * swallowed.
         */
        fun show(context: Context, referrerScreen: String? = GoogleAnalyticsUtils.getInstance()?.screen, mode: String? = START_MODE_EDIT) {
            val intent: Intent = when (mode) {
                START_MODE_EDIT -> Intent(context, SubscriptionActivityEdit::class.java)
                START_MODE_AFTER_SAVE -> Intent(context, SubscriptionActivityAfterSave::class.java)
                START_MODE_SCREENSHOT -> Intent(context, SubscriptionActivityScreenshot::class.java)
                START_MODE_ON_LAUNCH -> Intent(context, SubscriptionActivityOnLaunch::class.java)
                START_MODE_SHORT -> Intent(context, choiceShortBanner(context))
                START_MODE_SHOP -> Intent(context, SubscriptionActivityEdit::class.java)
                START_MODE_PUSH -> Intent(context, SubscriptionActivityEdit::class.java)
                else -> Intent(context, SubscriptionActivityEdit::class.java)
            }

            referrerScreen?.run {
                intent.putExtra(EXTRA_REFERRER_SCREEN, this)
            }
            mode?.run {
                intent.putExtra(EXTRA_MODE, this)
            }
            try {
                context.startActivity(intent)
            } catch (e: AndroidRuntimeException) {
                if (e.toString().contains("FLAG_ACTIVITY_NEW_TASK")) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    context.startActivity(intent)
                }
            }
        }

        /**
         * Starts the base activity with no mode extra, so onCreate treats it as the edit mode.
         */
        fun show(context: Context) {
            val intent = Intent(context, SubscriptionActivity::class.java)
            GoogleAnalyticsUtils.getInstance()?.screen?.run {
                intent.putExtra(EXTRA_REFERRER_SCREEN, this)
            }
            context.startActivity(intent)
        }
    }
}
