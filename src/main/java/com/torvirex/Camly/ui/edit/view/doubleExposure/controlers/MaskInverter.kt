/*
 * Inverts a sticker's fast mask in place, marks it changed and returns its canvas, or null without
 * one.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff

import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItemWithMask

object MaskInverter {

    operator fun invoke(mask: PngItemWithMask?): Canvas? {
        val canvas = mask?.maskFastCanvas ?: return null
        // SRC_OUT keeps white only where the mask was transparent, so coverage flips.
        canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_OUT)//invert
        mask.isMaskChanged = true
        return canvas
    }
}
