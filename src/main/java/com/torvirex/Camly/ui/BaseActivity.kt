/*
 * Turns Android lifecycle callbacks into hook points. Other code registers pause, resume, destroy,
 * result and back-press callbacks in plain lists, and the overridden lifecycle methods walk those
 * lists in the order they were added. onCreate sets up shared services both before and after
 * super.onCreate: debounced screenshot detection, a close receiver for each class, the Facebook
 * SDK, app-link logging and a resume ads manager. The setContentView overrides pad the layout root
 * so fullscreen content clears the status bar. uiScope and bgScope share one Job, which onDestroy
 * cancels.
 */
package com.torvirex.Camly.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.PinkiePie
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.UpgradeBannerManager
import com.torvirex.Camly.service.managers.ads.AdsManager
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.permissions.PermissionsChecker
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.telvolix.screenshot.lib.OnScreenshotListener
import com.telvolix.screenshot.lib.ScreenshotManager

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import rx.functions.Action1
import rx.subjects.PublishSubject

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    /**
     * Starts true. It is set false at the start of onPause and true at the start of onResume, so
     * it already reads false while pause listeners run and true while resume listeners run.
     */
    var isRessumedNow: Boolean = true

    companion object {
        // Broadcast action that closes every running instance of the given activity class
        private fun className(clazz: Class<*>): String {
            return "close_action" + clazz.name
        }

        /**
         * Each instance listens on the action built from its own runtime class, so
         * closeForce(X::class.java, ctx) finishes only live instances whose class is exactly X.
         * Subclasses of X listen on their own names and are not reached.
         */
        @JvmStatic
        fun closeForce(clazz: Class<*>, context: Context) {
            val intent = Intent(className(clazz))
            context.sendBroadcast(intent)
        }
    }

    /**
     * Created in onCreate after super.onCreate. showAdsOnRessume does nothing while it is null.
     */
    private var adsManagerRessume: AdsManager? = null

    /**
     * The lambda overloads below wrap each function in a new anonymous listener, so those
     * registrations cannot be removed later. The lists accept duplicates, and a listener added
     * twice is called twice.
     */
    private val activityPauseListeners = ArrayList<EditActivity.OnActivityPauseListener>()
    private val activityResultListeners = ArrayList<EditActivity.OnActivityResultListener>()
    private val activityResumeListeners = ArrayList<EditActivity.OnActivityResumeListener>()
    private val activityDestroyListeners = ArrayList<EditActivity.OnActivityDestroyListener>()
    var mScreenshotManager: ScreenshotManager? = null

    /**
     * Built during field initialisation with this activity. Every permission result is forwarded
     * to it.
     */
    val permissionsChecker = PermissionsChecker(this)

    /**
     * Registered in onCreate and unregistered in onDestroy. An exception from finish is printed
     * instead of being thrown into broadcast dispatch.
     */
    var closeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                finish()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A null function is ignored, not stored.
     */
    fun addOnActivityResumeListener(listener: (() -> Unit)?) {
        if (listener != null) {
            this.activityResumeListeners.add(object : EditActivity.OnActivityResumeListener {
                override fun onResume() {
                    listener()
                }
            })
        }
    }

    fun addOnActivityResult(onActivityResultListener: EditActivity.OnActivityResultListener) {
        this.activityResultListeners.add(onActivityResultListener)
    }

    fun addOnActivityResumeListener(listener: EditActivity.OnActivityResumeListener) {
        this.activityResumeListeners.add(listener)
    }

    fun addOnActivityPauseListener(listener: EditActivity.OnActivityPauseListener) {
        this.activityPauseListeners.add(listener)
    }

    fun addOnActivityDestroyListener(listener: EditActivity.OnActivityDestroyListener) {
        this.activityDestroyListeners.add(listener)
    }

    fun addOnActivityDestroyListener(listener: (() -> Unit)?) {
        if (listener != null) {
            this.activityDestroyListeners.add(object : EditActivity.OnActivityDestroyListener {
                override fun onDestroy() {
                    listener()
                }
            })
        }
    }

    fun addOnActivityPauseListener(listener: (() -> Unit)?) {
        if (listener != null) {
            this.activityPauseListeners.add(object : EditActivity.OnActivityPauseListener {
                override fun onPause() {
                    listener()
                }
            })
        }
    }

    /**
     * Unlike the other lambda overloads, this parameter is non-null, so every call adds a wrapper.
     */
    fun addOnActivityResult(onActivityResultListener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        this.activityResultListeners.add(object : EditActivity.OnActivityResultListener {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                onActivityResultListener(requestCode, resultCode, data)
            }
        })
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener that was added twice
     * still fires once after one removal.
     */
    fun removeOnActivityRssumeListener(onActivityResumeListener: EditActivity.OnActivityResumeListener) {
        this.activityResumeListeners.remove(onActivityResumeListener)
    }

    fun removeOnActivityResult(onActivityResultListener: EditActivity.OnActivityResultListener) {
        this.activityResultListeners.remove(onActivityResultListener)
    }


    fun removeOnActivityPauseListener(listener: EditActivity.OnActivityPauseListener) {
        this.activityPauseListeners.remove(listener)
    }


    /**
     * The close animation is requested both before and after super.finish(), with no animation (0)
     * for the activity that comes back into view.
     */
    override fun finish() {
        overridePendingTransition(0, R.anim.activity_close)
        super.finish()
        overridePendingTransition(0, R.anim.activity_close)
    }

    /**
     * Every setContentView variant re-applies the padding after the view is set, so subclasses get
     * it without any extra call.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        resetCutOutPaddings()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        resetCutOutPaddings()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        resetCutOutPaddings()
    }


    /**
     * Default: status bar height at the top and nothing at the bottom. Because LAYOUT_FULLSCREEN
     * is set in onCreate, content would otherwise start under the status bar.
     */
    private fun resetCutOutPaddings() {
        resetCutOutPaddings(Utils.getStatusBarHeight(this), 0)
    }

    /**
     * Overridable so subclasses can pick other paddings. The padding goes on the first child of
     * the android.R.id.content frame and sets its left and right padding to 0. Clipping is turned
     * off so children can still draw into the padded strips. If there is no child, or the child is
     * not a ViewGroup, the ?. chains skip those steps silently.
     */
    @SuppressLint("NewApi")
    protected open fun resetCutOutPaddings(
            paddingTop: Int,
            paddingBottom: Int) {
        // On API 28 and later the insets are only logged and never used for the padding.
        // rootWindowInsets is null until the decor view is attached, and then "null" is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Log.e("CutOut ", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            Log.e("CutOut ", window?.decorView?.rootWindowInsets?.stableInsetBottom.toString() + "")
            Log.e("CutOut ", window?.decorView?.rootWindowInsets?.systemWindowInsetBottom.toString() + "")
            Log.e("CutOut ", window?.decorView?.rootWindowInsets?.displayCutout?.safeInsetBottom.toString() + "")
            Log.e("CutOut ", window?.decorView?.rootWindowInsets?.displayCutout?.boundingRects.toString() + "")
        }
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.setPadding(0, paddingTop, 0, paddingBottom)
        ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.clipChildren = false
        ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as? ViewGroup)?.clipToPadding = false
    }

    /**
     * Listeners see each result before super, which passes results on to fragments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A copy is walked: a listener may remove itself on its result (the picker's does).
        for (listener: EditActivity.OnActivityResultListener in this.activityResultListeners.toList()) {
            listener.onActivityResult(requestCode, resultCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        try {
            // A listener returning true consumes the back press
            for (listener: (() -> Boolean)? in this.onBackPressedListeners ?: emptyList()) {
                // If a listener throws, the loop ends and the press falls through to super, even
                // if a later listener would have consumed it.
                if (listener?.invoke() == true) {
                    return
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            super.onBackPressed()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            ScreenshotManager.enableLog(true)
            mScreenshotManager = ScreenshotManager(this)
            val subjectScreenShot = PublishSubject.create<String>()

            mScreenshotManager?.setOnScreenshotListener(object : OnScreenshotListener {
                override fun onScreenshot(absolutePath: String) {
                    subjectScreenShot.onNext(absolutePath)
                }

            })
            // debounce passes a path on only after 1000 ms with no newer one. Events at 0, 300 and
            // 800 ms produce one call, carrying the 800 ms path, at about 1800 ms. Timed debounce
            // runs on RxJava's computation scheduler, so this code runs off the main thread.
            subjectScreenShot
                    .debounce(1000, TimeUnit.MILLISECONDS).subscribe(object : Action1<String> {
                        override fun call(absolutePath: String?) {
                            try {
                                Log.d("onScreenshot", "onScreenshot absolutePath = $absolutePath")
                                // Each delivered screenshot is logged as a "screenshot" event with
                                // the tracker's current screen name before the hook runs.
                                val tracker = GoogleAnalyticsUtils.getInstance(this@BaseActivity)
                                tracker.logEvent("screenshot", "screen_name" to tracker.screen)
                                (this@BaseActivity).onScreenshot(absolutePath!!)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                            }
                        }

                    })


        } catch (e: Throwable) {
            e.printStackTrace()
        }

        overridePendingTransition(R.anim.activity_open, 0)
        try {
            // Class.forName initialises the class, so AsyncTask's static setup runs here on the
            // thread that calls onCreate. Any failure is ignored.
            Class.forName("android.os.AsyncTask")

        } catch (e: Throwable) {

        }

        try {
            FacebookSdk.sdkInitialize(applicationContext)
        } catch (e: Throwable) {
            e.printStackTrace()
        }


        // Set before super.onCreate so content is laid out behind the status bar, which
        // resetCutOutPaddings then offsets.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        super.onCreate(savedInstanceState)
        adsManagerRessume = AdsManagerFactory().createFroResume(this)
        try {
            // The filter uses this.javaClass, the concrete subclass, which matches the action
            // closeForce builds for that class.
            registerReceiver(closeReceiver, IntentFilter(className(this.javaClass)))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        try {
            val completion: (appLinkData: AppLinkData?) -> Unit = { appLinkData ->
                if (appLinkData != null) {
                    Log.d("AppLinkData", "targetUri = ${appLinkData.targetUri} in ${this@BaseActivity.javaClass.name}")
                }
            }
            // The completion runs twice: once now with the link carried by the launching intent,
            // and again whenever the deferred fetch calls back. Both runs only log a non-null
            // target URI.
            completion(AppLinkData.createFromActivity(this))
            AppLinkData.fetchDeferredAppLinkData(this, AppLinkData.CompletionHandler { appLinkData ->
                completion(appLinkData)
            })
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Does nothing by default. Subclasses override it to get each debounced screenshot path,
     * delivered on the debounce thread.
     */
    open fun onScreenshot(path: String) {

    }

    /**
     * Shared by both scopes. Because it is a plain Job, a failure in any child cancels it, and
     * with it every coroutine in both scopes. After onDestroy cancels it, new launches in either
     * scope do not run.
     */
    val baseJob: CompletableJob = Job()
    val uiScope = CoroutineScope(Dispatchers.Main + baseJob)
    val bgScope = CoroutineScope(Dispatchers.IO + baseJob)

    /**
     * Runs the block on the main dispatcher, tied to baseJob.
     */
    fun launchUi(function: suspend CoroutineScope.() -> Unit) {
        this.uiScope.launch {
            function()
        }
    }

    override fun onDestroy() {

        // Destroy listeners run first, while the close receiver is still registered and baseJob is
        // still active.
        for (listener: EditActivity.OnActivityDestroyListener? in this.activityDestroyListeners) {
            listener?.onDestroy()
        }

        try {
            unregisterReceiver(closeReceiver)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        try {
            baseJob.cancel()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onPause() {
        isRessumedNow = false
        super.onPause()
        // These run after super.onPause with no try/catch around each listener. One that throws
        // stops the rest, and stopListen below is then not reached.
        for (listener: EditActivity.OnActivityPauseListener? in this.activityPauseListeners) {
            listener?.onPause()

        }
        try {
            mScreenshotManager?.stopListen()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        permissionsChecker?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        isRessumedNow = true
        try {
            // App activation happens before super.onResume, using R.string.facebook_sdk_key.
            // Failures are only printed.
            AppEventsLogger.activateApp(this, getString(R.string.facebook_sdk_key))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        super.onResume()

        var i = 0
        val activityResumeListeners = this.activityResumeListeners
        // The size is read once, so listeners added by a resume listener wait for the next resume.
        // Each call has its own try, so one that throws does not stop the ones after it.
        val size = activityResumeListeners.size

        while (i < size) {
            try {
                val listener = activityResumeListeners.get(i)
                if (listener != null) {
                    listener.onResume()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            i += 1
        }

        try {
            // Pairs with stopListen in onPause, so screenshots are detected only while the
            // activity is resumed.
            mScreenshotManager?.startListen()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Null entries are allowed and skipped in onBackPressed. Nothing removes entries, so they stay
     * for the activity's lifetime.
     */
    val onBackPressedListeners: MutableList<(() -> Boolean)?>? = mutableListOf()
    public fun addOnBackPressedListeners(listener: (() -> Boolean)?) {
        onBackPressedListeners?.add(listener)
    }


    open fun showAdsOnRessume() {

        // Acts only while UpgradeBannerManager.isShowNow is true and onCreate produced a resume
        // ads manager.
        if (UpgradeBannerManager.isShowNow(this)) {
            if (this.adsManagerRessume != null) {
                PinkiePie.DianePie()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The application-wide listener is told after super.onStart, as onStop does after
        // super.onStop, and each call passes this activity.
        BaseApplication.getInstance().activityResumeAdListener.onStartBase(this)
    }

    override fun onStop() {
        super.onStop()
        BaseApplication.getInstance().activityResumeAdListener.onStopBase(this)
    }
}
