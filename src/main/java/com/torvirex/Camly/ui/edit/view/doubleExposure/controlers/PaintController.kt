/*
 * Turns touch strokes into brush, eraser or colour-wand edits on the active sticker's fast mask,
 * and draws the brush cursor. onTouchEvent tracks a drag threshold and a none/draw state, then
 * calls onDrawStart, onDrawMove and onDrawEnd. drawPointsLine maps view points into fast-mask
 * pixels and spaces stamps along the path. drawCircleAbstract paints each stamp. Every stamp,
 * clear or inversion is appended to the shared drawActions log as a replayable closure. Undo/redo
 * items capture copies of that log and restore a mask either from a PNG saved under a name hashed
 * from the list, or by replaying closures.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.MotionEvent

import com.torvirex.Camly.ui.edit.view.adjust.paint.QueueLinearFloodFiller
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.mapPoint
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItemWithMask
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.edit.view.doubleExposure.views.FingerSizeDialogController
import com.torvirex.Camly.ui.edit.view.doubleExposure.views.isCancelAction
import com.torvirex.Camly.utils.Utils

import java.io.File

/**
 * All mask access goes through currentPngItem, which is re-read from the image view's active
 * sticker controller on every use, so edits follow whichever sticker is selected.
 */
class PaintController(val imageView: DoubleExposureImageView?) {

    /**
     * draw lasts from onDrawStart until onDrawEnd.
     */
    enum class State {
        none, draw
    }

    /**
     * Wand modes flood-fill by colour, paint adds a soft disk, erase clears one; none disables
     * touch handling and the cursor.
     */
    enum class Mode {
        wand_erase, wand, paint, erase, none
    }

    companion object {
        /**
         * Radii are stored in dp; the settings dialog sees them as a fraction of this, e.g. 25dp
         * is 0.5.
         */
        val POINT_EXTERNAL_RADIUS_MAX = 50f
    }

    val context: Context? get() = imageView?.context
    val stickerController: StickerController? get() = imageView?.stickerController
    val currentController: Controller? get() = stickerController?.getCurentController()
    /**
     * Null when no controller is active or its item has no mask; drawing paths then return early.
     */
    val currentPngItem get() = currentController?.item as? PngItemWithMask

    var mode = Mode.none
    private var state = State.none

    private var lastTouchPoint: PointF? = null
    /**
     * Last stamped point in view coordinates; null marks a fresh stroke, so the next move stamps
     * once instead of interpolating.
     */
    private var lastTouchPointDrawed: PointF? = null

    var pressDownPoint: PointF? = null
    /**
     * Becomes true once a single-finger drag leaves pressDownPoint by more than trashHold; only
     * then do moves draw.
     */
    var isOutOfTrshHolder: Boolean = false
    /**
     * Computed once at construction from the image view's context.
     */
    val trashHold = Utils.dpToPx(8f, context)

    /**
     * Defaults are 25dp outer and 12.5dp inner.
     */
    var pointExternalRadius = POINT_EXTERNAL_RADIUS_MAX / 2f
    var pointInnerRadius = POINT_EXTERNAL_RADIUS_MAX / 4f
    /**
     * Used as the paint stamp's centre opacity, e.g. 0.5 gives alpha 127.
     */
    var pointAlpha = 0.5f
    var pointAreaVisibility = true

    val paint: Paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }
    val porterDuffMultiply: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
    val porterDuffSrcOver: PorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OVER)

    /**
     * Supplies the gradient for each paint stamp, keyed by centre, radii and colours.
     */
    val radialGradientCache = RadialGradientCache()

    /**
     * Shared log for every sticker; each entry pairs an item with a closure that redraws one edit
     * on that item's fast mask, and replays filter by item.
     */
    val drawActions: MutableList<Pair<PngItemWithMask?, () -> Unit>> = mutableListOf()
    /**
     * Copies of drawActions taken at stroke start and end; onDrawEnd builds the undo item from
     * them.
     */
    val drawActionsBeforePaint: MutableList<Pair<PngItemWithMask?, () -> Unit>> = mutableListOf()
    val drawActionsAfterPaint: MutableList<Pair<PngItemWithMask?, () -> Unit>> = mutableListOf()

    val paintOvalArea = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
    }

    /**
     * Bridges the settings dialog to the brush fields, converting radii to and from fractions of
     * POINT_EXTERNAL_RADIUS_MAX.
     */
    private val fingerSizeDialogControllerListener = object : FingerSizeDialogController.Listener {
        override fun getAreaVisibility(): Boolean = pointAreaVisibility
        override fun setAreaVisibility(areaVisibility: Boolean) {
            pointAreaVisibility = areaVisibility
        }

        override fun getFlowPercent(): Double = pointAlpha.toDouble()
        override fun setFlowPercent(flow: Double) {
            pointAlpha = flow.toFloat()
        }

        override fun getRadiusExternalPercent(): Double = pointExternalRadius.toDouble() / POINT_EXTERNAL_RADIUS_MAX.toDouble()
        override fun setRadiusExternalPercent(radiusExternalPercent: Double) {
            pointExternalRadius = POINT_EXTERNAL_RADIUS_MAX * radiusExternalPercent.toFloat()
        }

        override fun getRadiusInnerPercent(): Double = pointInnerRadius.toDouble() / POINT_EXTERNAL_RADIUS_MAX.toDouble()
        override fun setRadiusInnerPercent(radiusInnerPercent: Double) {
            pointInnerRadius = POINT_EXTERNAL_RADIUS_MAX * radiusInnerPercent.toFloat()
        }

        override fun invalidate() {
            imageView?.postInvalidateSingle()
        }
    }

    /**
     * Joins the hashes of the item's pairs in order and MD5s them. A Pair's hash combines its item
     * and closure hashes, so a name identifies these exact action objects in this order. A null
     * list uses an empty hash.
     */
    private fun drawActionsToFileName(currentPngItem: PngItemWithMask?, drawActions: List<Pair<PngItemWithMask?, () -> Unit>>?): String {
        val hash = drawActions?.filter { it.first == currentPngItem }?.map {
            it.hashCode()
        }?.joinToString(", ")?.let { Utils.md5(it) } ?: ""
        val tempFilename = Utils.getOutputMediaFileHashForUndo("temp_$hash", context)
        return tempFilename.absolutePath
    }

    /**
     * Draws a crosshair plus inner and outer rings at lastTouchPoint, with radii converted from
     * dp.
     */
    private fun drawOvalAbstract(canvas: Canvas, paint: Paint, lineWidth: Float, colorInner: Int, colorExternal: Int) {
        if (lastTouchPoint != null) {
            val point = PointF(lastTouchPoint?.x ?: 0f, lastTouchPoint?.y ?: 0f)
            paint.color = Color.WHITE
            paint.xfermode = null
            paint.strokeWidth = 1.0f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = lineWidth
            paint.color = colorInner
            // Crosshair arms reach 3.5dp each way.
            val size = Utils.dpToPx(7f, context) / 2f
            canvas.drawLine(point.x - size, point.y, point.x + size, point.y, paint)
            canvas.drawLine(point.x, point.y - size, point.x, point.y + size, paint)
            canvas.drawCircle(point.x, point.y, Utils.dpToPx(pointInnerRadius, context), paint)

            paint.color = colorExternal
            canvas.drawCircle(point.x, point.y, Utils.dpToPx(pointExternalRadius, context), paint)
        }
    }

    /**
     * Flood-fills a half-size copy of the sticker image from the touch point. It turns the filled
     * region into a blurred alpha stamp stretched over the whole mask canvas. The stamp adds
     * coverage normally and removes it in erase mode. The radius parameters are not used.
     */
    private fun drawWand(canvas: Canvas, pointX: Float, pointY: Float, radiusInner: Float, radiusExternal: Float, pointAlpha: Float, pngItem: PngItemWithMask?, eraseMode: Boolean = false) {
        val bitmap = ((pngItem?.drawable as? BitmapDrawable)?.bitmap) ?: return
        if (bitmap.isRecycled) return

        // e.g. 0.085 gives tolerance 21.
        val tolerance = (pointAlpha * 255).toInt()

        val bitmapMaskSizeW = bitmap.width / 2
        val bitmapMaskSizeH = bitmap.height / 2

        // Maps canvas pixels to half-size bitmap pixels by height, e.g. a 1000px-tall image gives
        // 500. With a 250px canvas the scale is 2, so y 100 becomes 200.
        val scaleCanvasToBitmap = bitmapMaskSizeH * 1f / canvas.height

        val bitmapXbeforeScale = (pointX * scaleCanvasToBitmap).toInt()
        val bitmapYbeforeScale = (pointY * scaleCanvasToBitmap).toInt()

        // Points outside the half-size bitmap leave the mask untouched.
        if (bitmapXbeforeScale > bitmapMaskSizeW - 1) return//crash protection
        if (bitmapYbeforeScale > bitmapMaskSizeH - 1) return//crash protection
        if (bitmapXbeforeScale < 0) return//crash protection
        if (bitmapYbeforeScale < 0) return//crash protection
        try {
            val bitmapResized = Bitmap.createScaledBitmap(bitmap, bitmapMaskSizeW, bitmapMaskSizeH, false)
            val filler = QueueLinearFloodFiller(bitmapResized)
            bitmapResized.recycle()
            filler.setFillColor(Color.TRANSPARENT)
            filler.setTolerance(tolerance)

            val bitmapX = bitmapXbeforeScale
            val bitmapY = bitmapYbeforeScale
            filler.floodFill(bitmapX, bitmapY)

            val defaultMask = filler.image

            val c2 = Canvas(defaultMask)
            // SRC_OUT keeps this colour only where the filled image is transparent. The
            // flood-filled region, plus any pixels that were already transparent, becomes opaque,
            // and everything else clears.
            c2.drawColor(-0xf5bf38, PorterDuff.Mode.SRC_OUT)

            val tpeb = Paint()
            tpeb.isAntiAlias = true
            tpeb.isDither = true
            tpeb.isFilterBitmap = true
            tpeb.maskFilter = BlurMaskFilter(3f, BlurMaskFilter.Blur.NORMAL)

            // Only alpha survives; the 3px blur filter softens its edges when drawn.
            val alpha = defaultMask.extractAlpha()
            defaultMask.recycle()

            // DST_OUT removes the stamped region from the mask instead of adding to it.
            if(eraseMode) {
                val pxm = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
                tpeb.xfermode = pxm
            }

            canvas.drawBitmap(alpha, Rect(0, 0, bitmapMaskSizeW, bitmapMaskSizeH), Rect(0, 0, canvas.width, canvas.height), tpeb)

            alpha.recycle()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the current fast mask under the name derived from the action list.
     * redrawActionsFromStart can then load that file instead of replaying, and the method returns
     * the path.
     */
    private fun saveFastImage(currentPngItem: PngItemWithMask?, drawActions: List<Pair<PngItemWithMask?, () -> Unit>>): String? {
        var tempFilePath: String? = null
        safe {
            tempFilePath = drawActionsToFileName(currentPngItem, drawActions)
            Utils.saveBitmapForUndo(tempFilePath, currentPngItem?.maskFast, context)
        }
        return tempFilePath
    }

    private fun setState(value: State) {
        state = value
        if (state === State.none) {
            Log.e("state set","value set ="+value)
        }
        Log.e("state set","value=$value")
    }

    /**
     * Resets the current sticker's masks and logs the reset as an action. Undo replays the
     * pre-clear list from the start; redo clears again and restores the post-clear list.
     */
    fun clearPaint() {
        val currentPngItem = currentPngItem
        // Snapshot taken before the clear action is appended, for undo.
        val drawActionsForThisPngItemNow = drawActions.toMutableList()

        // maskCanvas goes white while the fast mask is multiplied by transparent, which zeroes its
        // alpha.
        currentPngItem?.maskCanvas?.drawColor(Color.WHITE)
        currentPngItem?.maskFastCanvas?.let {
            it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
            currentPngItem?.isMaskChanged = true
        }

        drawActions.add(currentPngItem to {
            currentPngItem?.maskCanvas?.drawColor(Color.WHITE)
            currentPngItem?.maskFastCanvas?.let {
                it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                currentPngItem?.isMaskChanged = true
            }
        })
        val drawActionsAfterClear = drawActions.toMutableList()

        // First lambda is undo, second is redo.
        imageView?.baseView?.undoRedoPresenter?.addAction(UndoRedoModel.UndoRedoItem({ redrawActionsFromStart(currentPngItem, drawActionsForThisPngItemNow) }, {
            currentPngItem?.maskCanvas?.drawColor(Color.WHITE)
            currentPngItem?.maskFastCanvas?.let {
                it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                currentPngItem?.isMaskChanged = true
            }
            drawActions.clear()
            drawActions.addAll(drawActionsAfterClear)
        }))
    }

    /**
     * Paints one stamp at mask-pixel coordinates. Paint mode fills the outer radius with a radial
     * gradient from the alpha-scaled inner colour to transparent. Erase multiplies by transparent,
     * zeroing alpha inside the circle. Wand modes delegate to drawWand with a fixed tolerance.
     */
    fun drawCircleAbstract(canvas: Canvas, pointX: Float, pointY: Float, radiusExternal: Float, radiusInner: Float, mode: PaintController.Mode, pointAlpha: Float, pngItem: PngItemWithMask?) {
        val paint = this.paint
        var pxm: PorterDuffXfermode? = null
        var radialGradient: RadialGradient? = null
        // Wand stamps never fall through to the circle draw.
        if (mode == PaintController.Mode.wand_erase) {
            if(pngItem != null) {
                drawWand(canvas, pointX, pointY, radiusInner, radiusExternal, 0.085f, pngItem, true)//TODO tollerance
            }
            return
        }
        if (mode == PaintController.Mode.wand) {
            if(pngItem != null) {
                drawWand(canvas, pointX, pointY, radiusInner, radiusExternal, 0.085f, pngItem, false)//TODO tollerance
            }
            return
        }
        // e.g. pointAlpha 0.5 gives a centre alpha of 127 fading to 0 at radiusExternal.
        if (mode == PaintController.Mode.paint) {
            val gradientColorExternal = Color.argb(0,0,255,0)
            val gradientColorInner = Color.argb((255 * pointAlpha).toInt(),255,0,0)
            radialGradient = radialGradientCache.get(pointX, pointY, radiusExternal, radiusInner, gradientColorInner, gradientColorExternal)

            paint.color = Color.WHITE
            paint.alpha = 255
        } else if (mode === Mode.erase) {
            pxm = porterDuffMultiply
            val gradientColorExternal = Color.argb(0,0,0,0)
            val gradientColorInner = Color.argb(0,0,0,0)
            paint.color = gradientColorExternal
        }
        // The paint is shared, so both are reset every call to keep a previous stamp's shader or
        // xfermode from carrying over.
        paint.xfermode = pxm
        paint.shader = radialGradient

        canvas.drawCircle(pointX, pointY, radiusExternal, paint)
    }

    /**
     * Maps a view point to fast-mask pixels and stamps between the last stamped point and this
     * one. The spacing is half the outer radius, so fast drags leave no gaps.
     */
    fun drawPointsLine(pointInView: PointF?) {
        val pointInViewNotNull = pointInView ?: return
        // Cursor position updates even when no sticker can be painted.
        lastTouchPoint = pointInView?.let { PointF(it.x, it.y) } ?: lastTouchPoint

        val currentPngItem = currentPngItem ?: return
        val mask = currentPngItem.mask
        // The full-size mask is needed only for its dimensions.
        if (mask != null) {
            val canvas = currentPngItem.maskFastCanvas
            if (canvas != null) {
                val materialMatrix = Matrix()
                val defaultPngToMask = Matrix()
                defaultPngToMask.setRectToRect(RectF(0f, 0f, currentPngItem.imageRect.width(), currentPngItem.imageRect.height()), RectF(0f, 0f, mask.width.toFloat(), mask.height.toFloat()), Matrix.ScaleToFit.FILL)
                // preConcat means a point first goes through the inverse view matrix. It then goes
                // through the inverse sticker matrix, and finally the image-to-mask scale.
                materialMatrix.preConcat(defaultPngToMask)
                materialMatrix.preConcat(currentPngItem.matrix?.invert())
                materialMatrix.preConcat(imageView?.imageMatrix?.invert())

                val radiusExternal = Utils.dpToPx(pointExternalRadius, context)
                val radiusInner = Utils.dpToPx(pointInnerRadius, context)

                // draws one brush stamp at the point and records it for replay
                fun o(point: PointF?){
                    lastTouchPointDrawed = point?.let { PointF(it.x, it.y) }
                    point ?: return
                    // Shrinks full-size mask coordinates and radii to the smaller fast mask.
                    val fastMaskScale = DoubleExposureViewFragment.DEFAULT_STICKER_FAST_MASK_SIZE * 1f / DoubleExposureViewFragment.DEFAULT_STICKER_SIZE
                    val mode = mode
                    val pointAlpha = pointAlpha
                    val pointInBitmap = materialMatrix.mapPoint(point) * fastMaskScale

                    val radiusExternalScaled = materialMatrix.mapRadius(radiusExternal) * fastMaskScale
                    val radiusInnerScaled = materialMatrix.mapRadius(radiusInner) * fastMaskScale

                    drawCircleAbstract(canvas, pointInBitmap!!.x, pointInBitmap.y, radiusExternalScaled, radiusInnerScaled, mode, pointAlpha, currentPngItem)
                    currentPngItem.isMaskChanged = true

                    // The closure captures the computed coordinates, radii, mode and alpha. A
                    // replay redraws the identical stamp even after settings change, but it
                    // re-reads the canvas.
                    drawActions.add(currentPngItem to {
                        currentPngItem?.let {
                            val canvas = currentPngItem.maskFastCanvas ?: return@let
                            drawCircleAbstract(canvas, pointInBitmap.x, pointInBitmap.y, radiusExternalScaled, radiusInnerScaled, mode, pointAlpha, currentPngItem)
                            currentPngItem.isMaskChanged = true
                        }
                    })
                }

                // e.g. a 50px radius gives 25px spacing. A 60px move has countOval 2.4 and stamps
                // at 25 and 50px. The last stamp becomes the new origin, so the leftover 10px
                // carries into the next move.
                val size = radiusExternal / 2f

                val lastPoint = lastTouchPointDrawed
                // First move of a stroke stamps exactly at the point.
                if (lastPoint == null) {
                    o(pointInView)
                } else {
                    val lastPoint = lastTouchPointDrawed ?: pointInView

                    val s1 = PointF(pointInViewNotNull.x, pointInViewNotNull.y)
                    s1.offset(-lastPoint.x, -lastPoint.y)
                    val lengthStart = s1.length()
                    // Below 1 nothing is stamped and the origin stays, so short moves accumulate
                    // until they span a full step.
                    val countOval = (lengthStart / size)
                    val v2 = s1 / countOval
                    if (countOval >= 1) {
                        val vlastPoint = lastTouchPointDrawed?.let { PointF(it.x, it.y) }
                        // ceil excludes the endpoint when countOval is whole, e.g. 2.0 stamps only
                        // at d=1.
                        for (d in 1 until Math.ceil(countOval.toDouble()).toInt()) {
                            val pp = vlastPoint ?: pointInView
                            val step = (v2 * d.toFloat())!!
                            val pp2 = PointF(pp.x, pp.y)
                            pp2.offset(step.x, step.y)
                            o(pp2)
                        }
                    }
                }
            }
        }
        lastTouchTime = System.currentTimeMillis()
        imageView?.postInvalidateSingle()
    }

    private var lastTouchTime: Long? = null

    /**
     * A thick dark ring pass is drawn first, then a thin light pass on top, so the cursor shows on
     * both light and dark images.
     */
    fun onDraw(canvas: Canvas?) {
        canvas ?: return
        if (mode === PaintController.Mode.none) return
        if (pointAreaVisibility && (mode === PaintController.Mode.wand_erase || mode === PaintController.Mode.wand || mode === PaintController.Mode.paint || mode === PaintController.Mode.erase)) {
            val externalAnimationStroke = Utils.dpToPx(1.5f, context)
            val externalStroke = Utils.dpToPx(3f, context)
            drawOvalAbstract(canvas, paintOvalArea, externalStroke, 0x8E000000.toInt(), 0x47000000)
            drawOvalAbstract(canvas, paintOvalArea, externalAnimationStroke, 0xccffffff.toInt(), 0x66FFFFFF)
        }
    }

    /**
     * Ends a stroke and records an undo item. Undo rebuilds from the pre-stroke list. Redo loads
     * the saved post-stroke PNG, or replays only the stroke's new actions on top of the current
     * mask.
     */
    fun onDrawEnd(point: PointF?) {
        setState(PaintController.State.none)

        // With a null point only the state resets; no undo item is recorded and the last stamped
        // point is kept.
        point ?: return

        Log.e("onDraw", "onDrawEnd=$point")

        // Makes the next stroke start with a single stamp.
        lastTouchPointDrawed = null

        drawActionsAfterPaint.clear()
        val currentPngItem = currentPngItem
        val drawActionsForThisPngItemNow = drawActions
        drawActionsAfterPaint.addAll(drawActionsForThisPngItemNow)

        val drawActionsBeforePaintSaved = drawActionsBeforePaint.toMutableList()
        val drawActionsAfterPaintSaved = drawActionsAfterPaint.toMutableList()

        // Pair equality compares item and closure references, so this keeps exactly the action
        // objects added during the stroke.
        val diff = drawActionsAfterPaintSaved.filter { !drawActionsBeforePaintSaved.contains(it) }

        // The file is named after the full post-stroke list, matching the name redo will look up.
        saveFastImage(currentPngItem, drawActionsAfterPaintSaved)
        imageView?.baseView?.undoRedoPresenter?.addAction(UndoRedoModel.UndoRedoItem({ redrawActionsFromStart(currentPngItem, drawActionsBeforePaintSaved) }, { redrawActionsFromStart(currentPngItem, drawActionsAfterPaintSaved, diff) }))
    }

    fun onDrawMove(point: PointF?) {
        point ?: return
        Log.e("onDraw", "onDrawMove=$point")
        drawPointsLine(point)
    }

    /**
     * Snapshots the whole log before any stamp; the point is only logged.
     */
    fun onDrawStart(point: PointF?) {
        drawActionsBeforePaint.clear()
        val currentPngItem = currentPngItem
        val drawActionsForThisPngItemNow = drawActions
        drawActionsBeforePaint.addAll(drawActionsForThisPngItemNow)

        setState(PaintController.State.draw)
        if (point != null) {
            Log.e("onDraw", "onDrawStart=$point")
        }
    }

    /**
     * Returns true while it consumes the gesture. The threshold is updated before any state check.
     * A second finger, Mode.none or a repeated ACTION_DOWN ends an active stroke and returns
     * false. Moves below the threshold are consumed but draw nothing.
     */
    fun onTouchEvent(event: MotionEvent?): Boolean? {
        event ?: return false

        val pointInView = PointF(event.x, event.y)
        imageView?.run {
            imageMatrix?.invert()?.let {
                it.mapPoint(pointInView)
            }
        }
        // Cursor follows the finger even before anything is painted.
        lastTouchPoint = PointF(pointInView.x, pointInView.y)//but not drawed

        if (event.action == MotionEvent.ACTION_DOWN && event.pointerCount == 1) {
            pressDownPoint = PointF(event.x, event.y)
            isOutOfTrshHolder = false
        }
        // Multi-touch discards the press origin, so threshold tracking waits for the next
        // single-finger down.
        if (event.pointerCount > 1) {//multitouch
            pressDownPoint = null
            isOutOfTrshHolder = false
        }
        if (event.action == MotionEvent.ACTION_MOVE) {
            if (!isOutOfTrshHolder) {
                val dist = pressDownPoint?.let {
                    val dx = it.x - pointInView.x
                    val dy = it.y - pointInView.y
                    Math.sqrt((dx * dx + dy * dy).toDouble())
                } ?: 0.0

                // e.g. at density 3, trashHold is 24px, so a 30px drag crosses it; it then stays
                // true until the next down.
                isOutOfTrshHolder = (dist.toFloat()) > trashHold
            } else {
                isOutOfTrshHolder = true
            }
        }
        if (mode === PaintController.Mode.none) {
            if (state === PaintController.State.draw) onDrawEnd(pointInView)
            return false
        }
        if (event.pointerCount > 1) {
            if (state === PaintController.State.draw) onDrawEnd(pointInView)
            return false
        }
        if (state === PaintController.State.none && event.action == MotionEvent.ACTION_DOWN) {
            onDrawStart(pointInView)
            return true
        }
        if (state === PaintController.State.draw && event.action == MotionEvent.ACTION_DOWN) {
            onDrawEnd(pointInView)
            return false
        }
        if (state === PaintController.State.draw && event.action == MotionEvent.ACTION_MOVE && isOutOfTrshHolder) {
            // Batched historical samples are stamped first, in order, so fast swipes keep their
            // intermediate points.
            for (i in 0 until event.historySize) {
                onDrawMove(PointF(event.getHistoricalX(i), event.getHistoricalY(i)))
            }
            onDrawMove(pointInView)
            return true
        }
        // A tap that never crossed the threshold still gets one stamp before the stroke ends.
        if (state === PaintController.State.draw && event.isCancelAction) {
            if (!isOutOfTrshHolder) onDrawMove(pointInView)
            onDrawEnd(pointInView)
            return false
        }
        // Any other event is consumed only while a stroke is active.
        return state === PaintController.State.draw
    }

    /**
     * Restores a sticker's fast mask to the state described by a list, preferring a PNG saved
     * under its hash. Otherwise it replays shortList on the current mask, or clears and replays
     * the item's full history. Finally drawActions becomes the given list for all items.
     */
    fun redrawActionsFromStart(pngItemWithMask: PngItemWithMask?,
                               drawActionsForThisPngItem: List<Pair<PngItemWithMask?, () -> Unit>>?,
                               shortList: List<Pair<PngItemWithMask?, () -> Unit>>? = null){
        val fileName = drawActionsToFileName(pngItemWithMask, drawActionsForThisPngItem)
        // A saved file wins over replay because it reproduces the mask without re-running every
        // stamp.
        if(fileName.isNotEmpty() && File(fileName).exists()){
            loadPngFromHistory(fileName, pngItemWithMask)
        }else{
            // shortList holds only the missing actions, so the mask is not cleared first.
            if(shortList != null) {
                shortList.filter { it.first == pngItemWithMask }.forEach { it.second.invoke() }
            }else{
                pngItemWithMask?.maskCanvas?.drawColor(Color.WHITE)
                pngItemWithMask?.maskFastCanvas?.let {
                    it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                    pngItemWithMask?.isMaskChanged = true
                }
                drawActionsForThisPngItem?.filter { it.first == pngItemWithMask }?.forEach { it.second.invoke() }
            }
        }
        // The log is replaced even when the mask came from a file, keeping later hashes
        // consistent.
        drawActions.clear()
        drawActionsForThisPngItem?.let { drawActions.addAll(it) }
    }

    /**
     * Resets both masks, then draws the saved PNG at the origin of the fast mask; maskCanvas stays
     * white.
     */
    fun loadPngFromHistory(fileName: String, pngItemWithMask: PngItemWithMask?){
        pngItemWithMask?.let { pngItemWithMask ->
            pngItemWithMask.maskCanvas?.drawColor(Color.WHITE)
            pngItemWithMask.maskFastCanvas?.let {
                it.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY)
                pngItemWithMask.isMaskChanged = true
            }

            // Decode or draw failures run inside safe and leave the mask cleared.
            safe {
                val bitmap = BitmapFactory.decodeFile(fileName)
                pngItemWithMask.maskFastCanvas?.drawBitmap(bitmap, 0f, 0f, null)
                bitmap.recycle()
            }
        }
    }

    /**
     * Inverts the current mask immediately and logs the inversion as a replayable action, with
     * copies of the log taken before and after for undo.
     */
    fun inverse(){
        val currentPngItem = currentPngItem
        // Returns null and changes nothing when there is no sticker or fast mask.
        MaskInverter(currentPngItem)
        val drawActionsBeforeInverse = drawActions.toMutableList()
        drawActions.add(this.currentPngItem to {
            MaskInverter(currentPngItem)
        })
        val drawActionsAfterInverse = drawActions.toMutableList()

        // Inversion is its own inverse, so undo and redo both invert again and restore the matching action list.
        imageView?.baseView?.undoRedoPresenter?.addAction(UndoRedoModel.UndoRedoItem({
            MaskInverter(currentPngItem)
            drawActions.clear()
            drawActions.addAll(drawActionsBeforeInverse)
        }, {
            MaskInverter(currentPngItem)
            drawActions.clear()
            drawActions.addAll(drawActionsAfterInverse)
        }))
    }

    /**
     * Dialog edits go through the listener and trigger a redraw of the cursor.
     */
    fun showSettings(){
        FingerSizeDialogController().show(context, fingerSizeDialogControllerListener)
    }
}
