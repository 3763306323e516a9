/*
 * Provides the blur adjustment screen, with a percent slider driving a background BlurProcessor.
 * The first usable bitmap passed to setBitmap creates the processor and blurs it at 0.5. Each
 * slider change after that calls updateBlur. Finished blurs arrive in updateBlurImage, which shows
 * them through an alpha-blend GPU filter. applyFilterChild saves the current blurred copy as the
 * layer of an undoable AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.design.TutorialBlurActivity
import com.torvirex.Camly.utils.Utils

import java.io.IOException

import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter

open class GaussianBlurViewFragmentRs2 : BasePercentViewFragment {

    /**
     * Stays null until setBitmap gets a non-null, unrecycled bitmap.
     */
    private var blurProcessor: BlurProcessor? = null

    private var filter: GPUImageAlphaBlendFilter? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun init() {
        super.init()
        seekBar.setFromZero(true)
        // Starts at 0.5, the same value setBitmap uses for the first blur, so the slider and the
        // preview agree.
        seekBar.percent = 0.5
        seekBar.setCountItems(10)
        setTitle(R.string.edit_tool_lights_blur_title)
    }

    override fun initMaskFilter() {
        super.initMaskFilter()
        paintViewController.setDefaultEllipseInverse(true)
        // Clicks the finger view programmatically once, 101 ms after the mask filter is set up.
        paintViewController.fingerView.postDelayed(object : Runnable {
            override fun run() {
                paintViewController.fingerView.performClick()
            }
        }, 101)

        // Shows the info button and makes it reopen the blur tutorial, resetting its display
        // settings first.
        findViewById<ImageButton>(com.torvirex.camlycore.R.id.infoButton).visibility = View.VISIBLE

        findViewById<ImageButton>(com.torvirex.camlycore.R.id.infoButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                TutorialBlurActivity(context).also {
                    it.resetShowSettings()
                    it.show()
                }
            }
        })
    }

    override fun isPaintTutorialAnimationNeed(): Boolean {
        return false
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        blurProcessor?.recycleAll()
    }

    override fun setBitmap(bitmap: Bitmap?) {
        super.setBitmap(bitmap)
        try {
            // Only the first bitmap builds a processor; later calls just update the base view.
            if (blurProcessor == null) {
                if (bitmap == null || bitmap.isRecycled) {
                    return
                }

                blurProcessor = BlurProcessor(bitmap, context, this::updateBlurImage)
                blurProcessor?.updateBlur(0.5f)
            }
        }catch (e:Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Called on the main thread with the processor's reused blur bitmap.
     */
    private fun updateBlurImage(bitmap: Bitmap) {
        if (filter == null) {
            filter = GPUImageAlphaBlendFilter()
            filter?.setBitmap(bitmap)
            filter?.setMix(1f)
        }
        // The filter is set on gpuImage on every update, and the new bitmap is then rendered.
        filter?.let { filter->
            gpuImage.setFilter(filter)
            filter.setBitmap(bitmap)


            gpuImage.requestRender()
        }


    }

    /**
     * The percentage is passed straight through as the blur radius fraction.
     */
    override fun updatePercentage(percentage: Float) {
        blurProcessor?.updateBlur(percentage.toFloat())
    }


    @Throws(IOException::class)
    override fun applyFilterChild(): AdjustAction {


        // Null when no processor exists yet, in which case the effect gets a null layer.
        val layer = blurProcessor?.bitmapBlurCopy?.let { Utils.saveBitmapForUndo(it, context) }


        val filter = AdjustAction("blur", seekBar.percent, context)

        // Attaches the saved blurred layer to the first effect of the new action.
        val child = filter.filter.effects.first()
            child.setLayer(layer)


        return filter
    }

    override fun getScreenTitleForTrack(): String = "android.camly.ui.edit.Blur"

    /**
     * Shows the blur tutorial every time the tool opens.
     */
    override fun show(activity: EditActivity) {
        super.show(activity)

        TutorialBlurActivity(context).also {
            it.show()
        }
    }

}
