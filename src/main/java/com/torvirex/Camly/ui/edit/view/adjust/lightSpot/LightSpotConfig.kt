/*
 * Holds the tunable light-spot parameters as mutable global fields that Java and Kotlin code read
 * and write directly. loadFromSettings overwrites each field from a Settings store named
 * LightSpotConfig, passing the field's current value as the fallback. saveToSettings writes all
 * ten fields back under the same key names. resetForFace restores the declared initial values in
 * memory only. Because the fields are shared state, a change is seen by every reader at once, and
 * it lasts past the process only after saveToSettings runs.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.utils.Settings

object LightSpotConfig {

    /**
     * Built lazily on the first load or save, not when the object is first touched.
     */
    private val settings: Settings by lazy { Settings(BaseApplication.getInstance(), "LightSpotConfig") }

    /**
     * JvmField exposes each parameter as a plain static field with no getter or setter.
     */
    @JvmField
    var NORMALS_GENERATE_IMAGE_SIZE_PRESCALE: Float = 0.25f
    @JvmField
    var NORMALS_GENERATE_HEIGHTS_PRESCALE: Float = 0.5f
    @JvmField
    var NORMALS_GENERATE_STEPS_SCALE: Float = 2.0f
    @JvmField
    var NORMALS_GENERATE_PRE_BLUR: Float = 0.025f
    @JvmField
    var NORMALS_GENERATE_POST_BLUR: Float = 0.1f
    @JvmField
    var SPOT_DISTANCE: Float = 0.6f
    @JvmField
    var SPOT_LIGHT_DIFFUSION: Float = 0.4f
    @JvmField
    var SPOT_LIGHT_MIN_VALUE: Float = 1.0f
    @JvmField
    var SPOT_LIGHT_MAX_VALUE: Float = 2.0f
    @JvmField
    var SPOT_LIGHT_NEGATIVE_ENABLE: Boolean = true

    /**
     * Each key falls back to the field's present value, so calling this after resetForFace gives
     * the face defaults for any key not yet saved.
     */
    fun loadFromSettings() {
        NORMALS_GENERATE_IMAGE_SIZE_PRESCALE = settings.getFloat("NORMALS_GENERATE_IMAGE_SIZE_PRESCALE", NORMALS_GENERATE_IMAGE_SIZE_PRESCALE)
        NORMALS_GENERATE_HEIGHTS_PRESCALE = settings.getFloat("NORMALS_GENERATE_HEIGHTS_PRESCALE", NORMALS_GENERATE_HEIGHTS_PRESCALE)
        NORMALS_GENERATE_STEPS_SCALE = settings.getFloat("NORMALS_GENERATE_STEPS_SCALE", NORMALS_GENERATE_STEPS_SCALE)
        NORMALS_GENERATE_PRE_BLUR = settings.getFloat("NORMALS_GENERATE_PRE_BLUR", NORMALS_GENERATE_PRE_BLUR)
        NORMALS_GENERATE_POST_BLUR = settings.getFloat("NORMALS_GENERATE_POST_BLUR", NORMALS_GENERATE_POST_BLUR)

        SPOT_DISTANCE = settings.getFloat("SPOT_DISTANCE", SPOT_DISTANCE)
        SPOT_LIGHT_DIFFUSION = settings.getFloat("SPOT_LIGHT_DIFFUSION", SPOT_LIGHT_DIFFUSION)
        SPOT_LIGHT_MIN_VALUE = settings.getFloat("SPOT_LIGHT_MIN_VALUE", SPOT_LIGHT_MIN_VALUE)
        SPOT_LIGHT_MAX_VALUE = settings.getFloat("SPOT_LIGHT_MAX_VALUE", SPOT_LIGHT_MAX_VALUE)
        SPOT_LIGHT_NEGATIVE_ENABLE = settings.getBoolean("SPOT_LIGHT_NEGATIVE_ENABLE", SPOT_LIGHT_NEGATIVE_ENABLE)
    }

    /**
     * Repeats the field initialisers value for value, so the two lists must be changed together;
     * nothing is persisted here.
     */
    fun resetForFace() {
        NORMALS_GENERATE_IMAGE_SIZE_PRESCALE = 0.25f
        NORMALS_GENERATE_HEIGHTS_PRESCALE = 0.5f
        NORMALS_GENERATE_STEPS_SCALE = 2.0f
        NORMALS_GENERATE_PRE_BLUR = 0.025f
        NORMALS_GENERATE_POST_BLUR = 0.1f
        SPOT_DISTANCE = 0.6f
        SPOT_LIGHT_DIFFUSION = 0.4f
        SPOT_LIGHT_MIN_VALUE = 1.0f
        SPOT_LIGHT_MAX_VALUE = 2.0f
        SPOT_LIGHT_NEGATIVE_ENABLE = true
    }

    /**
     * Key strings must match those in loadFromSettings exactly, or saved values are not found on
     * the next load.
     */
    fun saveToSettings() {
        settings.setFloat("NORMALS_GENERATE_IMAGE_SIZE_PRESCALE", NORMALS_GENERATE_IMAGE_SIZE_PRESCALE)
        settings.setFloat("NORMALS_GENERATE_HEIGHTS_PRESCALE", NORMALS_GENERATE_HEIGHTS_PRESCALE)
        settings.setFloat("NORMALS_GENERATE_STEPS_SCALE", NORMALS_GENERATE_STEPS_SCALE)
        settings.setFloat("NORMALS_GENERATE_PRE_BLUR", NORMALS_GENERATE_PRE_BLUR)
        settings.setFloat("NORMALS_GENERATE_POST_BLUR", NORMALS_GENERATE_POST_BLUR)

        settings.setFloat("SPOT_DISTANCE", SPOT_DISTANCE)
        settings.setFloat("SPOT_LIGHT_DIFFUSION", SPOT_LIGHT_DIFFUSION)
        settings.setFloat("SPOT_LIGHT_MIN_VALUE", SPOT_LIGHT_MIN_VALUE)
        settings.setFloat("SPOT_LIGHT_MAX_VALUE", SPOT_LIGHT_MAX_VALUE)
        settings.setBoolean("SPOT_LIGHT_NEGATIVE_ENABLE", SPOT_LIGHT_NEGATIVE_ENABLE)
    }


}
