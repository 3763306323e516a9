/*
 * Shows a full-screen progress dialog with a title, a progress bar and a close control, which the
 * default cancel paths cannot dismiss. A title set before onCreate is kept in a field and applied
 * once the layout is inflated. A Back key release and a tap on the close view both go through
 * closeDialog. closeDialog marks the dialog as force-canceled, runs onCancelListener and then
 * cancel(), so callers can check isCanceledForce to tell a user abort apart from a plain dismiss.
 * setPercent has no effect on the bar until onCreate has set progressView.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyRecycler

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView

import com.torvirex.Camly.R

class HistoryUpdateDialog : Dialog, View.OnClickListener {

    /**
     * closeDialog invokes this before cancel(); it is separate from any DialogInterface cancel
     * listener.
     */
    var onCancelListener: (() -> Unit)? = null

    private var baseView: Any? = null
    private var titleView: TextView? = null
    /**
     * Keeps the title so a value set before onCreate survives until titleView exists.
     */
    private var title: String? = null
    private var progressView: ProgressBar? = null
    private var closeView: View? = null
    /**
     * Only closeDialog sets this, and nothing resets it, so once true it stays true for this
     * instance.
     */
    private var canceledForce: Boolean = false

    /**
     * Defaults to a full-screen theme without a title bar.
     */
    constructor(context: Context) : super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
    }

    constructor(context: Context, theme: Int) : super(context, theme) {
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener) {
    }

    fun setPercent(percent: Double) {
        // percent is a fraction scaled by the bar's max and clamped to [0, max]; with max 100,
        // 0.456 gives 45 and 1.3 gives 100. Before onCreate max reads as 0, so the value is 0.
        val value = Math.min(progressView?.max ?: 0, Math.max(0, (percent * (progressView?.max ?: 0)).toInt()))
        progressView?.progress = value
    }

    fun isCanceledForce(): Boolean {
        return canceledForce
    }

    /**
     * Updates the view if it exists and caches the string for onCreate.
     */
    override fun setTitle(titleId: Int) {
        titleView?.setText(titleId)
        title = context?.resources?.getString(titleId)
    }

    override fun setTitle(title: CharSequence?) {
        titleView?.text = title
        this.title = title?.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Must come before setContentView; Android rejects window feature requests after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        super.onCreate(savedInstanceState)

        // Back presses and outside taps cannot cancel through the default path.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        window?.setBackgroundDrawable(ColorDrawable(Color.parseColor("#cc000000")))

        setContentView(R.layout.view_shop_details_download_dialog)

        closeView = findViewById(R.id.close)
        progressView = findViewById<View>(R.id.progress) as ProgressBar
        titleView = findViewById<View>(R.id.title) as TextView
        // Applies any title set before the view existed.
        titleView?.text = title

        // The layout must contain close, progress and title views; if one is missing, this line or
        // the casts above throw.
        closeView!!.setOnClickListener(this)

        progressView!!.progress = 0
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //Hardware 表示手机按键.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Consumes Back so the default handling does not run; onKeyUp calls closeDialog once
            // for the press.
            event?.startTracking()

            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        //Hardware 表示手机按键.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closeDialog()

            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onClick(v: View) {
        if (closeView === v) {
            closeDialog()
        }

    }

    private fun closeDialog() {

        // Set first so code reading isCanceledForce from the listeners already sees true.
        setCanceledForce(true)

        // Each step is caught on its own, so a failing listener still lets the dialog dismiss.
        // cancel() also runs the listener set with setOnCancelListener, then dismisses.
        try {
            onCancelListener?.invoke()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        try {
            cancel()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Any exception from showing is printed and swallowed, so callers get no error.
     */
    override fun show() {
        try {
            super.show()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    override fun hide() {
        try {
            super.hide()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    private fun setCanceledForce(isCanceledForce: Boolean) {
        this.canceledForce = isCanceledForce
    }
}
