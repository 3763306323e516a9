/*
 * Blurs one bitmap repeatedly at varying strength with RenderScript's ScriptIntrinsicBlur. The
 * constructor does all of the setup once. It downscales the image when maxBlurRadius is too large,
 * creates an output bitmap, a RenderScript context and input and output allocations, and binds the
 * input to the blur script. Each blur call then only sets a radius and runs the kernel. recycle
 * destroys these objects, so it must come after the last blur call.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import ru.zenberen.lowpolymy.clamp

class BlurBuilderFactory(
        val context: Context,
        private var image: Bitmap,
        private var maxBlurRadius: Int
)  {
        private var bitmapScaled: Bitmap? = null
        private var width:Int? = null
        private var height:Int? = null
        private var outputBitmap: Bitmap? = null
        private var rs: RenderScript? = null
        private var intrinsicBlur: ScriptIntrinsicBlur? = null
        private var tmpIn: Allocation? = null
        private var tmpOut: Allocation? = null

        init {
                var scale = 1f
                // ScriptIntrinsicBlur supports radii up to 25, so larger radii are emulated by downscaling
                if(maxBlurRadius > 25) {
                        // For example, maxBlurRadius 50 gives scale 0.5, so a 1000x800 image is
                        // blurred at 500x400 with radius 25, which roughly matches a radius of 50
                        // at full size.
                        scale = 25f / maxBlurRadius.toFloat()
                        bitmapScaled = Bitmap.createScaledBitmap(image,
                                (image.width * scale).toInt(),
                                (image.height * scale).toInt(), true)
                        image = bitmapScaled ?: image
                        maxBlurRadius = 25
                }

                width = Math.round(image.width * scale)
                height = Math.round(image.height * scale)
                // The output bitmap has the same size as image, so tmpOut matches the size of
                // tmpIn.
                outputBitmap = Bitmap.createBitmap(image)
                rs = RenderScript.create(context)
                intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
                tmpIn = Allocation.createFromBitmap(rs, image)
                tmpOut = Allocation.createFromBitmap(rs, outputBitmap)
                intrinsicBlur?.setInput(tmpIn)
        }


        fun blur(blurRadiusPercent: Float): Bitmap? {
                // The radius runs from 1 at percent 0 up to maxBlurRadius at percent 1, limited to
                // 25. For example, maxBlurRadius 10 with percent 0.5 gives 1 + 9 * 0.5 = 5.5.
                intrinsicBlur?.setRadius(1f + (maxBlurRadius-1).clamp(0, 24) * blurRadiusPercent)
                intrinsicBlur?.forEach(tmpOut)
                // The same outputBitmap is overwritten and returned on every call, so a bitmap
                // returned earlier changes when blur is called again.
                tmpOut?.copyTo(outputBitmap)
                return outputBitmap
        }

        fun recycle() {
                outputBitmap?.recycle()
                bitmapScaled?.recycle()
                rs?.destroy()
                intrinsicBlur?.destroy()
                tmpIn?.destroy()
                tmpOut?.destroy()
        }

}
