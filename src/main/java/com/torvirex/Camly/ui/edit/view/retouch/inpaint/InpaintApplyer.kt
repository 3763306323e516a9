/*
 * Removes stroked-over areas of a bitmap by filling them with patches copied from elsewhere in the
 * same image. For each layer, the strokes are drawn into a mask. If the layer has no cached copy
 * rects yet, the CImg inpainting runs on a downscaled copy and returns source/target point pairs.
 * These pairs become normalized rectangle pairs stored on the layer. drawCopyRects then cuts the
 * mask and a pattern out of a copy of the image and fills the holes from the source rects. Layers
 * are applied in order, each one working on the previous layer's output.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.Log

import com.torvirex.Camly.R

import ru.zenberen.cimg.CImg

import kotlin.math.max

class InpaintApplyer(val context: Context) {

    fun apply(srcBitmap_in: Bitmap, layer: InpaintLayer): Bitmap = apply(srcBitmap_in, arrayListOf(layer))

    fun apply(srcBitmap_in: Bitmap, model: InpaintModel): Bitmap = apply(srcBitmap_in, model.layers)

    /**
     * The mask bitmap is allocated once and reused for every layer, which works because
     * drawLinesAtMask clears it before drawing. The first result is a copy, so the caller's bitmap
     * is never recycled here.
     */
    fun apply(srcBitmap_in: Bitmap, layers: List<InpaintLayer>): Bitmap {
        val maskBitmap = Bitmap.createBitmap(srcBitmap_in.width, srcBitmap_in.height, Bitmap.Config.ARGB_8888)
        var result = srcBitmap_in.copy(Bitmap.Config.ARGB_8888, true)

        layers.forEach {
            val resultTemp = apply(result, maskBitmap, it)
            // A layer with no lines returns its input unchanged, so only intermediates that were
            // actually replaced get recycled.
            if (result != resultTemp) result.recycleSafe()
            result = resultTemp
        }
        maskBitmap.recycleSafe()

        return result
    }

    fun apply(srcBitmap_in: Bitmap, maskBitmap_in: Bitmap, layer: InpaintLayer): Bitmap {
        // Returns the same instance, which the list overload relies on to avoid recycling a bitmap
        // it still uses.
        if (layer.lines.size <= 0) return srcBitmap_in

        drawLinesAtMask(maskBitmap_in, layer.lines.toFloatArray(), layer.radius)

        val copyRects = layer.copyRects
        if (copyRects == null || copyRects.isEmpty()) {
            // Even indices of lines are normalized X values and odd indices are Y values; both are
            // scaled to pixels to find the stroke bounding box.
            val x = layer.lines.filterIndexed { index, _ -> index % 2 == 0 }.map { it * srcBitmap_in.width }
            val y = layer.lines.filterIndexed { index, _ -> index % 2 == 1 }.map { it * srcBitmap_in.height }
            val dirtRect = RectF(x.min()!!, y.min()!!, x.max()!!, y.max()!!)
            // The box is grown by the brush radius, taken as a fraction of the width, and then by
            // lookup_size pixels.
            dirtRect.inset(-layer.radius * srcBitmap_in.width, -layer.radius * srcBitmap_in.width)
            dirtRect.inset(-layer.params.lookup_size.toFloat(), -layer.params.lookup_size.toFloat())

            // The factor maps the box's larger side to max_image_size and is capped at 1, so the
            // image is never upscaled. For example, a 2000x800 box with a max of 500 gives 0.25,
            // and the whole image, not just the box, is scaled by it.
            var scaleDown = (layer.params.max_image_size * 1f / max(dirtRect.width(), dirtRect.height()))
            if (scaleDown > 1) scaleDown = 1f
            Log.e("TAG", "dirtRect=" + dirtRect.width() + "x" + dirtRect.height() + "   scaleDown=" + scaleDown)

            // Stored on the layer, so later calls reuse these normalized rects and skip
            // inpainting.
            layer.copyRects = getCopyRects(srcBitmap_in, maskBitmap_in, layer.params, scaleDown).toMutableList()
        }
        return drawCopyRects(srcBitmap_in, maskBitmap_in, layer.copyRects, context)
    }

    fun drawCopyRects(srcBitmap_in: Bitmap, maskBmp_in: Bitmap, copyRects_in: List<CopyRect>, context: Context): Bitmap {
        val xMax = srcBitmap_in.width - 1
        val yMax = srcBitmap_in.height - 1

        // The rects are cloned before being scaled to pixels, so the layer's stored normalized
        // rects stay unchanged.
        val copyRects = copyRects_in.map { it.clone() }
        copyRects.forEach { r ->
            r.first.scale(xMax, yMax)
            r.second.scale(xMax, yMax)
        }

        val dst = srcBitmap_in.copy(Bitmap.Config.ARGB_8888, true)
        val w = dst.width
        val h = dst.height
        val dstRect = Rect(0, 0, w, h)
        val canvas = Canvas(dst)

        val brickBitmap = (context.resources.getDrawable(R.drawable.inpaint_pattern) as BitmapDrawable).bitmap
        val bw = brickBitmap.width
        val bh = brickBitmap.height
        val brickRect = Rect(0, 0, bw, bh)

        // Paint() is anti-aliased on newer platforms; soft patch edges would let the object show
        // through the final DST_OVER as seams.
        var paint = Paint()
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        paint.isAntiAlias = false

        var paint2 = Paint()
        paint2.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
        paint2.isAntiAlias = false

        // DST_OUT erases the destination wherever the mask is opaque, leaving holes over the
        // stroked area.
        canvas.drawBitmap(maskBmp_in, null, dstRect, paint)

        copyRects.forEach { pb ->
            canvas.drawBitmap(brickBitmap, brickRect, pb.second, paint)
            canvas.drawBitmap(srcBitmap_in, pb.first.toRect(), pb.second, paint2)
        }

        // Any pixels still transparent after all patches are drawn are filled from the original
        // image.
        canvas.drawBitmap(srcBitmap_in, 0f, 0f, paint2)
        return dst
    }

    fun getCopyRects(srcBitmap_in: Bitmap, maskBmp_in: Bitmap, params: InpaintParams = InpaintParams(), scaleDown: Float): List<CopyRect> {
        // The mask is scaled to exactly the source's scaled size, so the native call gets matching
        // dimensions.
        var srcBitmap = Bitmap.createScaledBitmap(srcBitmap_in, (srcBitmap_in.width * scaleDown).toInt(), (srcBitmap_in.height * scaleDown).toInt(), true)
        var maskBmp = Bitmap.createScaledBitmap(maskBmp_in, (srcBitmap_in.width * scaleDown).toInt(), (srcBitmap_in.height * scaleDown).toInt(), true)

        if (srcBitmap.config != Bitmap.Config.ARGB_8888 || !srcBitmap.isMutable) throw IllegalArgumentException("srcBitmap must be ARGB_8888 and mutable")
        if (maskBmp.config != Bitmap.Config.ARGB_8888 || !maskBmp.isMutable) throw IllegalArgumentException("maskBmp must be ARGB_8888 and mutable")
        // This is the output buffer for the native call; only the returned point list is used, so
        // it is recycled right away.
        val dstBitmap = maskBmp.copy(Bitmap.Config.ARGB_8888, true)

        val path_targets = CImg.inpaintBitmap(
                srcBitmap, maskBmp, dstBitmap,
                params.patch_size, params.lookup_size, params.lookup_factor, params.lookup_increment,
                params.blend_size, params.blend_threshold, params.blend_decay,
                params.blend_scales, params.is_blend_outer
        )

        // A scaled bitmap is recycled only when scaling produced a bitmap separate from the input.
        if (srcBitmap != srcBitmap_in) srcBitmap.recycleSafe()
        if (maskBmp != maskBmp_in) maskBmp.recycleSafe()
        dstBitmap.recycleSafe()

        // each group of four values: source point X, Y and target point X, Y
        val targets = path_targets.buffer(4).map {
            Point(it[0].toInt(), it[1].toInt()) to Point(it[2].toInt(), it[3].toInt())
        }

        val p2 = params.patch_size * 1f / 2
        // Points are in scaled-down pixels. With patch_size 9 and scaleDown 0.5, the point (100,
        // 50) gives 95.5..104.5 x 45.5..54.5, then 191..209 x 91..109 at full size, and is then
        // divided by the width and height.
        val scaleUp = 1f / scaleDown
        val scaleXto01 = 1f / srcBitmap_in.width
        val scaleYto01 = 1f / srcBitmap_in.height
        // patch-sized rect around the point, mapped back to full size and normalized to 0..1
        val pointToRect = { p: Point ->
            RectF(-p2, -p2, p2, p2).translate(p.x, p.y).scale(scaleUp, scaleUp).scale(scaleXto01, scaleYto01).clamp01()
        }

        return targets.map { CopyRect(pointToRect(it.first), pointToRect(it.second)) }
    }

    fun drawLinesAtMask(maskBitmap: Bitmap, lines_in: List<Float>, radius: Float, color: Int = Color.WHITE, isAntiAliasing: Boolean = false) {
        drawLinesAtMask(maskBitmap, lines_in.toFloatArray(), radius, color, isAntiAliasing)
    }

    /**
     * The canvas is cleared before drawing because MULTIPLY with a transparent color zeroes every
     * pixel, so strokes from an earlier layer sharing this mask never carry over.
     */
    fun drawLinesAtMask(maskBitmap: Bitmap, lines_in: FloatArray, radius: Float, color: Int = Color.WHITE, isAntiAliasing: Boolean = false) {
        val maskCanvas = Canvas(maskBitmap)
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)

        val w = maskBitmap.width
        val h = maskBitmap.height
        // The radius is a fraction of the bitmap width, so a mask of any size gets a proportional
        // stroke.
        val strokeWidth = radius * w

        val lines = lines_in.buffer(2).fold(mutableListOf<Float>()) { arr, point ->
            arr.addAll(arrayListOf(
                    point[0] * w,
                    point[1] * h
            ))
            arr
        }

        // Canvas.drawLines reads four values per segment. With antialiasing off by default, each
        // mask pixel is either the stroke color or untouched.
        val paint = Paint().also {
            it.color = color
            it.strokeCap = Paint.Cap.ROUND
            it.isAntiAlias = isAntiAliasing
            it.strokeWidth = strokeWidth
        }
        // все элементы списка "lines" поочередно - координаты X и Y
        maskCanvas.drawLines(lines.toFloatArray(), paint)
    }
}
