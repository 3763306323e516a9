package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

/**
 * One-off Gaussian blur, the single-call form of [BlurBuilderFactory]: a new bitmap of the input's
 * A null or recycled input gives a 1x1 transparent bitmap.
 */
object BlurBuilder {

    fun blur(context: Context, image: Bitmap?, radius: Int): Bitmap = blur(context, image, radius.toFloat())

    fun blur(context: Context, image: Bitmap?, radius: Float): Bitmap {
        if (image == null || image.isRecycled) return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // ScriptIntrinsicBlur takes radii in (0, 25]; a larger radius blurs a copy shrunk by 25 / radius.
        val scale = if (radius > 25f) 25f / radius else 1f
        val input = if (scale < 1f) Bitmap.createScaledBitmap(image,
                maxOf((image.width * scale).toInt(), 1), maxOf((image.height * scale).toInt(), 1), true)
        else image.copy(Bitmap.Config.ARGB_8888, true)
        val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        val rs = RenderScript.create(context)
        try {
            val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            val tmpIn = Allocation.createFromBitmap(rs, input)
            val tmpOut = Allocation.createFromBitmap(rs, output)
            script.setRadius(radius.coerceIn(0.1f, 25f))
            script.setInput(tmpIn)
            script.forEach(tmpOut)
            tmpOut.copyTo(output)
        } finally {
            rs.destroy()
        }
        input.recycle()
        if (scale >= 1f) return output
        return Bitmap.createScaledBitmap(output, image.width, image.height, true).also { output.recycleSafeNotEq(it) }
    }
}
