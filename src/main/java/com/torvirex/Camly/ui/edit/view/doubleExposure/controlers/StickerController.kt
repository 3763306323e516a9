/*
 * Keeps a stack of sticker controllers drawn over a double-exposure image view. It adds them,
 * either directly or built on a background thread, and selects, reorders, duplicates and removes
 * them, keeping the sticker list adapter and the undo helper informed. Touch events enter through
 * onTouchEvent, which feeds a gesture detector (taps, rotate-handle drags, multi-finger scrolls)
 * and a scale detector that scales all stickers together about the pinch focus; single-finger
 * drags go to the selected controller. onDraw paints an optional thirds grid, then every sticker
 * in list order under the image matrix, and, while the selection is live, its border plus magnet
 * guide marks. The state shared by all of this is the controllers list, the selected index
 * currentItem and lastTouch, whose positive values mark a live selection and gate most editing
 * actions.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.Animation
import android.view.animation.Transformation

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.mapPoint
import com.torvirex.Camly.ui.edit.view.design.stickersView.ColorDialog
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.ImageViewRotate
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItemWithMask
import com.torvirex.Camly.ui.edit.view.design.stickersView.RotateController
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.AbstractManager
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.StateKeeper
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextEditActivity
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.edit.view.doubleExposure.getCropAreaAtBitmap
import com.torvirex.Camly.ui.edit.view.doubleExposure.views.isCancelAction
import com.torvirex.Camly.ui.picker.IAnimationData
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_editActivity
import com.torvirex.Camly.utils.view.SimpleAnimationListener
import com.google.gson.Gson

import java.util.Collections

import kotlin.math.atan2
import kotlin.math.sqrt

class StickerController(val imageView: DoubleExposureImageView) {


    /**
     * Owner of the sticker list presenter, crop presenter and undo presenter; every use goes
     * through a null-safe call, so while it is unset adapter notifications and crop-aware sizing
     * are skipped.
     */
    var baseView: DoubleExposureViewFragment? = null

    /**
     * Index of the selected controller in controllers. It can become -1 after the last controller
     * is removed; getCurentController resets any out-of-range value to 0.
     */
    private var currentItem = 0
    /**
     * True while a drag that started on the selected sticker's rotate handle rotates and scales
     * it; onTouchEvent then stops forwarding events to the controller.
     */
    var isRotateScroll: Boolean = false
    /**
     * Set when a scroll carries more than one pointer, so the rest of that gesture is not also fed
     * to the selected controller as a one-finger drag; cleared on the next single-pointer
     * ACTION_DOWN.
     */
    var isActionScrollIntercepted: Boolean = false
    /**
     * True from onScaleBegin to onScaleEnd of the shared pinch; onTouchEvent returns early
     * meanwhile, so the selected controller does not move on its own during a pinch.
     */
    var isScaleAllTogether: Boolean = false
    /**
     * With this true, pinches always reach the shared scale detector, and the per-controller scale
     * and rotate managers are cleared on every touch.
     */
    val IS_SCALE_ALL_TOGETHER_FORCE = true
    /**
     * False here, so downs and taps never switch the selection to another sticker; only the
     * current controller is tested.
     */
    val IS_SELECT_LAYER_BY_TOUCH = false
    /**
     * Chooses PngItemWithMask over PngItem for raster stickers built in addControllerAsynch.
     */
    var isBlendsFeatureEnable: Boolean = false
    /**
     * List order is drawing order, so index 0 is the bottom layer and the last index the top; the
     * adapter shows them reversed, which is why insertions are notified at position 0.
     */
    val controllers = ArrayList<Controller>()
    /**
     * Created on first use from baseView's image view, so baseView must be set before the first
     * undo entry is recorded or the helper receives null.
     */
    val stickerControllerUndoRedoHelper: StickerControllerUndoRedoHelper by lazy {
        StickerControllerUndoRedoHelper(baseView?.imageView)
    }

    /**
     * Margin of 15 dp in pixels added around handle bounds, so touches slightly outside a drawn
     * handle still count as hits.
     */
    internal var padding: Float = Utils.dpToPx(15f, context)

    private var enableListener: ImageViewRotate.OnImageBorderSelectedListener? = null
    val scaleDetectorListener = object : ScaleGestureDetector.OnScaleGestureListener {

        // The focus is mapped from view to image coordinates because item matrices live in image
        // space; content and border matrices get the same post-scale so they stay aligned.
        // Example: factor 1.1 at focus (500,500) under an identity image matrix enlarges every
        // item by 10% about (500,500). Null items are skipped.
        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            isScaleAllTogether = true
            val sValue = detector?.scaleFactor ?: 1f
            val focus = PointF(detector?.focusX ?: 0f, detector?.focusY ?: 0f)
            val m = imageView.imageMatrix.invert()
            val focusOnImage = m.mapPoint(focus)

            val items = controllers.map { it.item }.filterNotNull()
            for (item in items) {
                item.matrix.postScale(sValue, sValue, focusOnImage.x, focusOnImage.y)
                item.matrixBorder.postScale(sValue, sValue, focusOnImage.x, focusOnImage.y)
            }

            imageView.invalidate()

            return true
        }

        // Setting the flag here as well as in onScale makes onTouchEvent skip the controller from
        // the first event of the pinch.
        override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
            isScaleAllTogether = true
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector?) {
            isScaleAllTogether = false
        }
    }
    /**
     * Fed from onTouchEvent only while IS_SCALE_ALL_TOGETHER_FORCE is true.
     */
    val scaleDetector = ScaleGestureDetector(context, scaleDetectorListener)

    /**
     * Besides the detector callbacks, this listener also gets each raw event through onTouch so it
     * can notice when the rotating pointer lifts.
     */
    private val gestureListener = SimpleOnGestureListener()
    private val gestureDetector = GestureDetector(context, gestureListener)

    /**
     * Shared by the grid and the guide-mark code; each sets its own color and stroke width before
     * drawing.
     */
    private val paint: Paint = Paint().also {
        it.isAntiAlias = true
        it.isFilterBitmap = true
    }


    /**
     * Becomes true when the first asynchronously built sticker is shown; at that moment the undo
     * history is cleared once.
     */
    var isFirsControllerAdded: Boolean = false

    private val gridStrokeWidthDark = Utils.dpToPx(2.5f, context)
    private val gridStrokeWidthLight = Utils.dpToPx(1.5f, context)
    /**
     * 20% black (alpha 51) and 40% white (alpha 102). The dark, wider stroke is drawn first and
     * the light, narrower one over it, so the grid shows on both bright and dark photos.
     */
    private val gridColorDark = Color.argb((255 * .2f).toInt(), 0, 0, 0)
    private val gridColorLight = Color.argb((255 * .4f).toInt(), 255, 255, 255)

    /**
     * The setter requests a redraw, so toggling the grid shows at once.
     */
    var gridVisible = false
        set(value) {
            field = value
            imageView.postInvalidateSingle()
        }

    /**
     * Long press is disabled so a held finger is not turned into a long press, which would stop
     * further onScroll callbacks during slow drags. The 70%-white 2-pixel stroke set here is
     * replaced in onDraw before the paint is used.
     */
    init {
        gestureDetector.setIsLongpressEnabled(false)
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = Color.argb((255 * .7f).toInt(), 255, 255, 255)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
    }

    /**
     * Read through the view on each access, so it is already usable while the properties above
     * initialize.
     */
    val context: Context
        get() = imageView.context

    /**
     * Draws rule-of-thirds lines: two vertical and two horizontal, at 1/3 and 2/3 of rect.
     * Example: left 0 and width 900 put the vertical lines at x = 300 and x = 600.
     */
    private fun drawGrid(canvas: Canvas, rect: RectF) {

        canvas.drawLine(
            rect.left + rect.width() / 3,
            rect.top,
            rect.left + rect.width() / 3,
            rect.bottom,
            paint
        )
        canvas.drawLine(
            rect.left + rect.width() * 2 / 3,
            rect.top,
            rect.left + rect.width() * 2 / 3,
            rect.bottom,
            paint
        )

        canvas.drawLine(
            rect.left,
            rect.top + rect.height() / 3,
            rect.right,
            rect.top + rect.height() / 3,
            paint
        )
        canvas.drawLine(
            rect.left,
            rect.top + rect.height() * 2 / 3,
            rect.right,
            rect.top + rect.height() * 2 / 3,
            paint
        )

    }

    /**
     * Scans from the last index down and returns the topmost controller whose item contains the
     * point. The passed point is overwritten in place with its image-space coordinates, so the
     * caller sees it changed.
     */
    private fun getContollerByPoint(point: PointF): Controller? {

        val fs = floatArrayOf(point.x, point.y)
        val m = Matrix(imageView.imageMatrix)
        val inverse = Matrix()
        m.invert(inverse)
        inverse.mapPoints(fs)
        point.set(fs[0], fs[1])

        for (i in controllers.indices.reversed()) {
            val controller = controllers[i]
            val item = controller.item
            if (item != null) {
                // The flag is true for every item except the selected one while its border is
                // live.
                if (item.isPointIn(point, currentItem != i || lastTouch <= 0)) {
                    return controller
                }
            }
        }
        return null
    }

    /**
     * Grows rect by padding on all four sides, in place. Example: (10,10,50,50) with padding 15
     * becomes (-5,-5,65,65).
     */
    private fun increaseRect(padding: Float, rect: RectF) {
        rect.top -= padding
        rect.left -= padding
        rect.right += padding
        rect.bottom += padding
    }

    private fun moveCurrentControllerToTop() {
    }

    /**
     * A controller not in the list selects index 0 instead of keeping the old selection.
     */
    private fun setControllerCurrent(controller: RotateController?) {
        if (controller != null) {
            currentItem = controllers.indexOf(controller)
            if (currentItem < 0) {
                currentItem = 0
            }
            onCurrentItemChanged()
            moveCurrentControllerToTop()
            imageView.postInvalidateSingle()
        }
    }

    /**
     * Slides an item by one eighth of the shorter side of the image drawable bounds, so a copy
     * does not land exactly on its source; the undo entry is recorded only when the animation
     * ends. Example: bounds 1080×1920 give 1080 / 8 = 135 (integer division). Nothing happens when
     * the view has no drawable.
     */
    fun translateAnimation(item: ControllerItem) {

        if (imageView.drawable != null) {
            val bounds = imageView.drawable.bounds
            item.translateAnimation(
                Math.min(
                    bounds.width(),
                    bounds.height()
                ) / 8,
                object : SimpleAnimationListener() {
                    override fun onAnimationEnd(animation: Animation?) {
                        stickerControllerUndoRedoHelper.addUndoRedoAction_TranslateAnimation()
                    }
                })
        }
    }

    /**
     * Appends controller as the new top layer and selects it. The remove callback lets the item
     * ask the sticker list presenter to drop its own controller. Callers that record their own
     * undo step, such as the asynchronous path, pass false.
     */
    fun addController(
        controller: Controller,
        isStoreInUndoRedo: Boolean = true
    ) {
        // Refreshed first so the new sticker appears with a live border.
        lastTouchUpdate()

        if (imageView is DoubleExposureImageView) {
            controller.item?.setOnRemoveCallback {
                baseView?.stickerRecyclePresenter?.removeControllerItem(controller)
            }
        }
        controllers.add(controller)
        currentItem = controllers.size - 1
        onCurrentItemChanged()
        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemInserted(0)
        if (isStoreInUndoRedo)
            stickerControllerUndoRedoHelper.addUndoRedoAction_AddSticker()
    }

    /**
     * Builds a sticker controller off the main thread and adds it when ready. Names ending in
     * "svg" become SvgItem; any other name becomes a raster item at DEFAULT_STICKER_SIZE.
     * baseItem, when given, supplies the starting matrices; animationData, when given, decides
     * when the sticker is shown.
     */
    fun addControllerAsynch(
        svgName: String,
        color: Int,
        baseItem: ControllerItem?,
        animationData: IAnimationData? = null,
        rotation: Int? = 0
    ) {
        @SuppressLint("StaticFieldLeak")
        val t = object : AsyncTask<Void, Void, Controller>() {

            // Created in onPreExecute on the main thread and filled in doInBackground; the
            // non-null assertions below depend on that order.
            var controller: Controller? = null

            override fun doInBackground(vararg params: Void?): Controller? {
                try {

                    controller = if (svgName.endsWith("svg")) {
                        controller!!.also {
                            val item = object : SvgItem(svgName, context, imageView) {
                                // Every scale factor is accepted for stickers made here.
                                override fun isScaleAllow(
                                    scaleFactor: Float,
                                    center: PointF
                                ): Boolean {
                                    return true
                                }
                            }
                            // A color change on the sticker refreshes its row in the sticker list.
                            item.setOnColorChangeListener(object :
                                SvgItem.OnColorChangeListener {
                                override fun onColorChange(item: SvgItem) {
                                    baseView?.stickerRecyclePresenter?.stickersAdapter?.invalidate(
                                        controller
                                    )
                                }
                            })

                            it.item = item
                        }
                    } else {

                        controller!!.also {
                            val scale = DoubleExposureViewFragment.DEFAULT_STICKER_SIZE

                            val sScale = PointF(scale.toFloat(), scale.toFloat())
                            val item = if (isBlendsFeatureEnable)
                                object : PngItemWithMask(svgName, context, imageView, rotation, sScale) {
                                    override fun isScaleAllow(
                                        scaleFactor: Float,
                                        center: PointF
                                    ): Boolean {
                                        return true
                                    }
                                }
                            else
                                object : PngItem(svgName, context, imageView, rotation, sScale) {
                                    override fun isScaleAllow(
                                        scaleFactor: Float,
                                        center: PointF
                                    ): Boolean {
                                        return true
                                    }
                                }
                            it.item = item

                            // The mask is built right away on the background thread, only for the
                            // masked raster variant.
                            val pngItemWithMask = controller?.item

                            if (pngItemWithMask is PngItemWithMask) {
                                pngItemWithMask.createMask()
                            }

                        }
                    }
                    controller?.setView(imageView)
                    controller?.item?.setColor(color)
                    return controller
                } catch (t: Throwable) {

                    // Any failure while building the item is printed and yields null, which
                    // onPostExecute skips.
                    t.printStackTrace()
                    return null
                }

            }

            // Runs on the main thread. The add step is wrapped in action, which runs at once when
            // there is no animationData; otherwise it is handed to animationData to run at display
            // time, and onImageLoadedByBack is signalled.
            override fun onPostExecute(result: Controller?) {

                val action = {
                    lastTouchUpdate()

                    if (context is EditActivity && animationData == null)
                        get_editActivity(context)?.hideWater()

                    if (result != null) {
                        // false means no add-sticker undo entry; the centering or the slide
                        // animation records its own step.
                        addController(result, false)

                        // Without a base item the sticker is centered and fitted. With one, it
                        // gets copies of the base's matrices (new Matrix objects, so the two do
                        // not share state) and slides off by translateAnimation.
                        if (baseItem == null) {
                            moveControllerToCenter(result)
                        } else {
                            val item = result.item
                            if (item != null) {
                                item.matrix = Matrix(baseItem.matrix)
                                item.matrixBorder = Matrix(baseItem.matrixBorder)

                                translateAnimation(item)
                            }
                        }

                        // Only the first sticker shown this way clears the history; later ones
                        // leave it alone.
                        if (!isFirsControllerAdded) {
                            isFirsControllerAdded = true
                            // clear undo switch action
                            imageView.baseView?.undoRedoPresenter?.clearHistory()
                        }
                        imageView.invalidate()
                    }
                }

                if (animationData == null) {
                    action.invoke()
                }

                animationData?.setDisplayAction(action)

                animationData?.onImageLoadedByBack()
            }

            // showWater runs only when no animationData drives the display; the matching hideWater
            // runs in the add action.
            override fun onPreExecute() {
                if (context is EditActivity && animationData == null) {
                    get_editActivity(context)?.showWater()
                }
                controller = Controller(context)
            }

        }

        // The thread pool executor lets several stickers load in parallel instead of queuing on
        // AsyncTask's serial executor.
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Wrapped in Collections.synchronizedList, so single adds and reads are synchronized.
     */
    private val onCurrentItemChangedListeners: MutableList<() -> Unit> =
        Collections.synchronizedList(ArrayList())

    fun addOnCurrentItemChangedListeners(function: () -> Unit) {
        onCurrentItemChangedListeners.add(function)
    }

    /**
     * Straightens the selected sticker; nothing happens while the border is not live. The rotation
     * read from the border matrix is treated as radians and converted to degrees. Below 1 degree
     * it is applied at once with a shake animation; otherwise it is animated. Example: 0.5 rad is
     * about 28.6°, so it takes the animated branch.
     */
    fun alignSelectedSvg() {

        if (lastTouch<=0) return

        val curentController = getCurentController()
        val currentItem = curentController?.item
        if (curentController != null && currentItem != null && currentItem.matrixBorder != null) {

            // Cancels any animation running on the view, such as the redraw animation from
            // runnableLastUpdate, before the new rotation starts.
            imageView.animation?.cancel()
            lastTouchUpdate()

            val rotate = Utils.getRotate(currentItem.matrixBorder)
            var angleToNearest =
                (180.0 * rotate.toDouble() / Math.PI).toFloat()

            if (Math.abs(angleToNearest) < 1) {
                currentItem.rotateCenter(angleToNearest)
                currentItem.rotateCenterAnimationShake()
            } else {
                currentItem.rotateCenterAnimation(angleToNearest)
                imageView.postInvalidateSingle()
            }

        }
    }

    /**
     * Copies the selected sticker as a new top layer; gated on a live border. SVG stickers go
     * through addControllerAsynch with the source as baseItem, so the copy starts at the source's
     * place and slides off. Text stickers are cloned here, and no other item type is copied.
     */
    fun duplicateSelectedSvg() {
        if (lastTouch<=0) return

        lastTouchUpdate()

        if (currentItem >= 0 && currentItem < controllers.size) {
            val currentItem = controllers[currentItem].item
            if (currentItem is SvgItem) {
                addControllerAsynch(currentItem.name, currentItem.color, currentItem)
                imageView.postInvalidateSingle()
            }

            if (currentItem is TextControllerItem) {

                // A round-trip through Gson gives an independent TextModel, so editing the copy's
                // text leaves the original unchanged.
                val textItemClone = Gson().fromJson(Gson().toJson(currentItem.textModel), TextModel::class.java)

                val controller = Controller(context)
                controller.setView(imageView)
                val item = TextControllerItem(
                    textItemClone,
                    context, imageView
                )
                controller.item = item as ControllerItem?


                // duplicate matrix
                run {
                    val matrix = currentItem.matrix
                    // New Matrix objects, so later transforms of one sticker leave the other as it
                    // is; updateImageRect runs after both matrices are replaced.
                    item.matrix = Matrix(matrix)


                    val matrixBorder = currentItem.matrixBorder
                    item.matrixBorder = Matrix(matrixBorder)

                    item.updateImageRect()

                }

                translateAnimation(item)

                // Uses the default undo flag, so this copy is recorded as an added sticker.
                addController(controller)

                imageView.postInvalidateSingle()
            }

        }
    }

    /**
     * Applies the edited model to the selected text sticker and shows it again; onTextEditClick
     * hid it during editing. The adapter row is refreshed even when the selection is not a text
     * sticker or is null.
     */
    fun editTextSticker(model: TextModel) {
        val sticker = getCurentController()
        if (sticker != null) {

            if (sticker.item is TextControllerItem) {
                (sticker.item as TextControllerItem).isVisible = true
                (sticker.item as TextControllerItem).textModel = model
            }
        }
        baseView?.stickerRecyclePresenter?.stickersAdapter?.invalidate(sticker)
        lastTouchUpdate()
        imageView.postInvalidateSingle()
    }


    /**
     * Like getContollerByPoint, but a touch on the padded rotate handle or on any other handle
     * drawable of an item also counts. The body test uses image coordinates, while handle bounds
     * are compared with the unmapped view-space point. The input point is left unchanged.
     */
    fun getContollerByPointAndDots(pointIn: PointF): Controller? {


        val pointIn_ = PointF(pointIn.x, pointIn.y)
        val fs = floatArrayOf(pointIn.x, pointIn.y)
        val m = Matrix(imageView.imageMatrix)
        val inverse = Matrix()
        m.invert(inverse)
        inverse.mapPoints(fs)
        val point = PointF(fs[0], fs[1])

        for (i in controllers.indices.reversed()) {
            val controller = controllers[i]
            val item = controller.item
            if (item != null) {
                // For each controller from the top, the body is tested first, then the rotate
                // handle, then the remaining drawables; the first hit wins.
                if (item.isPointIn(point, currentItem != i || lastTouch <= 0))
                    return controller

                run {

                    val f = RectF()
                    f.set(item.rotateDrawable.bounds)
                    increaseRect(padding, f)
                    if (f.contains(pointIn_.x, pointIn_.y)) {
                        return controller
                    }
                }

                item.allDrawables.forEach {
                    if (it != null) {
                        val f = RectF()
                        f.set(it.bounds)
                        increaseRect(padding, f)
                        if (f.contains(pointIn_.x, pointIn_.y)) {
                            return controller
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the selected controller, or null when the list is empty. An out-of-range index is
     * reset to 0, so this getter can change currentItem. Example: currentItem -1 with two
     * controllers returns controllers[0] and leaves currentItem at 0.
     */
    fun getCurentController(): Controller? {
        if (currentItem >= 0 && currentItem < controllers.size) {
            return controllers[currentItem]
        }
        currentItem = 0
        if (controllers.size > 0) {
            return controllers[currentItem]
        }
        return null
    }

    /**
     * Tells whether a view-space point lies within padding of any handle drawable of the
     * controller. Returns false after lastTouchOff has set the sentinel; a missing item counts as
     * no hit.
     */
    fun isInControllerRotationPoints(
        controller: Controller?,
        point: PointF
    ): Boolean {
        if (controller == null || lastTouch == Int.MIN_VALUE.toLong()) {
            return false
        }

        val drawables = controller?.item?.allDrawables ?: emptyList()

        for (d in drawables) {
            if (d == null) {
                continue
            }

            val rectF = RectF(d.bounds)
            increaseRect(padding, rectF)
            if (rectF.contains(point.x, point.y)) {
                return true
            }
        }

        return false
    }

    /**
     * Sets a negative sentinel, which every lastTouch <= 0 guard treats as no live selection, and
     * tells the listener that the border is off.
     */
    fun lastTouchOff() {
        lastTouch = Int.MIN_VALUE.toLong()
        if (enableListener != null)
            enableListener?.onImageBorderSelected(false)
    }

    /**
     * Marks the selection live with Long.MAX_VALUE and restarts the BORDER_DELAY (2000 ms) timer.
     * Each call pushes the pending runnableLastUpdate back, so it fires only 2 s after the last
     * call.
     */
    fun lastTouchUpdate() {
        handler_.removeCallbacks(runnableLastUpdate)
        handler_.postDelayed(runnableLastUpdate, BORDER_DELAY.toLong())
        lastTouch = java.lang.Long.MAX_VALUE
        if (enableListener != null)
            enableListener?.onImageBorderSelected(true)
    }

    /**
     * Moves the item to the view center and fits its size to the visible area, then records an
     * undo step. Any exception is printed, and the undo step is then skipped.
     */
    fun moveControllerToCenter(controller: Controller) {

        try {
            val item = controller.item

            if (item == null) {
                return
            }

            // center center
            val center = item.center
            run {
                // The view center is mapped through the inverse image matrix into image space, and
                // the item is moved by the offset from its own center. Example: a 1080×1920 view,
                // identity matrix and item center (100,100) give a move of (440,860).
                val `val` = floatArrayOf(
                    (imageView.width / 2).toFloat(),
                    (imageView.height / 2).toFloat()
                )
                val m = Matrix(imageView.imageMatrix)

                val invert = Matrix()
                m.invert(invert)

                invert.mapPoints(`val`)
                item.translate(`val`[0] - center.x, `val`[1] - center.y)
            }


            // scale center
            if (imageView.drawable is BitmapDrawable) {
                // Target area: the crop window mapped into image coordinates when a crop view
                // exists, otherwise the bitmap bounds, otherwise a DEFAULT_BG_SIZE square.
                var rect: RectF? = null


                val imageRect = RectF(item.getImageRect())

                val photoCropView = baseView?.cropPresenter?.photoCropView

                if (photoCropView != null && photoCropView.cropView != null) {
                    val cropView = photoCropView.cropView
                    rect = RectF(
                        cropView.cropLeft,
                        cropView.cropTop,
                        cropView.cropLeft + cropView.cropWidth,
                        cropView.cropTop + cropView.cropHeight
                    )
                    imageView.imageMatrix.invert()?.mapRect(rect)
                }

                if (rect == null) {
                    val bitmap = (imageView.drawable as BitmapDrawable).bitmap
                    if (bitmap != null) {
                        rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    }

                }

                if (rect == null) {
                    rect = RectF(
                        0f,
                        0f,
                        DoubleExposureViewFragment.DEFAULT_BG_SIZE.toFloat(),
                        DoubleExposureViewFragment.DEFAULT_BG_SIZE.toFloat()
                    )
                }

                // Dividing by 0.997 makes the factor about 0.3% larger than an exact fit, and the
                // smaller factor keeps the item's aspect. Example: target 1000×800 and item rect
                // 200×100 give 5.015 and 8.024, so the item is scaled by 5.015.
                val one = 0.997f
                val scaleFitWidth = rect.width() / one / imageRect.width()
                val scaleFitHeight =
                    rect.height() / one / imageRect.height()

                item.scaleCenter(Math.min(scaleFitWidth, scaleFitHeight))
            }

            stickerControllerUndoRedoHelper.addUndoRedoAction_moveToCenter()

        } catch (t: Throwable) {
            t.printStackTrace()
        }

    }

    /**
     * Moves a controller in the layer order and keeps the selection on the same controller.
     * Example: [A,B,C] with A selected, moving 0 to 2, gives [B,C,A] and currentItem 2. Invalid
     * positions make removeAt or add throw.
     */
    fun moveItem(
        fromPosition: Int,
        toPosition: Int
    ) {
        val selected = getCurentController()
        val controller = controllers.removeAt(fromPosition)
        controllers.add(toPosition, controller)
        currentItem = controllers.indexOf(selected)
        stickerControllerUndoRedoHelper.addUndoRedoAction_swipeStickers()

    }

    /**
     * Opens a color dialog seeded with the selected item's color. The live callback and the final
     * callback both apply the color, refresh the border timer and redraw; no undo entry is
     * recorded here.
     */
    fun onColorClick() {
        val curentController = getCurentController()
        if (curentController != null) {
            val item = curentController.item
            if (item != null) {
                val dialog = ColorDialog(context)
                dialog.setStartColor(item.color)
                dialog.setListener(object : ColorDialog.Listener {
                    private fun updateColor(color: Int) {
                        item.setColor(color)
                        lastTouchUpdate()
                        imageView.postInvalidateSingle()
                    }

                    override fun applayColor(color: Int) {
                        updateColor(color)
                    }

                    override fun applayColorFast(color: Int) {
                        updateColor(color)
                    }
                })

                dialog.show()
            }
        }
    }

    /**
     * Each listener runs in its own try/catch, so one failing listener does not stop the rest.
     */
    fun onCurrentItemChanged() {

        try {
            onCurrentItemChangedListeners.forEach {
                try {
                    it.invoke()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Draw order: the optional grid in view space, then every sticker in list order under the
     * image matrix, then the border and guide marks of a live selection. Any exception is printed
     * and the rest of that frame is skipped.
     */
    fun onDraw(canvas: Canvas?) {

        if (canvas == null)
            return

        try {
            // The drawable bounds mapped to view coordinates give the on-screen image rectangle,
            // used for the grid and for clipping.
            val bounds = imageView.getDrawable().getBounds()

            val f = RectF(bounds)

            imageView.imageMatrix.mapRect(f)


            // draw grid
            if (gridVisible) {

                paint.strokeWidth = gridStrokeWidthDark
                paint.color = gridColorDark
                drawGrid(canvas, f)

                paint.strokeWidth = gridStrokeWidthLight
                paint.color = gridColorLight
                drawGrid(canvas, f)

            }



            var cropRect: RectF? = null

            val photoCropView = baseView?.cropPresenter?.photoCropView

            if (photoCropView != null && photoCropView.cropView != null) {
                val cropView = photoCropView.cropView
                cropRect = RectF(
                    cropView.cropLeft,
                    cropView.cropTop,
                    cropView.cropLeft + cropView.cropWidth,
                    cropView.cropTop + cropView.cropHeight
                )
            }

            // draw items
            run {
                for (i in 0 until controllers.size) {
                    val controller = controllers[i]
                    canvas.save()

                    // The clip is set before concat, so f applies in view coordinates. The
                    // selected sticker, and every sticker when there is no crop view, may draw
                    // outside the image.
                    if (controller != getCurentController() && cropRect != null) {
                        canvas.clipRect(f)
                    }

                    // Concatenated inside save/restore, so each sticker starts from the same
                    // canvas state.
                    canvas.concat(imageView.getImageMatrix())

                    if (i == 0) {

                        val xfermodeString = controller.item?.xfermodeString

                        // the first item is drawn without its xfermode
                        controller.item?.xfermodeString = null

                        controller.item?.draw(canvas)

                        // The saved mode is put back, so the item keeps it for later frames and
                        // after reordering.
                        controller.item?.xfermodeString = xfermodeString
                    } else {
                        controller.item?.draw(canvas)
                    }

                    canvas.restore()
                }
            }

            // draw selector
            run {
                val curentController = getCurentController()
                if (curentController != null) {

                    if (lastTouch > 0) {
                        // Alpha 255 draws the border fully opaque, in screen space given by the
                        // image matrix.
                        curentController.item?.drawBorder(
                            canvas,
                            255,
                            imageView.imageMatrix
                        )


                        var bitmap_width = imageView.drawable.intrinsicWidth
                        var bitmap_height = imageView.drawable.intrinsicHeight


                        // Guide marks are placed on this rectangle: the full intrinsic drawable
                        // size by default, or the crop area in bitmap coordinates rounded outward
                        // to whole pixels.
                        var cropRect: Rect? =
                            Rect(0, 0, bitmap_width, bitmap_height)

                        run {
                            val photoCropView =
                                imageView.baseView?.cropPresenter?.photoCropView
                            if (photoCropView != null && photoCropView.cropView != null) {
                                val cropView = photoCropView.cropView


                                val rect = cropView.getCropAreaAtBitmap()

                                if (rect != null) {
                                    cropRect =
                                        Rect()
                                    rect.roundOut(cropRect)
                                }

                            }


                        }

                        val drawableV = context.resources?.getDrawable(R.drawable.ic_double_exposure_line_ind)
                        val drawableH = context.resources?.getDrawable(R.drawable.ic_double_exposure_line_ind_horizontal)

                        // 10.5 dp in pixels; each guide mark is shifted outward across the crop
                        // edge by this amount.
                        val corection = Utils.dpToPx(10.5f, context).toInt()


                        canvas.save()

                        canvas.concat(imageView.getImageMatrix())

                        // One screen dp converted into image units through the inverse image
                        // matrix, because the canvas now uses image coordinates.
                        var dpToPx = Utils.dpToPx(1f, context)

                        val mapRadius = imageView.imageMatrix.invert()?.mapRadius(dpToPx)

                        if (mapRadius != null) {
                            dpToPx = mapRadius
                        }

                        paint.strokeWidth = dpToPx
                        paint.color = Color.BLUE

                        run {

                            // When the selected sticker's horizontal position is snapped,
                            // magnettedLine is an x in image space; a vertical mark is drawn at
                            // that x on both the top and the bottom crop edge.
                            val scrollManager = curentController.scrollManager

                            val stateKeeper = scrollManager?.stateKeeperX
                            if (stateKeeper != null) {
                                val f2 = stateKeeper.magnettedLine
                                if (f2 != null) {
                                    val line = f2.toInt()

                                    if (stateKeeper.state == StateKeeper.STATE_MAGNETED) {

                                        drawableV?.setBounds(
                                            line - drawableV.intrinsicWidth / 2,
                                            cropRect!!.top - corection,
                                            line - drawableV.intrinsicWidth / 2 + drawableV.intrinsicWidth,
                                            cropRect!!.top + drawableV.intrinsicHeight - corection
                                        )
                                        drawableV?.draw(canvas)

                                        drawableV?.setBounds(
                                            line - drawableV.intrinsicWidth / 2,
                                            cropRect!!.bottom - drawableV.intrinsicHeight + corection,
                                            line - drawableV.intrinsicWidth / 2 + drawableV.intrinsicWidth,
                                            cropRect!!.bottom + corection
                                        )
                                        drawableV?.draw(canvas)
                                    }
                                }
                            }

                        }

                        // The same for the vertical snap: horizontal marks at the snapped y on the
                        // left and right crop edges.
                        run {
                            val scrollManager = curentController.scrollManager

                            val stateKeeper = scrollManager?.stateKeeperY
                            if (stateKeeper != null) {
                                val magnettedLine = stateKeeper.magnettedLine
                                if (magnettedLine != null) {
                                    val line = magnettedLine.toInt()
                                    if (stateKeeper.state == StateKeeper.STATE_MAGNETED) {

                                        drawableH?.setBounds(
                                            cropRect!!.left - corection,
                                            line - drawableH.intrinsicHeight / 2,
                                            cropRect!!.left + drawableH.intrinsicWidth - corection,
                                            line - drawableH.intrinsicHeight / 2 + drawableH.intrinsicHeight
                                        )
                                        drawableH?.draw(canvas)


                                        drawableH?.setBounds(
                                            cropRect!!.right - drawableH.intrinsicWidth + corection,
                                            line - drawableH.intrinsicHeight / 2,
                                            cropRect!!.right + corection,
                                            line - drawableH.intrinsicHeight / 2 + drawableH.intrinsicHeight
                                        )
                                        drawableH?.draw(canvas)
                                    }
                                }
                            }

                        }

                        run {
                            val rotateManager = curentController.rotateManager
                            val stateKeeper = rotateManager?.stateKeeperRotate
                            if (stateKeeper != null) {
                                val magnettedLine = stateKeeper.magnettedLine
                                if (magnettedLine != null) {
                                    val angle = magnettedLine.toFloat()
                                    if (stateKeeper.state == StateKeeper.STATE_MAGNETED) {
                                    }
                                }
                            }

                        }

                        run {
                            val scaleManager = curentController.scaleManager
                            val stateKeeper = scaleManager?.stateKeeperScale
                            if (stateKeeper != null) {
                                val magnettedLine = stateKeeper.magnettedLine
                                if (magnettedLine != null) {
                                    val scale = magnettedLine.toFloat()
                                }
                            }

                        }


                        canvas.restore()
                    }
                }
            }


        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Mirrors the selected item; neither an undo entry nor a redraw is issued here.
     */
    protected fun onFlipHorizontalClick() {
        getCurentController()?.item?.flipHofizontal()
    }

    protected fun onFlipVerticalClick() {
        getCurentController()?.item?.flipVertical()
    }


    /**
     * Shows a text sticker again if onTextEditClick hid it, for example on returning from the
     * editor without a new model.
     */
    fun onResume() {
        val sticker = getCurentController()
        if (sticker != null) {

            if (sticker.item is TextControllerItem) {
                (sticker.item as TextControllerItem).isVisible = true
            }
        }

        imageView.postInvalidateSingle()
    }

    /**
     * Hides the selected text sticker so only the editor shows its text, then opens
     * TextEditActivity with it.
     */
    fun onTextEditClick() {
        val sticker = getCurentController()
        if (sticker != null) {

            if (sticker.item is TextControllerItem) {
                (sticker.item as TextControllerItem).isVisible = false
                imageView.postInvalidateSingle()

                TextEditActivity.show(context, sticker.item as TextControllerItem)
            }
        }
    }

    /**
     * Posted by lastTouchUpdate. It runs an ANIMATION_DELAY-long animation whose only effect is to
     * invalidate the view on every frame; lastTouch itself is not changed here.
     */
    private val runnableLastUpdate = Runnable {

        val ta = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                imageView.postInvalidateSingle()
                super.applyTransformation(interpolatedTime, t)
            }
        }
        ta.duration = ANIMATION_DELAY.toLong()

        imageView.startAnimation(ta)
    }

    /**
     * Positive means the selection is live. It starts at the current time, so it counts as live
     * from construction until lastTouchOff runs.
     */
    private var lastTouch = System.currentTimeMillis()

    /**
     * Routes one touch event and always returns true, so the view keeps receiving the rest of the
     * gesture.
     */
    fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {

            if (event.action == MotionEvent.ACTION_DOWN && event.pointerCount <= 1)
                isActionScrollIntercepted = false

            // The gesture detector runs first so onDown can set isRotateScroll before the checks
            // below in the same event.
            gestureDetector.onTouchEvent(event)
            gestureListener.onTouch(event)

            if (IS_SCALE_ALL_TOGETHER_FORCE) {
                scaleDetector.onTouchEvent(event)
            }

            val controller = getCurentController()

            // When isCancelAction reports true, the magnet state of the selected item's rotate and
            // scale managers is cleared and the matrix change is recorded for undo.
            if (event.isCancelAction) {
                getCurentController()?.item?.rotateManager?.clearStateKeeper()
                getCurentController()?.item?.scaleManager?.clearStateKeeper()

                stickerControllerUndoRedoHelper.addUndoRedoAction_MatrixChanged()
            }

            // While the handle drag or the shared pinch is active the controller gets nothing, so
            // the sticker is not also dragged.
            if (isRotateScroll) {
                return true
            }
            if (isScaleAllTogether) {
                return true
            }

            if (controller != null) {
                if (lastTouch <= 0) {
                    return true
                }

                // Per-controller pinch and rotate are switched off; the controller only sees
                // single-pointer events not claimed by a multi-finger scroll.
                if (IS_SCALE_ALL_TOGETHER_FORCE) {
                    controller.scaleManager = null
                    controller.rotateManager = null

                    if (event.pointerCount <= 1 && !isActionScrollIntercepted) {
                        controller.onTouchEvent(event)
                    }

                } else {
                    controller.onTouchEvent(event)
                }
            }

        }
        return true
    }

    /**
     * Removes controller and keeps the selection in range. The adapter index comes from the
     * reversed list before removal, since the adapter shows the top layer first. Example: removing
     * A from [A,B,C] looks in [C,B,A] and gives index 2. If the list becomes empty, currentItem
     * drops to -1.
     */
    fun removeItem(controller: Controller?) {
        if (controller != null) {
            lastTouchUpdate()
            val index = controllers.reversed().indexOf(controller)
            controllers.remove(controller)
            if (currentItem > controllers.size - 1) {
                currentItem = controllers.size - 1
                onCurrentItemChanged()
            }
            imageView.postInvalidateSingle()
            onCurrentItemChanged()

            if (index >= 0)
                baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemRemoved(index)

            stickerControllerUndoRedoHelper.addUndoRedoAction_RemoveItem()
        }
    }

    /**
     * Removes the selected controller; gated on a live border. The adapter position
     * size-1-currentItem is taken before removal, and the selection then moves one layer down,
     * floored at 0. Example: three stickers with currentItem 0 give position 2, and currentItem
     * stays 0. No undo entry is recorded.
     */
    fun removeSelectedSvg() {
        if (lastTouch <= 0) return


        lastTouchUpdate()
        if (currentItem >= 0 && currentItem < controllers.size) {
            val index = controllers.size - 1 - currentItem
            controllers.removeAt(currentItem)
            currentItem--
            if (currentItem < 0) {
                currentItem = 0
            }
            moveCurrentControllerToTop()

            onCurrentItemChanged()
            imageView.postInvalidateSingle()

            baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemRemoved(index)

        }
    }

    fun setEnableListener(enableListener: ImageViewRotate.OnImageBorderSelectedListener) {
        this.enableListener = enableListener
    }

    /**
     * Appends to the current list without clearing it and reports rows 0 to n-1 as inserted;
     * selection and undo history are untouched.
     */
    fun setControllers(controllers: List<Controller>) {
        this.controllers.addAll(controllers)

        baseView?.stickerRecyclePresenter?.stickersAdapter?.notifyItemRangeInserted(
            0,
            controllers.size
        )
    }

    /**
     * A null or unknown controller leaves currentItem as it is, but the border timer, listeners
     * and redraw still run.
     */
    fun setCurrentController(item: Controller?) {
        val index = controllers.indexOf(item)
        if (index >= 0) {
            currentItem = index
        }
        lastTouchUpdate()
        onCurrentItemChanged()
        imageView.postInvalidate()
    }

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs
     * this controller, and runnableLastUpdate starts its animation there.
     */
    private val handler_ = Handler()

    companion object {
        // ANIMATION_DELAY is the length in ms of the redraw animation; BORDER_DELAY is the
        // inactivity time in ms before it starts.
        var ANIMATION_DELAY = 250
        private var BORDER_DELAY = 2000
    }

    /**
     * Handles taps, the rotate-handle drag and multi-finger scrolls. lastScroll holds the handle
     * pointer's previous view position, and firstPointId holds the id of the pointer that grabbed
     * the handle.
     */
    inner class SimpleOnGestureListener : GestureDetector.SimpleOnGestureListener() {

        private var lastScroll: PointF? = null
        private var firstPointId: Int? = null
        /**
         * Minimum previous distance in pixels from the pivot before a scale ratio is trusted.
         */
        private val touchSlopScale = 5

        /**
         * Gets every raw event. When the pointer that started the handle drag lifts while other
         * fingers stay down, the handle drag ends.
         */
        fun onTouch(event_: MotionEvent?) {
            if (firstPointId != null) {
                if (event_ != null && event_.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    if (event_.actionIndex == event_.findPointerIndex(
                            firstPointId
                                ?: -1
                        )
                    ) {
                        isRotateScroll = false
                        firstPointId = null
                        imageView.postInvalidateSingle()
                        lastScroll = null
                    }
                }
            }
        }

        /**
         * Only ACTION_DOWN is handled. With IS_SELECT_LAYER_BY_TOUCH false, the current controller
         * is always used. If it has no item or no rotate handle, the border is switched off and
         * false is returned. Otherwise the controller is reselected with a live border, and a
         * touch inside the padded rotate handle starts a handle drag with pointer 0.
         */
        override fun onDown(e: MotionEvent?): Boolean {

            if (e != null) {
                when (e.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastScroll = null

                        var controller = getCurentController()
                        val point = PointF(e.x, e.y)

                        // не нашли селектора
                        if (!isInControllerRotationPoints(
                                controller,
                                point
                            )
                            && IS_SELECT_LAYER_BY_TOUCH
                        ) {
                            controller = getContollerByPointAndDots(
                                point
                            )
                        }

                        val item = controller?.item
                        if (controller == null || item == null || item.rotateDrawable == null) {

                            lastTouchOff()

                            isRotateScroll = false
                            firstPointId = null

                            imageView.postInvalidateSingle()

                            return false
                        }

                        // нашли селектор
                        lastTouchUpdate()
                        setControllerCurrent(controller as RotateController?)

                        val f = RectF()
                        f.set(item.rotateDrawable.bounds)
                        increaseRect(padding, f)

                        if (f.contains(point.x, point.y)) {
                            isRotateScroll = true
                            firstPointId = e.getPointerId(0)

                            return true
                        } else {
                            isRotateScroll = false
                            firstPointId = null
                        }
                        return false
                    }
                }
            }
            return false
        }


        /**
         * Angle change of the handle pointer around the view-space pivot. atan2 takes the x offset
         * first, so angles are measured from the +y axis; both are folded into [0,360) and last
         * minus new is returned. Example: pivot (0,0), last (0,10) gives 0°, new (10,0) gives 90°,
         * result -90. The result is 0 when the pointer is missing; lastScroll must be set, and
         * onScroll only calls this when it is.
         */
        private fun getAngleDiff(
            e2: MotionEvent?,
            currentPivot: PointF
        ): Float {
            if (e2 == null || firstPointId == null) {
                return 0f
            }

            val findPointerIndex = e2.findPointerIndex(firstPointId ?: -1)
            if (findPointerIndex == -1) {
                return 0f
            }

            val axis_x = e2.getAxisValue(MotionEvent.AXIS_X, findPointerIndex)
            val axis_y = e2.getAxisValue(MotionEvent.AXIS_Y, findPointerIndex)
            var lastAngle =
                Math.toDegrees(
                    atan2(
                        (lastScroll!!.x - currentPivot.x).toDouble(),
                        (lastScroll!!.y - currentPivot.y)
                            .toDouble()
                    )
                ).toFloat()
            var newAngle =
                Math.toDegrees(
                    atan2(
                        (axis_x - currentPivot.x).toDouble(),
                        (axis_y - currentPivot.y).toDouble()
                    )
                )
                    .toFloat()

            if (lastAngle < 0) {
                val detla = lastAngle + 360
                lastAngle = detla
            }
            if (newAngle < 0) {
                val detla = newAngle + 360
                newAngle = detla
            }
            return lastAngle - newAngle
        }

        /**
         * Ratio of the new to the previous distance of the handle pointer from the pivot. Example:
         * 50 then 60 gives 1.2. A previous distance of 5 px or less yields 1, which avoids huge
         * factors near the pivot; the result is also 1 when the pointer is missing.
         */
        private fun getScaleDiff(
            e2: MotionEvent?,
            currentPivot: PointF
        ): Float {

            if (e2 == null || firstPointId == null) {
                return 1f
            }

            val findPointerIndex = e2.findPointerIndex(firstPointId ?: -1)
            if (findPointerIndex == -1) {
                return 1f
            }

            val axis_x = e2.getAxisValue(MotionEvent.AXIS_X, findPointerIndex)
            val axis_y = e2.getAxisValue(MotionEvent.AXIS_Y, findPointerIndex)
            val lastScale =
                sqrt(
                    (Math.pow(
                        (lastScroll!!.x - currentPivot.x).toDouble(),
                        2.0
                    ) + Math.pow(
                        (lastScroll!!.y - currentPivot.y)
                            .toDouble(),
                        2.0
                    )).toDouble()
                ).toFloat()
            val newScale =
                sqrt(
                    (Math.pow(
                        (axis_x - currentPivot.x).toDouble(),
                        2.0
                    ) + Math.pow(
                        (axis_y - currentPivot.y).toDouble(),
                        2.0
                    )).toDouble()
                ).toFloat()

            return if (lastScale > touchSlopScale) {
                newScale / lastScale
            } else 1f
        }

        /**
         * Two modes. A multi-finger scroll is passed to every controller so all stickers move
         * together. A handle drag rotates and scales the selected sticker about its center.
         * Otherwise false is returned.
         */
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent?,
            distanceX: Float,
            distanceY: Float
        ): Boolean {

            if (IS_SCALE_ALL_TOGETHER_FORCE && ((e2?.pointerCount ?: 0) > 1 || (e1?.pointerCount ?: 0) > 1)) {
                isActionScrollIntercepted = true

                // isMagnetEnable is shared static state, so it is saved, turned off so stickers do
                // not snap during the group move, and restored afterwards.
                val oldMagnetEnable = AbstractManager.isMagnetEnable
                AbstractManager.isMagnetEnable = false

                controllers.forEach {
                    it.onScroll(e1, e2, distanceX, distanceY)
                }

                AbstractManager.isMagnetEnable = oldMagnetEnable

                return true
            }

            if (isRotateScroll) {

                run {
                    // The first scroll after onDown only records lastScroll, because it is still
                    // null; deltas start with the second event.
                    if (lastScroll != null) {
                        var controller = getCurentController()
                        if (controller != null) {
                            if (lastTouch <= 0) {
                                return false
                            }

                            val item = controller.item
                            if (item != null) {// точка пивот
                                // item.center is in image space; it is mapped to view space to
                                // match the pointer positions.
                                val currentPivot =
                                    item.center

                                // map the pivot to view coordinates
                                run {
                                    val val_ =
                                        floatArrayOf(currentPivot.x, currentPivot.y)

                                    imageView.imageMatrix.mapPoints(val_)

                                    currentPivot.set(val_[0], val_[1])
                                }

                                // угол поворота
                                var deltaAngle = getAngleDiff(e2, currentPivot)
                                // scale factor
                                var deltaScale = getScaleDiff(e2, currentPivot)

                                // rotate magnet
                                run {
                                    val rotateManager =
                                        item.rotateManager

                                    // Each manager is given the view and item, then may replace
                                    // the delta with a snapped (magnet) value.
                                    if (rotateManager != null) {
                                        rotateManager.view = imageView
                                        rotateManager.item = item

                                        // обновим угол с учетом магнита
                                        deltaAngle = rotateManager.onRotation(deltaAngle)
                                    }
                                }

                                // scale magnet
                                run {
                                    val scaleManager =
                                        item.scaleManager

                                    if (scaleManager != null) {
                                        scaleManager.view = imageView
                                        scaleManager.item = item

                                        // update the scale with the magnet
                                        deltaScale = scaleManager.onScale(deltaScale)
                                    }
                                }

                                // Rotation is applied before scale, both about the item center.
                                item.rotateCenter(deltaAngle)
                                item.scaleCenter(deltaScale)
                            }


                            imageView.postInvalidateSingle()

                        }
                    }
                }

                // Stores the handle pointer's position for the next delta; if that pointer is
                // missing from this event, the previous value is kept.
                if (firstPointId != null) {
                    if (e2 != null && e2.findPointerIndex(
                            firstPointId
                                ?: -1
                        ) != -1
                    ) {
                        lastScroll = PointF(
                            e2.getAxisValue(
                                MotionEvent.AXIS_X,
                                e2.findPointerIndex(
                                    firstPointId
                                        ?: -1
                                )
                            ),
                            e2.getAxisValue(
                                MotionEvent.AXIS_Y,
                                e2.findPointerIndex(
                                    firstPointId
                                        ?: -1
                                )
                            )
                        )
                    }
                }

                return true
            }

            return false

        }

        /**
         * Passes the view-space point and the image matrix so the item can map the tap itself.
         */
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            if (e != null) {
                val pointIn =
                    PointF(e.x, e.y)

                val curentController = getCurentController()

                if (curentController != null) {
                    curentController.item?.onDoubleTap(pointIn, imageView.imageMatrix)
                }

            }

            return true
        }

        /**
         * The current item gets the tap first; if it consumes it, the border timer is refreshed
         * and handling stops. The layer-switching block only runs when IS_SELECT_LAYER_BY_TOUCH is
         * true, which it is not here.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {

            val frame = RectF()
            // touch on the current item
            run {
                val pointIn =
                    PointF(e.x, e.y)

                val curentController = getCurentController()

                if (curentController != null) {
                    val item = curentController.item
                    if (item != null) {
                        val onSingleTapUp = item.onSingleTapUp(pointIn)
                        if (onSingleTapUp) {
                            lastTouchUpdate()
                            return true
                        }
                    }
                }
            }

            // touch on other items
            run {
                val pointIn =
                    PointF(e.x, e.y)

                if (IS_SELECT_LAYER_BY_TOUCH) {
                    val controller = getContollerByPoint(pointIn)

                    // no item under the touch
                    if (controller == null) {
                        lastTouchOff()

                        isRotateScroll = false

                        imageView.postInvalidateSingle()

                    } else {
                        lastTouchUpdate()
                        setControllerCurrent(controller as RotateController?)
                    }
                }
            }

            return true
        }

        /**
         * Left empty; long press is also disabled in init.
         */
        override fun onLongPress(e: MotionEvent?) {}
    }

}
