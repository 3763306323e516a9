/*
 * Turns single-finger touches on a BorderImageView into soft brush dabs painted onto the mask
 * bitmap of the selected PngItemWithMask, and draws a ring-shaped cursor at the last touch.
 * onTouchEvent maps each touch through the inverse image matrix and drives onDrawStart, onDrawMove
 * and onDrawEnd, which all pass their points to drawPointsLine. That method spaces dabs along the
 * stroke and renders each one with drawCircleAbstract. Each mask change is also stored in
 * drawActions as a replayable closure keyed by its item, and undo/redo entries rebuild a mask by
 * filling it white and replaying a saved list. Painting and the overlay share brush settings,
 * which the finger-size dialog reads and writes through its listener.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.Log
import android.view.MotionEvent

import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.views.FingerSizeDialogController
import com.torvirex.Camly.ui.edit.view.borders.views.isCancelAction
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.mapPoint
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItemWithMask
import com.torvirex.Camly.utils.Utils

class PaintController(val imageView: BorderImageView?) {

    /**
     * Brush paint shared by every dab; drawCircleAbstract overwrites its color, xfermode and
     * shader on each call, so the init settings are only the starting point.
     */
    val paint:Paint
    /**
     * Stroke paint for the cursor overlay; drawOvalAbstract resets its style, width and color on
     * every pass.
     */
    val paintOvalArea:Paint

    /**
     * none between strokes, draw from onDrawStart until onDrawEnd; onTouchEvent branches on it to
     * decide whether a DOWN starts or closes a stroke.
     */
    private var state: State = State.none

    val context get() = imageView?.context
    /**
     * Replay log for all masks: each pair holds the item whose mask it changes and a closure that
     * redraws that change. Replaying an item's closures in order over a white-filled mask rebuilds
     * it, which is how redrawActionsFromStart serves undo and redo.
     */
    val drawActions: MutableList<Pair<PngItemWithMask?, () -> Unit>>? = mutableListOf()
    /**
     * Copy of the current item's actions taken in onDrawStart, before any dab of the stroke; the
     * stroke's undo replays it.
     */
    val drawActionsBeforePaint: MutableList<Pair<PngItemWithMask?, () -> Unit>>? = mutableListOf()
    /**
     * Copy taken in onDrawEnd after the stroke's dabs were appended; the stroke's redo replays it.
     */
    val drawActionsAfterPaint: MutableList<Pair<PngItemWithMask?, () -> Unit>>? = mutableListOf()

    /**
     * Last point passed to drawPointsLine; onDraw centers the cursor overlay here, and it is kept
     * after a stroke ends.
     */
    private var lastTouchPoint: PointF? = null
    private var lastTouchTime: Long? = null

    /**
     * Brush flow from 0 to 1; in paint mode the gradient's outer color gets alpha (1 - pointAlpha)
     * * 255, so 0.5 gives 127.
     */
    var pointAlpha = 0.5f

    /**
     * Radii are in dp and converted to pixels when used; with POINT_EXTERNAL_RADIUS_MAX at 50 they
     * start at 25 and 12.5, which the dialog reads as 0.5 and 0.25.
     */
    var pointExternalRadius = POINT_EXTERNAL_RADIUS_MAX/2f
    var pointInnerRadius = POINT_EXTERNAL_RADIUS_MAX/4f
    var pointAreaVisibility = true

    var mode: Mode = Mode.none

    val stickerController get() = imageView?.stickerController
    val currentController get() = stickerController?.getCurentController()

    /**
     * Null when there is no current controller or its item is not a PngItemWithMask; the mask
     * operations below then do nothing.
     */
    val currentPngItem
        get() = currentController?.item.let {
            return@let it as? PngItemWithMask
        }

    val currentMask get() = currentPngItem?.mask


    init {
        paint = Paint()
        paint.isAntiAlias = true
        paint.isFilterBitmap = true
        paint.isDither = true
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        paint.color = Color.argb(0, 0, 0, 0)


        paintOvalArea = Paint()
        paintOvalArea.isAntiAlias = true
        paintOvalArea.isFilterBitmap = true
        paintOvalArea.isDither = true

    }

    //in view coordinate
    private var lastTouchPointDrawed:PointF? = null

    /**
     * Item that was current when the stroke began; onDrawEnd and the stroke's undo entry use it
     * rather than whatever item is current at the end.
     */
    private var drawStartPngItem: PngItemWithMask? = null

    companion object{
        var POINT_EXTERNAL_RADIUS_MAX = 50f
            private set
    }

    /**
     * Bridges the dialog's percentages to this controller: radii are exchanged as fractions of
     * POINT_EXTERNAL_RADIUS_MAX (25 dp reads as 0.5, and 0.8 sets 40 dp) and flow maps straight to
     * pointAlpha. Values are stored without clamping and apply to the next dab and overlay redraw.
     */
    private val fingerSizeDialogControllerListener = object : FingerSizeDialogController.Listener{
        override fun getFlowPercent(): Double {
            return pointAlpha.toDouble()
        }

        override fun getRadiusExternalPercent(): Double {
            return pointExternalRadius.toDouble()/ POINT_EXTERNAL_RADIUS_MAX.toDouble()
        }

        override fun getRadiusInnerPercent(): Double {
            return pointInnerRadius.toDouble()/ POINT_EXTERNAL_RADIUS_MAX.toDouble()
        }

        override fun getAreaVisibility(): Boolean {
            return pointAreaVisibility
        }

        override fun setAreaVisibility(areaVisibility: Boolean) {
            pointAreaVisibility = areaVisibility
        }

        override fun setFlowPercent(flow: Double) {
            pointAlpha = flow.toFloat()
        }

        override fun setRadiusExternalPercent(radiusExternalPercent: Double) {
            pointExternalRadius = POINT_EXTERNAL_RADIUS_MAX * radiusExternalPercent.toFloat()
        }

        override fun setRadiusInnerPercent(radiusInnerPercent: Double) {
            pointInnerRadius = POINT_EXTERNAL_RADIUS_MAX * radiusInnerPercent.toFloat()
        }

        override fun invalidate() {
            imageView?.invalidate()
        }
    }

    enum class Mode{
        paint,
        erase,
        none
    }

    enum class State{
        none,
        draw
    }

    private fun setState(v:State){
        state = v
        if (state == State.none){
            Log.e("state set","value set =" + v)
        }
        Log.e("state set","value=" + v)
    }

    /**
     * Begins a stroke: snapshots the current item's replay actions for undo, switches to draw,
     * paints the first dab, then forwards a synthetic DOWN and UP at the same point to the sticker
     * controller. drawStartPngItem is captured before that tap, so the stroke stays tied to the
     * item current at its start.
     */
    fun onDrawStart(pointInView: PointF?){
        val pointInCanvas: PointF? = pointInView

        val currentPngItem = currentPngItem
        drawStartPngItem = currentPngItem

        drawActionsBeforePaint?.clear()
        drawActionsBeforePaint?.addAll(drawActions?.filter {
            return@filter it.first == currentPngItem
        } ?: listOf())

        setState(State.draw)

        if (pointInCanvas != null){
            //Drawing Start
            Log.e("onDraw", "onDrawStart=" + pointInCanvas)


            drawPointsLine(pointInCanvas)


            val touchTime = System.currentTimeMillis()
            imageView?.stickerController?.onTouchEvent(
                    MotionEvent.obtain(touchTime, touchTime, MotionEvent.ACTION_DOWN, pointInCanvas.x, pointInCanvas.y, 0)
            )

            imageView?.stickerController?.onTouchEvent(
                    MotionEvent.obtain(touchTime, touchTime, MotionEvent.ACTION_UP, pointInCanvas.x, pointInCanvas.y, 0)
            )
        }
    }

    /**
     * Returns false for a null or unconsumed event and true while a stroke is in progress. The
     * order of checks matters: leaving paint/erase mode or a second finger closes an open stroke
     * before any start or move is considered.
     */
    fun onTouchEvent(event: MotionEvent?): Boolean? {
        //in image view coordinate
        val touchPoint = event?.run {
            return@run PointF(x, y)
        } ?: return false

        //convert in canvas coordinate(identity transform)
        val matrix = imageView?.imageMatrix
        // Touch points arrive in view coordinates; mapping them through the inverse image matrix
        // undoes the view's image transform before they reach the drawing methods.
        val matrixInvert = matrix?.invert()

        matrixInvert?.mapPoint(touchPoint)


        if (mode == Mode.none){
            if(
                    state == State.draw
            ){
                onDrawEnd(touchPoint)
            }
            return false
        }

        if (event.pointerCount > 1) {
            if (state == State.draw){
                onDrawEnd(touchPoint)
                return false
            }
            return false
        }

        if (
                state == State.none
                && event.action == MotionEvent.ACTION_DOWN
        ){
            onDrawStart(touchPoint)
            return true
        }

        // A DOWN arriving while state is still draw closes the open stroke instead of starting a
        // new one; the following DOWN starts afresh.
        if (
            state == State.draw
            && event.action == MotionEvent.ACTION_DOWN
        ){
            onDrawEnd(touchPoint)
            return false
        }

        if (
            state == State.draw
            && event.action == MotionEvent.ACTION_MOVE
        ){

            // Batched samples between this event and the previous one are replayed oldest first,
            // each mapped the same way, so fast swipes are traced through every recorded position
            // before the current one.
            val historyChanges = 0.until(event.historySize)
            val historyIterator = historyChanges.iterator()
            while (historyIterator.hasNext()){
                val index = historyIterator.nextInt()

                val pointHX = event.getHistoricalX(index)
                val pointHY = event.getHistoricalY(index)

                val pointH = PointF(pointHX,pointHY)
                matrixInvert?.mapPoint(pointH)
                onDrawMove(pointH)
            }
            onDrawMove(touchPoint)
            return true
        }

        if (
                state == State.draw
                && event.isCancelAction()
        ){
            onDrawEnd(touchPoint)
            return false
        }

        // Any other action leaves the state unchanged and only reports whether a stroke is open.
        return state == State.draw

    }

    /**
     * Fills the current mask with opaque white and records that fill as a replay action. The
     * item's earlier actions are copied first so undo can rebuild the mask from them; redo repeats
     * the fill and appends a new fill action.
     */
    fun clearPaint(){
        val currentMask = currentMask

        val currentPngItem2 = currentPngItem

        val drawActionsForThisPngItem = drawActions?.filter {
            return@filter it.first == currentPngItem2
        }?.toMutableList() ?: mutableListOf()

        currentMask?.also {
            Canvas(it).apply {drawColor(Color.argb(255, 255, 255, 255))}
        }
        drawActions?.add(
                currentPngItem2 to {
                    currentMask?.also {
                        Canvas(it).apply {drawColor(Color.argb(255, 255, 255, 255))}
                    }
                }
        )


        imageView?.baseView?.undoRedoPresenter?.addAction(
                UndoRedoModel.UndoRedoItem(
                        undo={
                            redrawActionsFromStart(currentPngItem2,drawActionsForThisPngItem)
                        },

                        redo={
                            currentMask?.also {
                                Canvas(it).apply {drawColor(Color.argb(255, 255, 255, 255))}
                            }
                            drawActions?.add(
                                    currentPngItem2 to {
                                        currentMask?.also {
                                            Canvas(it).apply {drawColor(Color.argb(255, 255, 255, 255))}
                                        }
                                    }
                            )

                        }
                )
        )

    }

    /**
     * Closes a stroke: draws the final dab, clears lastTouchPointDrawed so the next stroke does
     * not interpolate from this one, then snapshots the start item's actions. Both lists are
     * copied into fresh lists so the next stroke's clearing of drawActionsBeforePaint and
     * drawActionsAfterPaint cannot change what this undo entry replays.
     */
    fun onDrawEnd(pointInView: PointF?){

        val endedPoint: PointF? = pointInView
        // State is reset first, so the stroke counts as finished even when pointInView is null and
        // nothing else runs.
        setState(State.none)

        if (endedPoint != null) {

            //Drawing End
            Log.e("onDraw", "onDrawEnd=" + endedPoint)

            drawPointsLine(endedPoint)


            lastTouchPointDrawed = null

            drawActionsAfterPaint?.clear()

            val currentPngItem2 = drawStartPngItem

            drawActionsAfterPaint?.addAll(drawActions?.filter {
                return@filter it.first == currentPngItem2
            } ?: listOf())


            val undoBefore = mutableListOf<Pair<PngItemWithMask?, () -> Unit>>().apply {
                addAll(
                        drawActionsBeforePaint ?: mutableListOf()
                )
            }
            val undoAfter = mutableListOf<Pair<PngItemWithMask?, () -> Unit>>().apply {
                addAll(
                        drawActionsAfterPaint ?: mutableListOf()
                )
            }

            imageView?.baseView?.undoRedoPresenter?.addAction(
                    UndoRedoModel.UndoRedoItem(
                            undo={
                                redrawActionsFromStart(currentPngItem2,undoBefore)
                            },

                            redo={
                                redrawActionsFromStart(currentPngItem2,undoAfter)
                            }
                    )
            )
        }
    }

    /**
     * Only non-null points are forwarded; dab spacing is handled in drawPointsLine.
     */
    fun onDrawMove(pointInView: PointF?){
        val movePoint: PointF? = pointInView
        if (movePoint != null) {
            //Drawing Move
            Log.e("onDraw", "onDrawMove=" + movePoint)

            drawPointsLine(movePoint)


        }

    }

    /**
     * Draws one pass of the cursor overlay at lastTouchPoint: a crosshair 7 dp across and the
     * inner-radius circle in colorInner, then the outer-radius circle in colorExternal. Nothing is
     * drawn until a touch has set lastTouchPoint.
     */
    private fun drawOvalAbstract(canvas: Canvas,
                                 paint:Paint,
                                 lineWidth:Float,
                                 colorInner:Int,
                                 colorExternal:Int){
        if (lastTouchPoint != null) {
            val lastTouchPoint = PointF(
                    lastTouchPoint!!.x,
                    lastTouchPoint!!.y
            )

            paint.color = -0x1
            // With no xfermode the overlay is drawn as plain strokes over the view content.
            paint.xfermode = null
            paint.strokeWidth = 1f
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = lineWidth

            paint.color = colorInner

            var externalRadius = Utils.dpToPx(7f, context) / 2f


            canvas.drawLine(
                    lastTouchPoint.x - externalRadius,
                    lastTouchPoint.y,
                    lastTouchPoint.x + externalRadius,
                    lastTouchPoint.y,
                    paint
            )

            canvas.drawLine(
                    lastTouchPoint.x,
                    lastTouchPoint.y - externalRadius,
                    lastTouchPoint.x,
                    lastTouchPoint.y + externalRadius,
                    paint
            )

            canvas.drawCircle(
                    lastTouchPoint.x,
                    lastTouchPoint.y,
                    Utils.dpToPx(pointInnerRadius, context),
                    paint
            )

            paint.color = colorExternal

            canvas.drawCircle(
                    lastTouchPoint.x,
                    lastTouchPoint.y,
                    Utils.dpToPx(pointExternalRadius, context),
                    paint
            )


        }
    }

    /**
     * Paints one soft dab onto a canvas already transformed to the mask. Paint mode multiplies
     * with the gradient; erase mode draws opaque white with SRC_OVER, matching the white fill used
     * by clearPaint. For Mode.none no xfermode is chosen and the method returns before drawing.
     */
    fun drawCircleAbstract(
            canvas: Canvas,
        //in image view coordinate(identity transform)
            pointXAtView: Float,
            pointYAtView: Float,

            radiusExternalAtView: Float,
            radiusInnerAtView: Float,

            mode: Mode,
            pointAlpha: Float,

            resultMatrix: Matrix,

            currentMask: Bitmap
    ){
        var porterDuffColorFilter: PorterDuff.Mode? = null
        val colorInner: Int
        val colorExternal:Int

        when (mode){
            Mode.paint ->{
                porterDuffColorFilter = PorterDuff.Mode.MULTIPLY
                colorInner = Color.argb(255, 255, 255, 255)
                colorExternal = Color.argb(
                        ((1 - pointAlpha) * 255).toInt(),
                        255,
                        255,
                        255
                )
            }
            Mode.erase -> {
                porterDuffColorFilter = PorterDuff.Mode.SRC_OVER
                colorInner = Color.argb(255, 255, 255, 255)
                colorExternal = Color.argb(255, 255, 255, 255)
            }
            else -> {
                colorInner = -0x1
                colorExternal = -0x1
            }
        }

        paint.color = -0x1

        paint.xfermode = porterDuffColorFilter?.let { PorterDuffXfermode(it) } ?: return

        // The gradient keeps colorExternal up to the inner-radius fraction and blends to
        // colorInner at the rim: with radii 12.5 and 25 dp the first stop sits at 0.5.
        paint.shader = RadialGradient(
                pointXAtView,
                pointYAtView,
                radiusExternalAtView,
                intArrayOf(
                        colorExternal,
                        colorInner
                ),
                floatArrayOf(
                        radiusInnerAtView / radiusExternalAtView,
                        1f
                ),
                Shader.TileMode.MIRROR
        )
        canvas.drawCircle(
                pointXAtView,
                pointYAtView,
                radiusExternalAtView,
                paint
        )


    }

    //in image view coordinate
    fun drawPointsLine(pointInView: PointF?){
        // The overlay position follows every non-null point even when there is no item to paint
        // on; a null point keeps the old one.
        lastTouchPoint = if (pointInView != null) PointF(pointInView.x , pointInView.y) else lastTouchPoint

        val currentPngItem = currentPngItem

        // Dabs need both a point and a PngItemWithMask with a mask; with a point and item but no
        // mask, only the invalidate below happens.
        if (pointInView != null && currentPngItem != null) {

            currentMask?.let {
                // Maps the item's image rectangle onto the mask bitmap, scaling each axis
                // independently with FILL, so a 200x100 image over a 400x400 mask scales x by 2
                // and y by 4.
                val maskToSource = Matrix().apply {
                    val first = RectF(0f, 0f, currentPngItem.imageRect.width(), currentPngItem.imageRect.height())
                    val second = RectF(0f, 0f, it.width.toFloat(), it.height.toFloat())

                    setRectToRect(first,
                            second,
                            Matrix.ScaleToFit.FILL)
                }


                val uiCanvas = Canvas(it)

                // preConcat builds maskToSource × inverse item matrix × inverse image matrix, so a
                // point goes through the inverse image matrix first, then out of the item's
                // transform, and finally into mask pixels. Every replay closure captures this same
                // matrix.
                val resultMatrix = Matrix()

                resultMatrix.preConcat(maskToSource)
                resultMatrix.preConcat(currentPngItem.matrix?.invert())
                resultMatrix.preConcat(imageView?.imageMatrix?.invert())
                uiCanvas.concat(resultMatrix)


                // Radii are converted to pixels once per call; replayed dabs keep these values
                // even if the settings change later.
                val pointExternalRadiusAtMask = Utils.dpToPx(pointExternalRadius, context)
                val pointInnerRadiusAtMask = Utils.dpToPx(pointInnerRadius, context)

                // Draws one dab immediately and appends a closure that redraws the same dab, with
                // the same point, radii, mode and flow, onto the item's mask during replay. It
                // also records the point as the last drawn one, which the spacing logic measures
                // from.
                fun drawPoint(pointAt:PointF? = null){
                    lastTouchPointDrawed = pointAt?.run{return@run PointF(x,y)}

                    if (pointAt != null) {
                        //Drawing
                        val mode = mode
                        val pointAlpha = pointAlpha

                        val pointAtMask = pointAt.let{
                            return@let PointF(it.x , it.y)
                        }

                        //in canvas coordinate(this identity transformed)
                        drawCircleAbstract(
                                uiCanvas,

                                pointAtMask.x,
                                pointAtMask.y,

                                pointExternalRadiusAtMask,
                                pointInnerRadiusAtMask,

                                mode,
                                pointAlpha,

                                resultMatrix,

                                it
                        )
                        drawActions?.add(
                                currentPngItem to{
                                    with(currentPngItem.mask){
                                        if (this != null) {
                                            // replays this point on the mask
                                            Canvas(this).apply {

                                                concat(resultMatrix)

                                                drawCircleAbstract(
                                                        this,

                                                        pointAtMask.x,
                                                        pointAtMask.y,

                                                        pointExternalRadiusAtMask,
                                                        pointInnerRadiusAtMask,

                                                        mode,
                                                        pointAlpha,

                                                        resultMatrix,

                                                        currentPngItem.mask!!
                                                )
                                            }
                                        }
                                    }

                                }
                        )

                    }
                }

                when {
                    // The first dab of a stroke goes at the touch point itself.
                    lastTouchPointDrawed == null -> {
                        drawPoint(
                                pointInView
                        )
                    }
                    else -> {
                        val lastTouchPointDrawed = lastTouchPointDrawed ?: pointInView

                        val vectorsDelta = PointF(pointInView.x, pointInView.y).apply {
                            offset(-lastTouchPointDrawed.x, -lastTouchPointDrawed.y)
                        }

                        val vectorsDeltaAbsoluteValue = vectorsDelta.length()

                        // Dabs are spaced half the outer radius apart. With a 40 px outer radius
                        // and a 70 px move, segmentsCount is 3.5 and each step is 20 px; i runs
                        // 1..3, drawing at 20, 40 and 60 px, so the last drawn point sits at 60
                        // and the remaining 10 px carries into the next move.
                        val segmentsCount = vectorsDeltaAbsoluteValue / (pointExternalRadiusAtMask / 2f)
                        val vectorsDeltaAbsoluteValueOfOneStep = vectorsDelta / segmentsCount
                        // A count below one draws nothing and leaves lastTouchPointDrawed in
                        // place, so short moves add up until they reach the spacing; a count of
                        // exactly one also draws nothing, since the loop stops before ceil(count).
                        if (segmentsCount >= 1) {
                            var sumstart : PointF? = this.lastTouchPointDrawed?.let {
                                return@let PointF(it.x , it.y)
                            }

                            // intermediate points between the last drawn point and the new one
                            for (i in 1 until Math.ceil(segmentsCount.toDouble()).toInt()) {
                                val step = vectorsDeltaAbsoluteValueOfOneStep.times(i.toFloat())!!
                                drawPoint(
                                        PointF(
                                                (sumstart ?: pointInView).x,
                                                (sumstart ?: pointInView).y
                                        ).apply {
                                            offset(step.x, step.y)
                                        }
                                )
                            }
                        }

                    }
                }

            }
            lastTouchTime = System.currentTimeMillis()
            imageView?.invalidate()

        }
    }

    /**
     * Rebuilds an item's mask by filling it opaque white and running the given closures in order,
     * then makes that list the item's entry in drawActions. The replayed closures only draw, so
     * running them adds nothing to drawActions. A null mask skips the redraw, but the list is
     * still swapped in.
     */
    fun redrawActionsFromStart(
            pngItemWithMask: PngItemWithMask?,
            drawActionsForThisPngItem: List<Pair<PngItemWithMask?, () -> Unit>>?
    ){

        with(pngItemWithMask?.mask){
            if (this != null) {
                Canvas(this).apply {drawColor(Color.argb(255, 255, 255, 255))}
                drawActionsForThisPngItem?.let {
                    for (action in it) {
                        action.second.invoke()
                    }
                }
            }
        }

        // The item's pairs are removed and the given ones appended, so they move to the end of
        // drawActions; their order within the item is kept, which is all replay needs since it
        // filters by item.
        drawActions?.filter {
            return@filter it.first == pngItemWithMask
        }?.let {
            drawActions?.removeAll (it)
        }

        drawActionsForThisPngItem?.let {
            drawActions?.addAll(it)
        }

    }

    /**
     * Inverts the mask's coverage: opaque white drawn with SRC_OUT turns opaque pixels transparent
     * and fully transparent ones opaque white. For fully opaque or transparent pixels a second
     * pass restores them, so undo reruns the inversion and drops this pair, and redo reruns it and
     * adds the pair back.
     */
    fun inverse(){
        val pngItemMask = currentMask

        val inverseMask = { bitmap: Bitmap? ->
            bitmap?.also {
                Canvas(it).apply { drawColor(Color.argb(255, 255, 255, 255), PorterDuff.Mode.SRC_OUT) }
            }
        }

        inverseMask(pngItemMask)

        val currentPngItem2 = currentPngItem

        // The pair is kept in a variable so undo can remove this exact instance from drawActions.
        val inverseAction: Pair<PngItemWithMask?, () -> Unit> = currentPngItem2 to {
            inverseMask(pngItemMask)
        }
        drawActions?.add(inverseAction)

        imageView?.baseView?.undoRedoPresenter?.addAction(
                UndoRedoModel.UndoRedoItem(
                        undo={
                            inverseMask(pngItemMask)
                            drawActions?.remove(inverseAction)
                        },

                        redo={
                            inverseMask(pngItemMask)
                            drawActions?.add(inverseAction)
                        }
                )
        )

    }

    /**
     * Draws the brush cursor only when a mode is active and area visibility is on. The wider 3 dp
     * pass goes first and the 1.5 dp pass over it, so each ring shows two outlines.
     */
    fun onDraw(canvas: Canvas?){

        if (canvas == null) return
        if (mode == Mode.none) return

        if (
                pointAreaVisibility
                && (
                    mode == Mode.paint
                    || mode == Mode.erase
                )
        ) {

            val lineWidth = Utils.dpToPx(1.5f,context)
            val bigLineWidth = Utils.dpToPx(3f,context)

            drawOvalAbstract(canvas,paintOvalArea,bigLineWidth,-0x72000000,0x47000000)
            drawOvalAbstract(canvas,paintOvalArea,lineWidth,-0x33000001,0x66ffffff)

        }
    }

    /**
     * Opens the finger-size dialog bound to this controller's brush settings through the listener
     * above.
     */
    fun showSettings() {
        FingerSizeDialogController().show(context,fingerSizeDialogControllerListener)
    }

}
