/*
 * A percent-slider screen that edits five parameters of a GPU temperature filter (highlights,
 * shadows, waveSize, blurForce and lightBarrier), where the selected State decides which one the
 * shared seek bar writes. The first updatePercentage call creates the filter, hands it a blurred
 * 100x100 copy of the source photo, and seeds lightBarrier from that copy's mean brightness.
 * Clicking a parameter view switches state and reloads the seek bar from the filter, and the clear
 * view resets all five values. applyFilterChild packs the five values into an AdjustAction for the
 * history.
 */
package com.torvirex.Camly.ui.edit.view.adjust.temperatureInLightShadow

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.storage.model.Effect
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment
import com.torvirex.Camly.ui.edit.view.adjust.Blur
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe

import kotlin.math.max
import kotlin.math.min

class TemperatureInLightShadowViewFragment : BasePercentViewFragment {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Selects which filter parameter the single seek bar reads and writes.
     */
    private enum class State {
        light, shadow, waveSize, blurForce, lightBarrier
    }

    override fun getBaseLayout() = R.layout.view_edit_lights_temperature_light_shadow

    override fun getScreenTitleForTrack() =
        "android.camly.ui.edit.TemperatureInLightShadow"


    private var filter: GPUImageTemperatureInLightShadowFilter? = null
    private var state: State = State.light
    /**
     * Stays 0.5 until the thumbnail brightness is computed, and the clear button restores
     * lightBarrier to this image-specific value rather than to a constant.
     */
    private var initLightBarrier = 0.5f

    private var viewLight: View? = null
    private var viewShadow: View? = null
    private var viewWaveSize: View? = null
    private var viewBlurForce: View? = null
    private var viewLightBarrier: View? = null
    private var viewClear: View? = null

    private fun updateState() {
        viewLight?.isSelected = state == State.light
        viewShadow?.isSelected = state == State.shadow
        viewWaveSize?.isSelected = state == State.waveSize
        viewBlurForce?.isSelected = state == State.blurForce
        viewLightBarrier?.isSelected = state == State.lightBarrier

        // Copied into a local val so the mutable property can be smart-cast to non-null.
        val currentFilter = filter
        if (currentFilter != null) {
            when (state) {
                // Switching tabs loads the newly selected parameter's stored value into the
                // slider, so it shows that parameter instead of the previous one.
                State.light -> seekBar.percent = currentFilter.highlights.toDouble()
                State.shadow -> seekBar.percent = currentFilter.shadows.toDouble()
                State.waveSize -> seekBar.percent = currentFilter.waveSize.toDouble()
                State.blurForce -> seekBar.percent = currentFilter.blurForce.toDouble()
                State.lightBarrier -> seekBar.percent = currentFilter.lightBarrier.toDouble()
            }
        }
    }

    override fun applyFilterChild(): AdjustAction {
        val action =
            AdjustAction("temperature_in_light_shadow", seekBar.percent, context)

        val currentFilter = filter
        if (currentFilter != null) {
            // The values go into the hsl array in the fixed order highlights, shadows, waveSize,
            // blurForce, lightBarrier, and whoever reads the action must use the same positions;
            // with no filter yet, the action carries only the slider percent.
            val e: Effect = action.filter.effects[0]

            e.hsl = floatArrayOf(
                currentFilter.highlights,
                currentFilter.shadows,
                currentFilter.waveSize,
                currentFilter.blurForce,
                currentFilter.lightBarrier,
            )
        }

        return action
    }

    private var bitmapBlur: Bitmap? = null

    override fun onCancel() {
        super.onCancel()

        bitmapBlur?.let {
            it.recycleSafe()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        // The base class handles the click first, and the parameter switching below runs only when
        // this view is clickable.
        if (!isClickable) return

        if (viewLight == v) {
            state = State.light
            updateState()
        }
        if (viewShadow == v) {
            state = State.shadow
            updateState()
        }
        if (viewWaveSize == v) {
            state = State.waveSize
            updateState()
        }
        if (viewBlurForce == v) {
            state = State.blurForce
            updateState()
        }
        if (viewLightBarrier == v) {
            state = State.lightBarrier
            updateState()
        }

        // Resets the parameters to their starting values (waveSize 2/10 = 0.2, blurForce 0) and
        // then asks for a render so the preview redraws without slider input.
        if (viewClear == v) {
            filter?.highlights = 0.5f
            filter?.shadows = 0.5f
            filter?.waveSize = 2 / 10f
            filter?.blurForce = 0f
            filter?.lightBarrier = initLightBarrier
            updateState()
            gpuImage?.requestRender()
        }
    }

    override fun init() {
        super.init()

        setTitle(R.string.edit_tool_lights_temperature_in_light_shadow)

        // Posted to the view's message queue, so the filter is built after init has returned and
        // the views below have been looked up.
        post(Runnable {
            updatePercentage()
        })

        viewLight = findViewById<View>(R.id.view_edit_light_temperature_light_item)
        viewShadow = findViewById<View>(R.id.view_edit_light_temperature_shadow_item)
        viewLightBarrier = findViewById<View>(R.id.view_edit_light_temperature_light_barrier)
        viewBlurForce = findViewById<View>(R.id.view_edit_light_temperature_blur_force)
        viewWaveSize = findViewById<View>(R.id.view_edit_light_temperature_wave_size)
        viewClear = findViewById<View>(R.id.view_edit_light_temperature_clear_item)

        viewLight?.setOnClickListener(this)
        viewShadow?.setOnClickListener(this)
        viewLightBarrier?.setOnClickListener(this)
        viewBlurForce?.setOnClickListener(this)
        viewWaveSize?.setOnClickListener(this)
        viewClear?.setOnClickListener(this)
        // The light tab is marked selected to match the default State.light.
        viewLight?.isSelected = true
    }

    override fun updatePercentage(percentage: Float) {
        // The filter and its blurred bitmap are built only once, and later calls just write the
        // new percentage.
        if (filter == null) {
            filter = GPUImageTemperatureInLightShadowFilter()

            val photo = gpuImage.bitmapSrc

            // A fixed 100x100 size, whatever the photo's aspect ratio, keeps the blur and the
            // brightness loop below cheap at 10,000 pixels.
            bitmapBlur = Bitmap.createScaledBitmap(photo, 100, 100, true)
            val newBitmapBlur = Blur.blur(bitmapBlur, 10)

            // Blur.blur may return the same bitmap or a new one, and the input is recycled only
            // when a distinct result replaced it.
            if (newBitmapBlur != null && newBitmapBlur != bitmapBlur) {
                bitmapBlur!!.recycle()
            }
            bitmapBlur = newBitmapBlur
            filter?.setBitmap(bitmapBlur)

            // Initial light barrier is derived from the mean brightness of the blurred thumbnail
            var sumLight = 0.0
            for (x in 0 until bitmapBlur!!.width) {
                for (y in 0 until bitmapBlur!!.height) {
                    val pixel: Int = bitmapBlur!!.getPixel(x, y)
                    // Adds this pixel's brightness, the RGB average scaled to 0..1.
                    sumLight += (
                        (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) * 1.0 / 3.0 / 255
                        )
                }
            }

            val pixelCount = bitmapBlur!!.width * bitmapBlur!!.height.toDouble()

            // Darker images get a higher barrier: a mean brightness of 0.6 gives 1 - 0.6 + 0.14 =
            // 0.54, while a mean of 0.1 gives 1.04, which is clamped to 1.0.
            val finalLight = min(max(0.00, 1.0 - sumLight / pixelCount + 0.14), 1.0)
            initLightBarrier = finalLight.toFloat()
            filter?.lightBarrier = initLightBarrier
            Log.e("TAG_", "bitmap created ${bitmapBlur!!}")
            Log.e("TAG_", "light =  $finalLight")
        }
        // The filter is set on every call, including the call that created it.
        gpuImage.setFilter(filter)
        // The slider value updates only the parameter the current tab selects.
        when (state) {
            State.light -> filter?.highlights = percentage
            State.shadow -> filter?.shadows = percentage
            State.waveSize -> filter?.waveSize = percentage
            State.blurForce -> filter?.blurForce = percentage
            State.lightBarrier -> filter?.lightBarrier = percentage
        }
    }
}
