/*
 * Keeps the current brush settings in mutable fields and hands out factory lambdas that each build
 * a new drawing item from those settings when invoked. The lambdas take start and end coordinates
 * and a MotionEvent, but the shown ones ignore them and read the fields at call time, so settings
 * must be assigned before the lambda runs. Image-based brushes are prepared by
 * createBrushWithTint, which tints, scales, rotates and optionally blurs the bitmap through
 * fastblur16, or by createBitmapWithTint, which builds a tinted texture for a repeating shader.
 * Without a context, both helpers fall back to 1x1 bitmaps.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.view.MotionEvent

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.maxSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.minSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.BitmapUtils

import kotlin.math.hypot
import kotlin.math.max

class BrushesFactory(
) {

    /**
     * Returns whatever bitmapSource yields, or a new 1x1 ARGB_8888 bitmap when there is no source
     * or it returns null, so callers such as eraseBrush always get a bitmap.
     */
    fun getBitmap(): Bitmap {
        return bitmapSource?.invoke() ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /**
     * Draws the resource bitmap into a same-size ARGB bitmap at the flow alpha, then fills it with
     * targetColor using SRC_IN so only the drawn shape's alpha survives. A null context or any
     * Throwable yields a 1x1 bitmap.
     */
    private fun createBitmapWithTint(bitmapResId: Int): Bitmap {
        try {
            return context?.run {
                val brush1 = resources.getDrawable(bitmapResId) as BitmapDrawable

                brush1.bitmap.run {
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }.apply {
                    setHasAlpha(true)
                }.run {
                    val paint = Paint().apply {
                        isAntiAlias = true
                        isFilterBitmap = true
                        // With flowPercent 0.5 this gives (255 * 0.5).toInt() = 127, because toInt
                        // truncates 127.5; a null flowPercent gives 255.
                        alpha = (255 * (flowPercent ?: 1f)).toInt()
                    }
                    val canvas = Canvas(this)
                    canvas.drawBitmap(brush1.bitmap, 0f, 0f, paint)
                    // SRC_IN replaces the colour channels with targetColor and keeps the alpha
                    // already scaled by the flow paint.
                    canvas.drawColor(targetColor, PorterDuff.Mode.SRC_IN)
                    this
                }
            } ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    /**
     * Builds a stamp drawable from a brush resource. The copy is tinted with SRC_IN, and the
     * optional shadow is then drawn on top untinted. The result is scaled, passed to
     * BitmapUtils.rotateBitmap with 90, optionally blurred, and centred on the origin.
     */
    private fun createBrushWithTint(brushResId: Int, brushShadowResId: Int?): BitmapDrawable {
        context?.also { ctx ->
            val brush = (ctx.resources.getDrawable(brushResId)) as BitmapDrawable
            val brushWithColor: Bitmap = brush.bitmap
            val mutableBitmap = brushWithColor.copy(Bitmap.Config.ARGB_8888, true)
            Canvas(mutableBitmap).also { canvas ->
                canvas.drawColor(targetColor, PorterDuff.Mode.SRC_IN)
                brushShadowResId?.also { brushShadow ->
                    (ctx.resources.getDrawable(brushShadow) as BitmapDrawable).also {
                        canvas.drawBitmap(it.bitmap, 0f, 0f, null)
                    }
                }
            }
            // The scale is the ratio of brushSize to mutableBitmap.minSize, capped at 1, so the
            // bitmap is only ever shrunk. For example, brushSize 40 and minSize 200 give 0.2,
            // while minSize 30 gives 1.33, which is capped to 1.
            val scale = (brushSize * 1f / mutableBitmap.minSize).coerceAtMost(1f)
            var brushTintBitmap = BitmapUtils.rotateBitmap(mutableBitmap, 90, scale, scale)
            // With blurPercent 0.5 and a 40px short side, radius is 0.5 * 40 / 4 = 5.
            // ScriptIntrinsicBlur accepts radii only up to 25. A larger radius is capped at 25 so
            // fastblur16 still blurs the padded bitmap.
            var brushBlurRadius = ((blurPercent ?: 0f) * brushTintBitmap.minSize / 4f).toInt().coerceAtMost(25)
            // A null or small blurPercent truncates the radius to 0, which skips the blur and the
            // padding entirely.
            if (brushBlurRadius > 0) {
                // padding so the blur is not clipped at the edges
                val brushBlurBitmap = Bitmap.createBitmap(
                    brushBlurRadius * 2 + brushTintBitmap.width,
                    brushBlurRadius * 2 + brushTintBitmap.height,
                    Bitmap.Config.ARGB_8888
                )
                Canvas(brushBlurBitmap).also {
                    // The bitmap is drawn at offset (radius, radius), so the extra margin is split
                    // evenly on all four sides.
                    it.drawBitmap(brushTintBitmap, brushBlurRadius.toFloat(), brushBlurRadius.toFloat(), null)
                }
                if (brushBlurBitmap != brushTintBitmap) {
                    // The unpadded bitmap has already been copied into the padded one, so it is no
                    // longer needed here.
                    brushTintBitmap.recycleSafe()
                }
                // recycleSource is true, so fastblur16 recycles the padded bitmap once it has made
                // its copy, even when the blur itself failed.
                brushTintBitmap = brushBlurBitmap.fastblur16(
                    radius = brushBlurRadius,
                    ctx = ctx,
                    true
                )
            }
            var drawableBrush = BitmapDrawable(ctx.resources, brushTintBitmap)
            val brushScale = drawableBrush.run {
                // Float brushSize divided by the Int intrinsic sizes gives a float ratio. For
                // intrinsic 40x60 and brushSize 40 this is max(1.0, 0.667) = 1.0.
                max(brushSize / intrinsicWidth, brushSize / intrinsicHeight)
            }
            drawableBrush.invalidateSelf()
            // The bounds are centred on (0,0): for 40x60 at scale 1.0 they run -20..20
            // horizontally and -30..30 vertically, because w - w/2f equals w/2f.
            drawableBrush.setBounds(
                Rect(
                    (-drawableBrush.intrinsicWidth / 2f * brushScale).toInt(),
                    (-drawableBrush.intrinsicHeight / 2f * brushScale).toInt(),
                    ((drawableBrush.intrinsicWidth - (drawableBrush.intrinsicWidth / 2f)) * brushScale).toInt(),
                    ((drawableBrush.intrinsicHeight - (drawableBrush.intrinsicHeight / 2f)) * brushScale).toInt()
                )
            )
            // Applies the flow value to the stamp's paint, separately from the flow alpha set on
            // the other items.
            drawableBrush.paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            return drawableBrush
        }
        // no context
        return BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }

    /**
     * Copies the receiver into a mutable bitmap, runs ScriptIntrinsicBlur with U8_4 elements
     * (which fit the ARGB_8888 input built by the caller) and copies the output into that copy. If
     * the blur throws, the unblurred copy is returned. If the copy itself throws, the receiver is
     * returned unchanged and is not recycled.
     */
    private fun Bitmap.fastblur16(radius: Int, ctx: Context, recycleSource: Boolean = false): Bitmap {
        try {
            //mutable copy that receives the blurred result
            val bitmap = this.copy(this.config, true)
            var rs: RenderScript? = null
            try {
                //initing rs script
                rs = RenderScript.create(ctx)

                //allocate memory for Renderscript to work with
                val input =
                    Allocation.createFromBitmap(rs, this, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT)
                // The output allocation reuses the input's type, so output.copyTo fits the
                // same-size, same-config copy.
                val output = Allocation.createTyped(rs, input.type)
                //load up blur script
                val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))

                //set blur radius
                script.setRadius(radius.toFloat())

                //start
                script.setInput(input)
                script.forEach(output)

                //save result in bitmap
                output.copyTo(bitmap)
                script.destroy()
                input.destroy()
                output.destroy()
            } catch (t: Throwable) {
                t.printStackTrace()
            } finally {
                // The finally block releases the RenderScript context whether or not the blur
                // succeeded.
                rs?.destroy()
            }
            // The source is recycled only when requested and only when it is a different object
            // from the returned bitmap.
            if (recycleSource && this != bitmap) {
                this.recycleSafe()
            }
            return bitmap
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return this
    }

    /**
     * Read by shapeOval, shapeRect and shapeLine to choose FILL or STROKE.
     */
    var isFilledShapes = false
    var targetColor: Int = Color.RED
    /**
     * The blur radius is blurPercent times the stamp's minSize divided by 4, capped at 25; a null
     * value means no blur.
     */
    var blurPercent: Float? = null
    /**
     * Multiplied by 255 to give the alpha for every item. A null value means 255 in most places,
     * but brush6's draw falls back to 0.25, which gives 63.
     */
    var flowPercent: Float? = null
    var isRotateBrush: Boolean? = null
    /**
     * Multiplied by 360 to give randomRotateDegrees. When null, brush5 uses 1 (a full 360) and
     * brush2, brush6 and brush7 use 0.
     */
    var randomRotatePercent: Float? = null
    /**
     * Passed as the step of DrawablePathItem. When null, it defaults to 0.25, except in brush6,
     * where it defaults to 0.
     */
    var stepPercent: Float? = null
    /**
     * Supplies resources and the RenderScript context; while null, the image brushes get 1x1
     * placeholders.
     */
    var context: Context? = null
    var bitmapSource: (() -> Bitmap?)? = null
    /**
     * bitmapSource is still null when this initializer runs, so brushSize always starts at 40.
     * Assigning bitmapSource later does not recompute it.
     */
    var brushSize = bitmapSource?.invoke()?.run { maxSize / 30f } ?: 40f

    /**
     * Each call asks getBitmap for the current image and uses brushSize as the eraser stroke
     * width.
     */
    fun eraseBrush(): (Float, Float, Float, Float, MotionEvent) -> DrawableItem = { _, _, _, _, _ ->
        EraseItem(getBitmap()).apply {
            paint.strokeWidth = brushSize
        }
    }

    /**
     * arrow2 and arrow3 build exactly the same ArrowItem configuration as this one.
     */
    fun arrow1(): (Float, Float, Float, Float, MotionEvent) -> ArrowItem = { _, _, _, _, _ ->
        ArrowItem().apply {
            paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.color = targetColor
            paint.strokeWidth = brushSize
        }
    }

    fun arrow2(): (Float, Float, Float, Float, MotionEvent) -> ArrowItem = { _, _, _, _, _ ->
        ArrowItem().apply {
            paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.color = targetColor
            paint.strokeWidth = brushSize
        }
    }

    fun arrow3(): (Float, Float, Float, Float, MotionEvent) -> ArrowItem = { _, _, _, _, _ ->
        ArrowItem().apply {
            paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.color = targetColor
            paint.strokeWidth = brushSize
        }
    }

    /**
     * The style follows isFilledShapes as it is when the lambda runs, not when shapeOval was
     * called.
     */
    fun shapeOval(): (Float, Float, Float, Float, MotionEvent) -> OvalItem = { _, _, _, _, _ ->
        OvalItem().apply {
            paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.color = targetColor
            paint.strokeWidth = brushSize
            paint.style = if (isFilledShapes) {
                Paint.Style.FILL
            } else {
                Paint.Style.STROKE
            }
        }
    }

    fun shapeRect(): (Float, Float, Float, Float, MotionEvent) -> RectItem = { _, _, _, _, _ ->
        RectItem().apply {
            paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.color = targetColor
            paint.strokeWidth = brushSize
            paint.style = if (isFilledShapes) {
                Paint.Style.FILL
            } else {
                Paint.Style.STROKE
            }
        }
    }

    /**
     * Builds an ArrowItem like the arrow factories, but also applies the fill or stroke style.
     */
    fun shapeLine(): (Float, Float, Float, Float, MotionEvent) -> ArrowItem = { _, _, _, _, _ ->
        ArrowItem().apply {
            paint.alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.color = targetColor
            paint.strokeWidth = brushSize
            paint.style = if (isFilledShapes) {
                Paint.Style.FILL
            } else {
                Paint.Style.STROKE
            }
        }
    }

    /**
     * brush1 is configured identically. The flow alpha is stored both in the item's own alpha
     * field and on its paint.
     */
    fun defaultBrush(): (Float, Float, Float, Float, MotionEvent) -> DrawableItem = { sX, sY, eX, eY, e ->
        PathItem2().apply {
            alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.alpha = alpha
            paint.color = targetColor
            paint.strokeWidth = brushSize
        }
    }

    fun brush1(): (Float, Float, Float, Float, MotionEvent) -> DrawableItem = { sX, sY, eX, eY, e ->
        PathItem2().apply {
            alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.alpha = alpha
            paint.color = targetColor
            paint.strokeWidth = brushSize
        }
    }

    /**
     * createBrushWithTint runs on every invocation, so each stroke rebuilds and reblurs the brush3
     * stamp with its brush3_s shadow.
     */
    fun brush2(): (Float, Float, Float, Float, MotionEvent) -> DrawablePathItem = { sX, sY, eX, eY, e ->
        DrawablePathItem(
            createBrushWithTint(R.drawable.brush3, R.drawable.brush3_s),
            stepPercent ?: 0.25f,
            isRotatable = isRotateBrush ?: true,
            randomRotateDegrees = (randomRotatePercent ?: 0f) * 360f
        )
    }

    fun brush3(): (Float, Float, Float, Float, MotionEvent) -> PathItem2 = { sX, sY, eX, eY, e ->
        PathItem2().apply {
            alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.alpha = alpha
            paint.color = targetColor
            paint.strokeWidth = brushSize
            // triangles stamped along the path
            paint.pathEffect = PathDashPathEffect(
                Path().apply {
                    // With brushSize 40, the triangle has vertices (0,-20), (40,0) and (0,20), is
                    // stamped every 60 px (1.5 x brushSize), and ROTATE turns each stamp to follow
                    // the path direction.
                    moveTo(0f, -brushSize / 2f)
                    lineTo(brushSize, 0f)
                    lineTo(0f, brushSize / 2f)
                    close()
                },
                brushSize * 1.5f,
                0f,
                PathDashPathEffect.Style.ROTATE
            )
        }
    }

    fun brush4(): (Float, Float, Float, Float, MotionEvent) -> PathItem2 = { sX, sY, eX, eY, e ->
        PathItem2().apply {
            alpha = (255 * (flowPercent ?: 1f)).toInt()
            paint.alpha = alpha
            paint.color = targetColor
            paint.strokeWidth = brushSize
            // A rectangle 1 px wide and brushSize tall is stamped every 1 px with TRANSLATE, so it
            // never turns. A horizontal run is therefore brushSize thick, while a vertical run is
            // about 1 px thick.
            paint.pathEffect = PathDashPathEffect(
                Path().apply {
                    addRect(
                        0f,
                        -brushSize / 2f,
                        1f,
                        brushSize / 2f,
                        Path.Direction.CCW
                    )
                },
                1f,
                0f,
                PathDashPathEffect.Style.TRANSLATE
            )
        }
    }

    /**
     * No shadow resource is passed, and a null randomRotatePercent here means full 360-degree
     * random rotation.
     */
    fun brush5(): (Float, Float, Float, Float, MotionEvent) -> DrawablePathItem = { sX, sY, eX, eY, e ->
        DrawablePathItem(
            createBrushWithTint(R.drawable.brush33, null),
            stepPercent ?: 0.25f,
            isRotatable = isRotateBrush ?: true,
            randomRotateDegrees = (randomRotatePercent ?: 1f) * 360f
        )
    }

    /**
     * The 100 random points are drawn from a brushSize square, and only those inside the inscribed
     * circle are kept, which is about pi/4, or roughly 78, on average. The pattern is fixed once
     * per invocation, so every stamp in a stroke repeats it.
     */
    fun brush6(): (Float, Float, Float, Float, MotionEvent) -> DrawablePathItem = { sX, sY, eX, eY, e ->
        val brushDrawableStar = object : Drawable() {
            // random dots inside a circle of the brush size
            val points =
                (1..100)
                    .map {
                        ((Math.random() - 0.5) * brushSize) to ((Math.random() - 0.5) * brushSize)
                    }
                    .filter { hypot(it.first, it.second) < brushSize / 2.0 }
                    .flatMap { point ->
                        listOf(
                            point.first.toFloat(),
                            point.second.toFloat()
                        )
                    }
                    .toFloatArray()

            val paint = Paint().apply {
                alpha = ((flowPercent ?: 1f) * 255f).toInt()
                color = targetColor
                isAntiAlias = true
            }

            override fun setAlpha(alpha: Int) {
                paint.alpha = alpha
            }

            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

            override fun setColorFilter(colorFilter: ColorFilter?) {

            }

            // Because draw re-derives the alpha from flowPercent, a value set through setAlpha
            // does not survive into drawing. drawPoints uses the paint's default stroke width.
            override fun draw(canvas: Canvas) {
                paint.alpha = ((flowPercent ?: 0.25f) * 255f).toInt()
                canvas.drawPoints(points, paint)
            }

            // Reads brushSize live, whereas the bounds below are computed once from its value at
            // invocation.
            override fun getIntrinsicWidth(): Int = brushSize.toInt()

            override fun getIntrinsicHeight(): Int = brushSize.toInt()
        }

        brushDrawableStar.invalidateSelf()
        brushDrawableStar.setBounds(
            Rect(
                (-brushDrawableStar.intrinsicWidth / 2f).toInt(),
                (-brushDrawableStar.intrinsicHeight / 2f).toInt(),
                (brushDrawableStar.intrinsicWidth - (brushDrawableStar.intrinsicWidth / 2f)).toInt(),
                (brushDrawableStar.intrinsicHeight - (brushDrawableStar.intrinsicHeight / 2f)).toInt()
            )
        )

        val item2 = DrawablePathItem(
            brushDrawableStar,
            stepPercent ?: 0f,
            randomRotateDegrees = (randomRotatePercent ?: 0f) * 360f,
            isRotatable = isRotateBrush ?: false
        )

        item2
    }

    /**
     * The chalk texture is tinted once per invocation and tiled through a BitmapShader. brushSize_
     * fixes the stamp size for the whole stroke even if brushSize changes afterwards.
     */
    fun brush7(): (Float, Float, Float, Float, MotionEvent) -> DrawablePathItem = { sX, sY, eX, eY, e ->
        val chalkBitmap = createBitmapWithTint(R.drawable.brush_chalk)

        val paintChalk = Paint().apply {
            isAntiAlias = true
            shader = BitmapShader(chalkBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        }
        val brushSize_ = brushSize
        val brushDrawableChalk = object : Drawable() {

            override fun setAlpha(alpha: Int) {
                paintChalk.alpha = alpha
            }

            override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

            override fun setColorFilter(colorFilter: ColorFilter?) {

            }

            override fun draw(canvas: Canvas) {
                // keep the texture fixed to the canvas instead of moving with the stamp
                (paintChalk.shader as? BitmapShader)?.setLocalMatrix(canvas.matrix.invert())
                // The circle is centred on the origin, matching the bounds that centre this
                // drawable on (0,0).
                canvas.drawCircle(
                    0f,
                    0f,
                    brushSize_ / 2f,
                    paintChalk
                )
            }

            override fun getIntrinsicWidth(): Int = brushSize_.toInt()

            override fun getIntrinsicHeight(): Int = brushSize_.toInt()
        }

        brushDrawableChalk.invalidateSelf()
        brushDrawableChalk.setBounds(
            Rect(
                (-brushDrawableChalk.intrinsicWidth / 2f).toInt(),
                (-brushDrawableChalk.intrinsicHeight / 2f).toInt(),
                (brushDrawableChalk.intrinsicWidth - (brushDrawableChalk.intrinsicWidth / 2f)).toInt(),
                (brushDrawableChalk.intrinsicHeight - (brushDrawableChalk.intrinsicHeight / 2f)).toInt()
            )
        )
        val item2 = DrawablePathItem(
            brushDrawableChalk,
            stepPercent ?: 0.25f,
            randomRotateDegrees = (randomRotatePercent ?: 0f) * 360f,
            isRotatable = isRotateBrush ?: false
        )
        item2
    }

}
