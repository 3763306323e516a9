/*
 * Keeps an ordered list of sticker controllers over an ImageView and routes touches, drawing and
 * editing commands to them. List order is drawing order: onDraw paints index 0 first, and hit
 * tests walk the list backwards so the sticker drawn on top is found first. currentItem marks the
 * selected controller. lastTouch works as a selection flag: lastTouchUpdate sets it to
 * Long.MAX_VALUE and lastTouchOff sets it to Int.MIN_VALUE, and most commands do nothing unless it
 * is positive. The inner gesture listener handles taps and the rotate/scale drag on a sticker's
 * rotate handle; every other drag is passed to the selected Controller's own onTouchEvent.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.borders.views.isCancelAction
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.stickersView.ColorDialog
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.ImageViewRotate
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.RotateController
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.StateKeeper
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.getExternalRect
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel
import com.torvirex.Camly.ui.picker.IAnimationData
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_editActivity
import com.google.gson.Gson

import kotlin.math.pow
import kotlin.math.sqrt

class StickerController(val imageView: ImageView) {

    companion object {
        /**
         * Delay in milliseconds, after the latest lastTouchUpdate, before runnableLastUpdate
         * starts its redraw animation.
         */
        private var BORDER_DELAY = 2000
        /**
         * Length in milliseconds of the redraw animation started by runnableLastUpdate.
         */
        internal var ANIMATION_DELAY = 250
    }

    var baseView: BorderViewFragment? = null
    /**
     * True while a one-finger rotate/scale drag on the rotate handle is active. While it is set,
     * onTouchEvent does not pass events on to the selected Controller.
     */
    var isRotateScroll: Boolean = false
    /**
     * Index order is z-order: onDraw draws from index 0 upward, and the hit tests search from the
     * last index down.
     */
    val controllers = ArrayList<Controller>()
    /**
     * Index of the selected controller in controllers. It can go out of range after removals, and
     * getCurentController then resets it to 0.
     */
    private var currentItem = 0
    /**
     * Selection flag rather than a real time: it starts as the current time (positive, so
     * selected), becomes Long.MAX_VALUE on lastTouchUpdate and Int.MIN_VALUE on lastTouchOff.
     * Checks compare it with 0.
     */
    private var lastTouch: Long = System.currentTimeMillis()
    private val handler_ = Handler()
    /**
     * Posted BORDER_DELAY ms after each lastTouchUpdate. It starts an empty Animation whose
     * applyTransformation invalidates the image view on every frame, so the view keeps redrawing
     * for ANIMATION_DELAY ms.
     */
    private val runnableLastUpdate: Runnable = object : Runnable {
        override fun run() {
            val animation: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    imageView.invalidate()
                    super.applyTransformation(interpolatedTime, t)
                }
            }
            animation.duration = ANIMATION_DELAY.toLong()
            imageView.startAnimation(animation)
        }
    }

    /**
     * Extra margin added on each side of handle bounds in hit tests, so a touch slightly outside a
     * handle still counts as a hit. context is a getter on imageView, so it can be used here even
     * though it is declared further down.
     */
    internal var padding: Float = Utils.dpToPx(15f, context)
    private val gestureListener: SimpleOnGestureListener = SimpleOnGestureListener()
    private val gestureDetector: GestureDetector = GestureDetector(context, gestureListener)
    private val paint = Paint()

    private var enableListener: ImageViewRotate.OnImageBorderSelectedListener? = null

    /**
     * The setter redraws immediately, so switching the rule-of-thirds grid on or off takes effect
     * at once.
     */
    var gridVisible: Boolean = false
        set(gridVisible) {
            field = gridVisible
            imageView.invalidate()
        }

    val context: Context
        get() = this.imageView.context

    /**
     * Turns detector callbacks into selection changes and the rotate-handle drag. firstPointId is
     * the pointer that started the drag, and lastScroll is that pointer's position at the previous
     * scroll step, in view coordinates.
     */
    inner class SimpleOnGestureListener : GestureDetector.SimpleOnGestureListener() {
        private var firstPointId: Int? = null
        private var lastScroll: PointF? = null
        /**
         * Minimum previous distance, in pixels, from the sticker center before a scale ratio is
         * computed. Closer than this, the ratio would swing wildly with tiny moves.
         */
        private val touchSlopScale = 5

        /**
         * Angle in degrees that the tracked pointer turned around center since the previous step
         * (previous minus current). atan2 gets (dx, dy), so 0° points along +y and a point
         * straight to the right is 90°. Both angles are shifted into 0..360 before subtracting.
         * For example, previous 90° and current 80° give 10. Returns 0 when no pointer is tracked
         * or the pointer is gone from e2.
         */
        private fun getAngleDiff(e2: MotionEvent, center: PointF): Float {
            val firstPointId = firstPointId
            if (firstPointId != null) {
                val index = e2.findPointerIndex(firstPointId)
                if (index == MotionEvent.INVALID_POINTER_ID) return 0f
                val rotate = Math.toDegrees(
                        Math.atan2(
                                (lastScroll!!.x - center.x).toDouble(),
                                (lastScroll!!.y - center.y).toDouble()
                        )).toFloat()
                val rotateLast: Float = Math.toDegrees(Math.atan2(
                        (e2.getAxisValue(MotionEvent.AXIS_X, index) - center.x).toDouble(),
                        (e2.getAxisValue(MotionEvent.AXIS_Y, index) - center.y).toDouble()
                )).toFloat()
                var angle = rotate
                var angleDiffCurent = rotateLast
                if (angle < 0f) angle += 360f
                if (rotateLast < 0f) angleDiffCurent = rotateLast + 360
                return angle - angleDiffCurent
            } else {
                return 0f
            }
        }

        /**
         * Ratio of the tracked pointer's current distance from center to its previous distance.
         * For example, a previous distance of 100 px and a current one of 120 px give 1.2. Returns
         * 1 (no change) if the pointer is gone or the previous distance is 5 px or less.
         */
        private fun getScaleDiff(e2: MotionEvent, center: PointF): Float {
            var result = 1f
            firstPointId?.let { event1 ->
                if (e2.findPointerIndex(event1) == MotionEvent.INVALID_POINTER_ID)
                    return 1f
                val distanceLast = sqrt(
                        (e2.getAxisValue(MotionEvent.AXIS_X, e2.findPointerIndex(event1)) - center.x).toDouble().pow(2) +
                                (e2.getAxisValue(MotionEvent.AXIS_Y, e2.findPointerIndex(event1)) - center.y).toDouble().pow(2)
                ).toFloat()
                val distanceFirst: Float = sqrt((lastScroll!!.x - center.x).toDouble().pow(2) +
                        (lastScroll!!.y - center.y).toDouble().pow(2)).toFloat()

                if (distanceFirst > touchSlopScale) {
                    result = distanceLast / distanceFirst
                }
            }
            return result
        }

        /**
         * The selected item gets the tap first (for its own controls); if it takes it, selection
         * stays and the timer restarts. Otherwise the topmost sticker under the tap is selected; a
         * tap on empty space deselects and ends any rotate drag.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val imageRect = RectF()
            val point_ = PointF(e.x, e.y)

            //check controller dots
            getCurentController()?.let {
                it.item?.let { item ->
                    if (item.onSingleTapUp(point_)) {
                        lastTouchUpdate()
                        return true
                    }
                }
            }

            val controller = getContollerByPoint(point_)
            if (controller != null) {
                lastTouchUpdate()
                setControllerCurrent(controller as RotateController)
            } else {
                lastTouchOff()
                isRotateScroll = false
                imageView.invalidate()
            }
            return true
        }

        /**
         * Only the selected item gets double taps, along with the image matrix so it can map the
         * point itself.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            val point_ = PointF(e.x, e.y)
            getCurentController()?.item?.onDoubleTap(point_, imageView.imageMatrix)
            return true
        }

        /**
         * Decides at first contact whether a rotate/scale drag begins. Only primary ACTION_DOWN
         * (action 0) is handled. A touch on one of the selected sticker's handle drawables keeps
         * it; otherwise any sticker's body or handles are searched. The result is true only if the
         * touch falls within the padded bounds of that sticker's rotate drawable, and only then is
         * pointer 0 tracked.
         */
        override fun onDown(e: MotionEvent): Boolean {
            if (e.action != 0) {
                return false
            } else {
                // find controller
                lastScroll = null
                var controller: Controller? = getCurentController()
                val point_ = PointF(e.x, e.y)
                if (!isInControllerRotationPoints(controller, point_)) {
                    controller = getContollerByPointAndDots(point_)
                }

                val controllerItem = controller?.item

                if (controller != null && controllerItem != null && controllerItem.getRotateDrawable() != null) {
                    lastTouchUpdate()
                    setControllerCurrent(controller as RotateController)
                    val rectF = RectF()
                    // Drawable bounds are compared with the raw touch point, so the handle bounds
                    // are taken as view coordinates.
                    rectF.set(controllerItem.getRotateDrawable().bounds)
                    increaseRect(padding, rectF)
                    (if (rectF.contains(point_.x, point_.y)) true else false).let {
                        isRotateScroll = it
                        if (it)
                            firstPointId = e.getPointerId(0)
                        else
                            firstPointId = null

                        return it
                    }
                } else {
                    lastTouchOff()
                    isRotateScroll = false
                    firstPointId = null
                    imageView.invalidate()
                    return false
                }
            }
        }

        /**
         * During a rotate drag, each step rotates and scales the selected item around its center,
         * using the change since the previous step. The first step after onDown has no lastScroll,
         * so it only stores the position. Returns true only while a rotate drag is active.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (isRotateScroll) {
                if (lastScroll != null) {
                    val controller = getCurentController()
                    controller?.let {
                        if (lastTouch > 0) {
                            it.item?.let { item ->
                                val imageRect = item.getCenter()
                                val imageMatrixValuesImageCenter = floatArrayOf(imageRect.x, imageRect.y)
                                imageView.imageMatrix.mapPoints(imageMatrixValuesImageCenter)
                                imageRect.set(imageMatrixValuesImageCenter[0], imageMatrixValuesImageCenter[1])

                                var angleDiff = getAngleDiff(e2, imageRect)
                                var scaleDiff = getScaleDiff(e2, imageRect)

                                // The rotate and scale managers receive the view and item, then
                                // may replace the raw values (for example to snap), before they
                                // are applied.
                                if (item.rotateManager != null) {
                                    item.rotateManager.view = imageView
                                    item.rotateManager.item = item
                                    angleDiff = item.rotateManager.onRotation(angleDiff)
                                }

                                if (item.scaleManager != null) {
                                    item.scaleManager.view = imageView
                                    item.scaleManager.item = item
                                    scaleDiff = item.scaleManager.onScale(scaleDiff)
                                }

                                item.rotateCenter(angleDiff)
                                item.scaleCenter(scaleDiff)
                            }
                        } else {
                            return false
                        }

                        imageView.invalidate()
                    }
                }

                // lastScroll is updated after the transform, so the next step measures only the
                // new movement. If the tracked pointer is gone, the old position stays.
                val fid = firstPointId
                if (fid != null) {
                    val firstPointIndex = e2.findPointerIndex(fid)
                    if (firstPointIndex != MotionEvent.INVALID_POINTER_ID) {
                        lastScroll = PointF(
                                e2.getAxisValue(MotionEvent.AXIS_X, e2.findPointerIndex(fid)),
                                e2.getAxisValue(MotionEvent.AXIS_Y, e2.findPointerIndex(fid))
                        )
                    }
                }

                return true
            }

            return false
        }

        override fun onLongPress(e: MotionEvent) {}

        /**
         * Called for every raw event because GestureDetector reports no callback when a secondary
         * pointer lifts. If the lifted pointer is the one driving the rotate drag, the drag ends
         * and its state is cleared.
         */
        fun onTouch(e2: MotionEvent) {
            if (firstPointId != null) {
                if (e2.actionMasked == MotionEvent.ACTION_POINTER_UP) { // a pointer lifted
                    if (e2.actionIndex == e2.findPointerIndex(firstPointId ?: -1)) { // it was the tracked pointer
                        isRotateScroll = false
                        firstPointId = null
                        imageView.invalidate()
                        lastScroll = null
                    }
                }
            }
        }
    }

    init {
        // Long presses are turned off so a held finger keeps producing scroll events for dragging.
        gestureDetector.setIsLongpressEnabled(false)
        try {
            // Software rendering for the image view. A failure is only logged, and the constructor
            // continues.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Default paint is a thin, semi-transparent white stroke. onDraw overwrites its width and
        // color for the grid and guide lines.
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = Color.argb(178, 255, 255, 255)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
    }

    /**
     * Grid is drawn twice, first as a wide dark line and then as a narrow light line on top, so it
     * stays visible on both light and dark photos.
     */
    private val gridStrokeWidthDark: Float = Utils.dpToPx(2.5f, context)
    private val gridStrokeWidthLight: Float = Utils.dpToPx(1.5f, context)
    private val gridColorDark = Color.argb(51, 0, 0, 0)
    private val gridColorLight = Color.argb(102, 255, 255, 255)

    /**
     * Draws two vertical and two horizontal lines at the thirds of rect. For example, left 0 and
     * width 300 give vertical lines at x 100 and 200.
     */
    private fun drawGrid(canvas: Canvas, rect: RectF) {
        canvas.drawLine(rect.left + rect.width() / 3, rect.top, rect.left + rect.width() / 3, rect.bottom, paint)
        canvas.drawLine(rect.left + (rect.width() * 2) / 3, rect.top, rect.left + (rect.width() * 2) / 3, rect.bottom, paint)
        canvas.drawLine(rect.left, rect.top + rect.height() / 3, rect.right, rect.top + rect.height() / 3, paint)
        canvas.drawLine(rect.left, rect.top + (rect.height() * 2) / 3, rect.right, rect.top + (rect.height() * 2) / 3, paint)
    }

    /**
     * Maps the view point into image coordinates by inverting the image matrix, then returns the
     * topmost controller whose item contains it. Note that point itself is overwritten with the
     * mapped coordinates. isPointIn gets false only for the current item while it is selected, and
     * true for all others.
     */
    private fun getContollerByPoint(point: PointF): Controller? {
        val imageMatrixValues = floatArrayOf(point.x, point.y)
        val imageMatrix = Matrix(imageView.imageMatrix)
        val imageMatrixVal = Matrix()
        imageMatrix.invert(imageMatrixVal)
        imageMatrixVal.mapPoints(imageMatrixValues)
        point.set(imageMatrixValues[0], imageMatrixValues[1])

        for (i in controllers.indices.reversed()) {
            val controller = controllers[i]
            if (controller.item?.isPointIn(point, !(currentItem == i && lastTouch > 0)) == true) {
                return controller
            }
        }
        return null
    }

    /**
     * Returns the selected controller. If currentItem is out of range it is reset to 0, and null
     * is returned only when the list is empty.
     */
    private fun getCurentController(): Controller? {
        if (currentItem >= 0 && currentItem < controllers.size)
            return controllers[currentItem]
        else {
            currentItem = 0
            if (controllers.size > 0)
                return controllers[currentItem]
            else
                return null
        }
    }

    /**
     * Grows rectF in place by padding on all four sides.
     */
    private fun increaseRect(padding: Float, rectF: RectF) {
        rectF.top -= padding
        rectF.left -= padding
        rectF.right += padding
        rectF.bottom += padding
    }

    private fun moveCurrentControllerToTop() {
    }

    /**
     * Selects the given controller by identity. If it is not in the list, index 0 is selected
     * instead.
     */
    private fun setControllerCurrent(controller_: RotateController?) {
        if (controller_ != null) {
            currentItem = controllers.indexOf(controller_)
            if (currentItem < 0)
                currentItem = 0

            moveCurrentControllerToTop()
            imageView.invalidate()
        }
    }


    /**
     * Shifts the item by one eighth of the smaller side of the drawable bounds (integer division).
     * For example, 800x600 bounds give 75. This keeps a duplicate from landing exactly on its
     * source.
     */
    internal fun translateAnimation(baseItem: ControllerItem) {
        if (imageView.drawable != null) {
            val rectF = imageView.drawable.bounds
            baseItem.translateAnimation(Math.min(rectF.width(), rectF.height()) / 8)
        }
    }

    /**
     * Appends the controller, selects it and tells the sticker list adapter about the new last
     * row. For a BorderImageView, the item's remove callback also removes it from that list.
     */
    fun addController(controller: Controller) {
        lastTouchUpdate()
        // For BorderImageView, removing the item also removes it from the sticker list
        if (imageView is BorderImageView) {
            controller.item?.let { item ->
                item.setOnRemoveCallback {
                    baseView?.stickerRecyclePresenter?.removeControllerItem(controller)
                }
            }
        }
        controllers.add(controller)
        currentItem = controllers.size - 1

        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemInserted(controllers.size - 1)
    }

    /**
     * Builds a sticker item off the main thread and adds it on the main thread. onPreExecute shows
     * the waiting UI unless animationData is given. doInBackground builds a PngItem for names not
     * ending in "svg" and an SvgItem otherwise, then applies color. If baseItem is given, the new
     * sticker copies its matrices and is offset, as when duplicating; otherwise it is centered and
     * scaled.
     */
    fun addControllerAsynch(svgName: String, color: Int, baseItem: ControllerItem?,
                                    animationData: IAnimationData? = null, rotation: Int? = 0) {
        object : AsyncTask<Void, Void, Controller?>() {
            private var controller: Controller? = null

            override fun onPreExecute() {
                // Runs on the main thread before the background work, so the Controller is created
                // here, with the Activity context.
                if (context is EditActivity && animationData == null) {
                    get_editActivity(context)?.showWater()
                }
                controller = Controller(context)
            }

            override fun doInBackground(vararg voids: Void): Controller? {
                try {
                    // xor true inverts the test: this branch is for names that do not end in
                    // "svg". Such items are placed at one third of DEFAULT_BG_SIZE on both axes,
                    // with the given rotation.
                    if (svgName.endsWith("svg") xor true) {
                        val a = BorderViewFragment.DEFAULT_BG_SIZE / 3f
                        val point = PointF(a, a)
                        controller!!.item = (object : PngItem(svgName, context, imageView, rotation, point) {
                            override fun isScaleAllow(scale: Float, PointF: PointF): Boolean {
                                return true
                            }
                        })
                    } else {
                        controller!!.item = (object : SvgItem(svgName, context, imageView) {
                            override fun isScaleAllow(scale: Float, PointF: PointF): Boolean {
                                return true
                            }
                        })

                        (controller!!.item as SvgItem).setOnColorChangeListener(object : SvgItem.OnColorChangeListener { //Invalidate recycler
                            override fun onColorChange(item: SvgItem) {
                                baseView?.stickerRecyclePresenter?.stickersAdapter?.invalidate(controller)
                            }
                        })
                    }
                    controller?.setView(imageView)
                    controller?.item?.setColor(color)

                    // On any exception, the stack trace is logged and null is returned, so
                    // onPostExecute adds nothing and only hides the waiting UI.
                    return controller
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(controller: Controller?) {
                // Wrapped in a lambda so that, when animationData is present, adding the sticker
                // can wait until it calls the action back. Without animationData it runs right
                // away.
                val displayAction: () -> Unit = {
                    lastTouchUpdate()
                    if (context is EditActivity && animationData == null) {
                        get_editActivity(context)?.hideWater()
                    }
                    if (controller != null) {
                        addController(controller)
                        if (baseItem == null) {
                            moveControllerToCenter(controller)
                        } else {
                            controller.item?.let {
                                it.matrix = Matrix(baseItem.getMatrix())
                                it.matrixBorder = Matrix(baseItem.getMatrixBorder())
                                translateAnimation(it)
                            }
                        }
                        imageView.invalidate()
                    }
                }

                if (animationData == null) {
                    displayAction()
                }
                animationData?.setDisplayAction(displayAction)
                animationData?.onImageLoadedByBack()
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Rotates the selected sticker back to 0°. It does nothing unless a sticker is selected and
     * has a border matrix. A running view animation is cancelled first so the two do not conflict.
     */
    fun alignSelectedSvg() {
        if (lastTouch <= 0)
            return

        val curentController = getCurentController()

        val item = curentController?.item
        if (curentController != null && item != null) {
            val matrix = item.getMatrixBorder() ?: return

            if (imageView.getAnimation() != null) {
                imageView.getAnimation().cancel()
            }

            lastTouchUpdate()

            val a = Utils.getRotate(matrix)

            // current rotation in degrees; under 1 degree it is snapped at once with a shake
            var angle = (a * 180 / Math.PI).toFloat()
            if (Math.abs(angle) < 1) {

                curentController.item?.let {
                    it.rotateCenter(angle)
                    it.rotateCenterAnimationShake()
                }
            } else {
                curentController.item?.let {
                    it.rotateCenterAnimation(angle)
                }
                imageView.invalidate()
            }
        }
    }


    /**
     * Copies the selected sticker when one is selected. SVG stickers are rebuilt asynchronously
     * from name and color, with the source as baseItem. Text stickers are copied at once. The copy
     * becomes the new top item and the new selection.
     */
    fun duplicateSelectedSvg() {
        if (lastTouch <= 0)
            return

        lastTouchUpdate()
        if (currentItem >= 0 && currentItem < controllers.size) {
            controllers[currentItem].item?.let { item ->
                if (item is SvgItem) {

                    addControllerAsynch(item.getName(), item.getColor(), item)
                    imageView.invalidate()
                }
                if (item is TextControllerItem) {

                    // A JSON round trip through Gson gives a separate TextModel, so later edits to
                    // the copy do not change the original.
                    val newTextModel = Gson().fromJson(Gson().toJson(item.getTextModel()), TextModel::class.java)

                    val controller = Controller(context)
                    controller.setView(imageView)
                    val newItem = TextControllerItem(newTextModel, context, imageView)
                    controller.item = newItem
                    newItem.matrix = Matrix(item.getMatrix())
                    newItem.matrixBorder = Matrix(item.getMatrixBorder())

                    // The copied matrices are set before updateImageRect and translateAnimation,
                    // so the offset is applied to the source's position.
                    newItem.updateImageRect()
                    translateAnimation(newItem)

                    addController(controller)
                    imageView.invalidate()
                }
            }
        }
    }

    /**
     * Applies an edited TextModel to the selected sticker if it is text, and makes it visible
     * again, since onTextEditClick hid it. The adapter row is refreshed even when the selection is
     * not text.
     */
    fun editTextSticker(model: TextModel) {
        val controller = getCurentController()
        controller?.let {
            if (controller.item is TextControllerItem) {
                val item = controller.item as TextControllerItem
                item.isVisible = true
                item.setTextModel(model)
            }
        }

        //Invalidate recycler
        baseView?.stickerRecyclePresenter?.stickersAdapter?.invalidate(controller)

        lastTouchUpdate()
        imageView.invalidate()
    }

    /**
     * Wider hit test than getContollerByPoint, searched from the top item down. The body is tested
     * in image coordinates; the rotate drawable and every other handle drawable are tested with
     * the raw view point inside their padded bounds. The first controller hit in any of these ways
     * wins.
     */
    fun getContollerByPointAndDots(pointIn: PointF): Controller? {
        val pointRotate = PointF(pointIn.x, pointIn.y)
        val imageMatrixValues = floatArrayOf(pointIn.x, pointIn.y)
        val imageMatrix = Matrix(imageView.imageMatrix)
        val imageMatrixVal = Matrix()
        imageMatrix.invert(imageMatrixVal)
        imageMatrixVal.mapPoints(imageMatrixValues)
        val point = PointF(imageMatrixValues[0], imageMatrixValues[1])

        for (i in controllers.indices.reversed()) {
            val controller = controllers[i]

            controller.item?.let {

                if (it.isPointIn(point,!(currentItem == i && lastTouch > 0))) {
                    return controller
                }

                run {
                    val rotateRectF = RectF()
                    rotateRectF.set(it.getRotateDrawable().bounds)
                    increaseRect(padding, rotateRectF)
                    if (rotateRectF.contains(pointRotate.x, pointRotate.y)) {
                        return controller
                    }

                }

                for (drawable in it.getAllDrawables()) {
                    drawable?.let { d ->

                        val rectF = RectF()
                        rectF.set(d.bounds)
                        increaseRect(padding, rectF)
                        if (rectF.contains(pointRotate.x, pointRotate.y)) {
                            return controller
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * True when the point lies in the padded bounds of one of the controller's handle drawables.
     * It is always false while deselected, so hidden handles cannot be grabbed.
     */
    fun isInControllerRotationPoints(controller: Controller?, point: PointF): Boolean {
        if (controller != null && lastTouch != Int.MIN_VALUE.toLong()) {
            for (drawable in controller?.item?.getAllDrawables() ?: emptyList()) {
                val rectF = drawable?.bounds?.let { RectF(it) }
                if (rectF != null) {
                    increaseRect(padding, rectF)
                    if (rectF.contains(point.x, point.y)) return true
                }
            }
        }
        return false
    }

    /**
     * Clears selection: the border, guides and commands stay off until the next lastTouchUpdate.
     * The listener is told the border is no longer shown.
     */
    fun lastTouchOff() {
        lastTouch = Int.MIN_VALUE.toLong()

        enableListener?.onImageBorderSelected(false)
    }

    /**
     * Marks a sticker as selected and restarts the BORDER_DELAY timer. Removing the pending
     * runnable first means only one is ever queued.
     */
    fun lastTouchUpdate() {
        handler_.removeCallbacks(runnableLastUpdate)
        handler_.postDelayed(runnableLastUpdate, BORDER_DELAY.toLong())
        lastTouch = java.lang.Long.MAX_VALUE

        enableListener?.onImageBorderSelected(true)
    }

    /**
     * Moves the item's center to the view's center (mapped into image coordinates), then, for
     * bitmap backgrounds only, scales it to fit a reference rect. The reference is the crop rect
     * if there is one, otherwise the bitmap size, otherwise DEFAULT_BG_SIZE squared. Any exception
     * is logged and the item stays as far as it got.
     */
    fun moveControllerToCenter(controller: Controller) {
        try {
            val controllerItem = controller.item ?: return
            val imageRect = controllerItem.getCenter()
            val imageMatrixValues = floatArrayOf((imageView.width / 2).toFloat(), (imageView.height / 2).toFloat())
            val imageMatrix = Matrix(imageView.imageMatrix)
            val imageMatrixVal = Matrix()
            imageMatrix.invert(imageMatrixVal)
            imageMatrixVal.mapPoints(imageMatrixValues)
            controllerItem.translate(imageMatrixValues[0] - imageRect.x, imageMatrixValues[1] - imageRect.y)
            if (imageView.drawable !is BitmapDrawable) return

            val dst = RectF(controllerItem.getImageRect())
            var srcFinal: RectF? = null

            var photoCropApp: RectF? = null
            baseView?.cropPresenter?.photoCropView?.cropView?.let { app ->
                photoCropApp = RectF(app.cropLeft, app.cropTop, app.cropLeft + app.cropWidth, app.cropTop + app.cropHeight)
                imageView.imageMatrix?.invert()?.mapRect(photoCropApp)
            }

            if (photoCropApp != null) {
                srcFinal = photoCropApp
            } else {
                val srcBitmap = (imageView.drawable as BitmapDrawable).bitmap
                if (srcBitmap != null) {
                    srcFinal = RectF(0f, 0f, srcBitmap.width.toFloat(), srcBitmap.height.toFloat())
                }
            }

            if (srcFinal == null) {
                srcFinal = RectF(0f, 0f, BorderViewFragment.DEFAULT_BG_SIZE.toFloat(), BorderViewFragment.DEFAULT_BG_SIZE.toFloat())
            }

            // nearly square stickers get a smaller scale
            val ratio = 1.0 * (controllerItem.getImageRect()?.width() ?: 1f) / (controllerItem.getImageRect()?.height() ?: 1f)
            var divider = 1f
            if (ratio >= 0.85 && ratio <= 1.15) {
                divider = 1.25f
            }
            val scaleXY: Float = Math.min(srcFinal!!.width() / divider / dst.width(),
                    srcFinal.height() / divider / dst.height())
            controllerItem.scaleCenter(scaleXY)

        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Opens a color dialog that starts at the selected item's color. Both live and final picks set
     * the color, restart the selection timer and redraw.
     */
    fun onColorClick() {
        val controller = getCurentController()
        controller?.item?.let { item ->
            val colorDialog = ColorDialog(context)
            colorDialog.setStartColor(item.getColor())
            colorDialog.setListener(object : ColorDialog.Listener {
                override fun applayColorFast(color: Int) {
                    updateColor(color)
                }

                override fun applayColor(color: Int) {
                    updateColor(color)
                }


                private fun updateColor(color: Int) {
                    if (controller != null) {
                        item.setColor(color)
                        lastTouchUpdate()
                        imageView.invalidate()
                    }
                }
            })


            colorDialog.show()
        }
    }

    /**
     * Draws, in order: the optional grid in view coordinates; every sticker through the image
     * matrix; and then, only while selected, the selected sticker's border and magnet guides. Any
     * exception is logged, so a failed frame draws only part.
     */
    fun onDraw(canvas: Canvas?) {
        if (canvas != null) {
            try {
                val drawable = imageView.drawable
                val imageRectOrig = drawable.bounds

                val imageRect = RectF(imageRectOrig)
                imageView.imageMatrix.mapRect(imageRect)

                if (gridVisible) {

                    paint.strokeWidth = gridStrokeWidthDark
                    paint.color = gridColorDark
                    drawGrid(canvas, imageRect)

                    paint.strokeWidth = gridStrokeWidthLight
                    paint.color = gridColorLight
                    drawGrid(canvas, imageRect)
                }

                // This rect is used only as a flag that a crop view exists. In that case every
                // sticker except the selected one is clipped to the image's on-screen rect.
                val srcFinal: RectF? = baseView?.cropPresenter?.photoCropView?.cropView?.let { app ->
                    RectF(app.cropLeft, app.cropTop, app.cropLeft + app.cropWidth, app.cropTop + app.cropHeight)
                }

                for (i in 0 until controllers.size) {
                    val controller = controllers[i]
                    canvas.save()

                    if (controller != getCurentController() && srcFinal != null) {
                        canvas.clipRect(imageRect)
                    }

                    canvas.concat(imageView.imageMatrix)

                    controller.item?.draw(canvas)

                    canvas.restore()
                }

                getCurentController()?.let {
                    if (lastTouch > 0) {
                        it.item?.drawBorder(canvas, 255, imageView.imageMatrix)
                    }

                    if (lastTouch > 0) {
                        canvas.save()
                        canvas.concat(imageView.imageMatrix)

                        // Guides are drawn in image coordinates, so 1dp is converted through the
                        // inverted matrix's mapRadius to keep the line about 1dp wide on screen.
                        var w: Float = Utils.dpToPx(1f, context)
                        imageView.imageMatrix?.invert()?.let { inverted ->
                            w = inverted.mapRadius(w)
                        }
                        paint.strokeWidth = w
                        paint.color = Color.BLUE

                        // When the X or Y position has snapped to a line, a guide is drawn across
                        // the whole drawable at that line.
                        val magnettedX = it.scrollManager.stateKeeperX.magnettedLine
                        if (magnettedX != null && it.scrollManager.stateKeeperX.state == StateKeeper.STATE_MAGNETED) {
                            canvas.drawLine(magnettedX, 0f, magnettedX, imageView.drawable.intrinsicHeight.toFloat(), paint)
                        }
                        val magnettedY: Float? = it.scrollManager.stateKeeperY.magnettedLine
                        if (magnettedY != null && it.scrollManager.stateKeeperY.state == StateKeeper.STATE_MAGNETED) {
                            canvas.drawLine(0f, magnettedY, imageView.drawable.intrinsicWidth.toFloat(), magnettedY, paint)
                        }
                        // When rotation has snapped, a pie wedge is drawn in a 16dp-radius square
                        // around the sticker's outer rect center, sweeping magnettedRotate + 45
                        // degrees.
                        val magnettedRotate: Float? = it.rotateManager.stateKeeperRotate.magnettedLine
                        if (magnettedRotate != null && it.rotateManager.stateKeeperRotate.state == StateKeeper.STATE_MAGNETED) {
                            val rectFDrawArc: RectF? = it.item?.let { item: ControllerItem -> item.getExternalRect() }?.let {
                                w = Utils.dpToPx(16f, context)
                                RectF(it.centerX() - w, it.centerY() - w, it.centerX() + w, it.centerY() + w)
                            }
                            canvas.drawArc(rectFDrawArc!!, 0f, magnettedRotate + 45f, true, paint)
                        }

                        // When scale has snapped, sides of a 20dp square around the sticker center
                        // show which edge matches the background. The vertical sides are drawn
                        // when either side of the outer rect is within 1 of the drawable's
                        // intrinsic width, the horizontal sides when within 1 of its height. For
                        // example, a width of 1080 accepts 1079..1081.
                        val magnettedScale: Float? = it.scaleManager.stateKeeperScale.magnettedLine
                        if (magnettedScale != null && it.scaleManager.stateKeeperScale.state == StateKeeper.STATE_MAGNETED) {
                            val rectFDrawRect: RectF? = it.item?.let { item: ControllerItem -> item.getExternalRect() }?.let {
                                w = Utils.dpToPx(20f, context)
                                RectF(it.centerX() - w, it.centerY() - w, it.centerX() + w, it.centerY() + w)
                            }
                            if (rectFDrawRect != null) {
                                val externalRect = it.item?.let { item: ControllerItem -> item.getExternalRect() }

                                val wBmp = if (imageView.drawable != null) imageView.drawable.intrinsicWidth.toFloat() else 0f
                                val wBmpDiap = (wBmp - 1f)..(wBmp + 1f)
                                val hBmp = if (imageView.drawable != null) imageView.drawable.intrinsicHeight.toFloat() else 0f
                                val hBmpDiap = (hBmp - 1f)..(hBmp + 1f)

                                if(wBmpDiap.contains(externalRect!!.width()) || wBmpDiap.contains(externalRect!!.height()) ) {
                                    canvas.drawLine(
                                            rectFDrawRect.left, rectFDrawRect.top,
                                            rectFDrawRect.left, rectFDrawRect.bottom, paint)
                                    canvas.drawLine(
                                            rectFDrawRect.right, rectFDrawRect.top,
                                            rectFDrawRect.right, rectFDrawRect.bottom, paint)
                                }

                                if(hBmpDiap.contains(externalRect!!.height()) || hBmpDiap.contains(externalRect!!.width()) ) {
                                    canvas.drawLine(
                                            rectFDrawRect.left, rectFDrawRect.top,
                                            rectFDrawRect.right, rectFDrawRect.top, paint)
                                    canvas.drawLine(
                                            rectFDrawRect.left, rectFDrawRect.bottom,
                                            rectFDrawRect.right, rectFDrawRect.bottom, paint)
                                }
                            }
                        }

                        canvas.restore()
                    }
                }

            } catch (e: Throwable) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Mirrors the selected item horizontally. Nothing is redrawn here.
     */
    protected fun onFlipHorizontalClick() {
        val item = getCurentController()?.item
        if (item != null) {
            item.flipHofizontal()
        }
    }

    /**
     * Mirrors the selected item vertically. Nothing is redrawn here.
     */
    protected fun onFlipVerticalClick() {
        val item = getCurentController()?.item
        if (item != null) {
            item.flipVertical()
        }
    }

    /**
     * Makes the selected text sticker visible again after returning from the text editor, which
     * hid it.
     */
    fun onResume() {
        val controller = getCurentController()

        if (controller != null) {
            if (controller.item is TextControllerItem) {
                val controllerItem = controller.item as TextControllerItem
                controllerItem.isVisible = true
            }
        }

        imageView.invalidate()
    }


    /**
     * Hides the selected text sticker while TextEditActivity edits it, so only the editor shows
     * the text. editTextSticker or onResume shows it again.
     */
    fun onTextEditClick() {
        // open the text editor
        val controller = getCurentController()
        if (controller?.item is TextControllerItem) {
            val textController = controller.item as TextControllerItem
            textController.isVisible = false
            imageView.invalidate()
            TextEditActivity.show(context, textController)
        }
    }

    /**
     * Every event goes to the detector first, then to the listener's pointer-up check, so a rotate
     * drag can start or stop before the check below. During a rotate drag, or while nothing is
     * selected, events are consumed without reaching the Controller. Returns true in all cases.
     */
    fun onTouchEvent(event: MotionEvent): Boolean {
        gestureDetector.onTouchEvent(event)
        gestureListener.onTouch(event)

        val curentController = getCurentController()

        // reset magnet state when the gesture ends
        if (event.isCancelAction()) {

            getCurentController()?.item?.rotateManager?.clearStateKeeper()
            getCurentController()?.item?.scaleManager?.clearStateKeeper()

        }

        if (isRotateScroll)
            return true

        if (curentController != null) {
            if (lastTouch <= 0)
                return true

            curentController.onTouchEvent(event)
        } else {
            return true
        }
        return true
    }

    /**
     * Removes by identity. The index is read before removal so the adapter row can be removed.
     * currentItem is clamped to the new last index, which becomes -1 when the list empties;
     * getCurentController later resets it.
     */
    fun removeItem(controller: Controller?) {
        if (controller != null) {
            lastTouchUpdate()
            val index = controllers.indexOf(controller)
            controllers.remove(controller)
            if (currentItem > controllers.size - 1) {
                currentItem = controllers.size - 1
            }
            imageView.invalidate()

            if (index >= 0) {
                baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemRemoved(index)
            }
        }
    }

    /**
     * Removes the selected sticker when one is selected and selects the one below it, or index 0
     * when the removed one was first.
     */
    fun removeSelectedSvg() {
        if (lastTouch <= 0)
            return
        lastTouchUpdate()
        if (currentItem >= 0 && currentItem < controllers.size) {

            val index = currentItem
            controllers.removeAt(index)

            currentItem--
            if (currentItem < 0)
                currentItem = 0

            moveCurrentControllerToTop()
            imageView.invalidate()

            baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemRemoved(index)
        }
    }

    /**
     * Appends the given controllers after the existing ones and notifies the adapter of the new
     * range. Selection is not changed.
     */
    fun setControllers(controllers: List<Controller>) {
        val start = this.controllers.size
        this.controllers.addAll(controllers)
        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemRangeInserted(
                start, controllers.size)
    }

    /**
     * Selects the controller if it is in the list and shows the selection either way.
     * postInvalidate is used, which can be called from off the main thread.
     */
    fun setCurrentController(item: Controller?) {
        val i = controllers.indexOf(item)
        if (i >= 0) {
            currentItem = i
        }
        lastTouchUpdate()
        imageView.postInvalidate()
    }

    fun setEnableListener(enableListener: ImageViewRotate.OnImageBorderSelectedListener) {
        this.enableListener = enableListener
    }


}
