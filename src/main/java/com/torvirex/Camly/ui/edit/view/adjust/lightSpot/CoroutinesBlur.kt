/*
 * Builds a normal map from a bitmap on the CPU with RenderScript. Every script, allocation and
 * bitmap is lazy, so the first call to updateAll creates the whole chain at the size of the scaled
 * copy. In updateAll, the source is blurred, turned into normals, and the normals are blurred
 * again, with each stage writing to the allocation the next stage reads. The four percent and
 * scale fields must be set before updateAll to take effect. recycleAll releases the RenderScript
 * objects and any scaled copies that are not the caller's bitmap.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.Float2
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur

import com.valneria.android.filters.scripts.ScriptC_normales_map_filter_
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe

class CoroutinesBlur(private val bitmapSrc: Bitmap, private val context: Context, private val scalePercent:Float = 0.25f) {

    private val renderScript: RenderScript by lazy { RenderScript.create(context) }
    private val preBlurScript: ScriptIntrinsicBlur by lazy {
        ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)).apply {
            setInput(allocationSrc)
        }
    }
    private val normalsScript: ScriptC_normales_map_filter_ by lazy {
        ScriptC_normales_map_filter_(renderScript).apply {
            set_inTexture(allocationBlur)
        }
    }
    private val postBlurScript: ScriptIntrinsicBlur by lazy {
        ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript)).apply {
            setInput(allocationNormals)
        }
    }

    /**
     * All four allocations are built from the same scaled bitmap, so each stage works on buffers
     * of one size.
     */
    private val allocationSrc: Allocation by lazy { Allocation.createFromBitmap(renderScript, bitmapOrigCopy)}
    private val allocationBlur: Allocation by lazy { Allocation.createFromBitmap(renderScript, bitmapOrigCopy) }
    private val allocationNormals: Allocation by lazy { Allocation.createFromBitmap(renderScript, bitmapOrigCopy) }
    private val allocationNormalsBlur: Allocation by lazy { Allocation.createFromBitmap(renderScript, bitmapOrigCopy) }

    /**
     * For a 1600×1200 source and the default 0.25, this gives a 400×300 copy.
     */
    private val bitmapOrigCopy: Bitmap by lazy {
        Bitmap.createScaledBitmap(
            bitmapSrc,
            (bitmapSrc.width * scalePercent).toInt(),
            (bitmapSrc.height * scalePercent).toInt(),
            true
        )
    }

    val bitmapResultCopy: Bitmap by lazy {
        Bitmap.createScaledBitmap(
            bitmapSrc,
            (bitmapSrc.width * scalePercent).toInt(),
            (bitmapSrc.height * scalePercent).toInt(),
            true
        )
    }


    var preBlurPercent = 1f
    var heightScale = 1f
    var postBlurPercent = 1f
    var gridStepSubscale = 1f


    fun recycleAll() {

        safe { 
            renderScript.destroy()
        }
        safe {
            preBlurScript.destroy()
        }
        safe { 
            allocationSrc.destroy()
        }
        safe { 
            allocationBlur.destroy()
        }
        safe { 
            allocationNormals.destroy()
        }
        safe { 
            allocationNormalsBlur.destroy()
        }
        // Guards against recycling the caller's bitmap if the scaled copy turns out to be the same
        // object.
        if (bitmapResultCopy != bitmapSrc) { 
            bitmapResultCopy.recycleSafe() 
        }
        if (bitmapOrigCopy != bitmapSrc) { 
            bitmapOrigCopy.recycleSafe() 
        }
    }


    // Blurs the source, builds a normal map from it, blurs the normals and writes them into bitmapResultCopy
    fun updateAll() {
        // This maps 0..1 to a radius of 1..25, so 0 still blurs slightly and 1 gives 25.
        preBlurScript.setRadius(1f + 24f * preBlurPercent)
        preBlurScript.forEach(allocationBlur)

        // One texel in normalized coordinates, times the subscale: a 400-wide copy with subscale 2
        // gives a step of 0.005.
        normalsScript.set_stepSize(Float2(1f / bitmapOrigCopy.width * gridStepSubscale, 1f / bitmapOrigCopy.height * gridStepSubscale))
        normalsScript.set_heightsPrescale(heightScale)
        // Reads the pre-blurred heights and fills allocationNormals, which postBlurScript already
        // has set as its input.
        normalsScript.invoke_filter(postBlurScript, allocationBlur, allocationNormals)

        postBlurScript.setRadius(1f + 24f * postBlurPercent)
        postBlurScript.forEach(allocationNormalsBlur)

        allocationNormalsBlur.copyTo(bitmapResultCopy)
    }

}
