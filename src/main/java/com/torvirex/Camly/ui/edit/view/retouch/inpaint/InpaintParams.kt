/*
 * Groups the numeric settings stored on each InpaintLayer, with defaults; since all fields are
 * val, copyAll or copy gives a changeable duplicate.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

data class InpaintParams(
        val patch_size: Int = 7,
        val lookup_size: Int = 140,
        val lookup_factor: Float = 0.9f,
        val lookup_increment: Int = 7,
        val blend_size: Int = 7,
        val blend_threshold: Float = 0.5f,
        val blend_decay: Float = 0.01f,
        val blend_scales: Int = 7,
        val max_image_size: Int = 300,
        val is_blend_outer: Boolean = false
) {
    fun copyAll() = copy()
}
