/*
 * Connects the blur controls of a BorderViewFragment to an RxBlur and shows the blurred result as
 * the border background. initViews creates the RxBlur, subscribes to its results on the main
 * thread, and wires the switcher click and the percent scroller. Slider changes and new source
 * bitmaps go into RxBlur, and each bitmap it emits replaces the BackgroundController's bgBitmap.
 * Two SeekBar extensions at the end report progress as a fraction of max.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.utils.view.PercentScroller
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import android.widget.SeekBar
import com.torvirex.Camly.ui.edit.view.retouch.SimpleOnSeekBarChangeListener

class BlurPresenter {
    var switcherBlurLayout: View? = null
    var blurPercentScroller: PercentScroller? = null
    var context: Context? = null
    var baseView: BorderViewFragment? = null
    var imageView: BorderImageView? = null
    /**
     * Created only when the fragment has a context. While it is null, every call that feeds or
     * reads it does nothing.
     */
    var rxBlur: RxBlur? = null
    var unsubscribe: Disposable? = null

    fun hideBlur() {
        switcherBlurLayout?.setSelected(false)
        blurPercentScroller?.setVisibility(View.GONE)
    }

    fun initViews(baseView: BorderViewFragment?) {
        this.baseView = baseView
        context = baseView?.getContext()
        rxBlur = context?.let { RxBlur(it) }

        // Results are moved to the main thread before they touch the view. The Disposable is
        // stored in unsubscribe.
        unsubscribe = rxBlur?.resultObserver?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { onBgBlured(it) }

        this.imageView = baseView?.findViewById(R.id.sizeView)
        this.switcherBlurLayout = baseView?.findViewById(R.id.switcher_blur)
        blurPercentScroller = baseView?.findViewById(R.id.blurPercentScroller)

        switcherBlurLayout?.setOnClickListener { switchToBlur() }
        blurPercentScroller?.setListener { onPercentChanged(it) }
    }

    /**
     * Null results are ignored. Otherwise the blurred bitmap replaces the background and a redraw
     * is requested.
     */
    fun onBgBlured(bitmap: Bitmap?) {
        if (bitmap != null) {
            imageView?.backgroundController?.bgBitmap = bitmap
            imageView?.invalidate()
        }
    }

    /**
     * Narrowed from Double to Float and pushed into RxBlur, which drives a new blur.
     */
    fun onPercentChanged(percent: Double) {
        rxBlur?.percentUpdateSubscriber?.onNext(percent.toFloat())
    }

    fun showBlur() {
        switcherBlurLayout?.setSelected(true)
        blurPercentScroller?.setVisibility(View.VISIBLE)
        blurPercentScroller?.bringToFront()
    }

    fun switchToBlur() {
        // Blur mode is switched by the fragment, which is expected to call showBlur or hideBlur.
        baseView?.switchToBlur()
    }

    /**
     * Null bitmaps are ignored, so the blur source keeps its last bitmap.
     */
    fun updateBgBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            rxBlur?.updateBitmap(bitmap)
        }
    }
}

/**
 * Reports progress divided by max, for example progress 50 with max 100 gives 0.5. Replaces any
 * listener already set on the SeekBar.
 */
fun SeekBar.setOnProgressChangeListener(listener: (position: Float) -> Unit) {
    setOnSeekBarChangeListener(SimpleOnSeekBarChangeListener(
            onProgressChanged = { _, progress, _ ->
                listener((progress * 1f / this.max))
            }
    ))
}

/**
 * Same fraction as above, plus the fromUser flag, so callers can tell user drags from programmatic
 * changes.
 */
fun SeekBar.setOnProgressChangeListener_(listener: (position: Float, fromUser:Boolean) -> Unit) {
    setOnSeekBarChangeListener(SimpleOnSeekBarChangeListener(
            onProgressChanged = { _, progress, fromUser ->
                listener((progress * 1f / this.max), fromUser)
            }
    ))
}
