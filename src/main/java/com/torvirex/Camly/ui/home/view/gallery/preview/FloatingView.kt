/*
 * Animates a bitmap from the on-screen bounds of a source view to a target viewport, drawing it on
 * this view's canvas. Callers first call one of the updateTargets overloads, which record start
 * and end viewport rects, start and end image rects and a start rotation, and then drive
 * animationProgressOpen from 0 to 1. Each assignment interpolates the current rects and rotation,
 * notifies updateAnimationListener and invalidates. onDraw then renders the bitmap rotated and
 * clipped to the current viewport, with an optional alphaBitmap fading out over the first half.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.torvirex.Camly.ui.home.view.gallery.model.Image
import kotlin.ranges.IntRange

/**
 * Subclasses can read and write the protected state to change when onDraw renders.
 */
open class FloatingView : View {

    enum class State {
        none,
        animate
    }

    /**
     * Drawn over the main bitmap only while progress is below 0.5; replacing bitmap clears it, so
     * it must be set after bitmap.
     */
    var alphaBitmap: Bitmap? = null
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            alphaBitmap = null
        }

    /**
     * Every assignment, even of an unchanged value, reruns animationUpdate; 0 is the start pose
     * and 1 the end pose.
     */
    var animationProgressOpen: Float = 0f
        set(value) {
            field = value
            animationUpdate(field)
        }
    /**
     * Called after the current rects and rotation are recomputed, before the redraw is requested,
     * so listeners see the new values.
     */
    var updateAnimationListener: (() -> Unit)? = null

    /**
     * The from and to rects are in this view's coordinates and are only read during interpolation,
     * while the current rects are overwritten on every progress update.
     */
    var fromViewPortRect = Rect(0, 0, 0, 0)
    var currentViewPortRect = Rect(0, 0, 0, 0)
    var toViewPortRect = Rect(0, 0, 0, 0)

    var fromRotation = 0.0f
    var toRotation = 0.0f
    var currentRotate = 0.0f

    var fromImageRect = Rect(0, 0, 0, 0)
    var currentImageRect = Rect(0, 0, 0, 0)
    var toImageRect = Rect(0, 0, 0, 0)

    /**
     * With none, onDraw draws nothing; animationUpdate sets none only when progress is exactly 1.
     */
    protected var state: State = State.none

    var paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    fun animationUpdate(progress: Float) {
        // Checks the stored animationProgressOpen, not the progress argument, so a direct call
        // with another value still takes its state from the property.
        state = if (animationProgressOpen == 1f) State.none else State.animate

        currentViewPortRect.set(
            range(fromViewPortRect.left..toViewPortRect.left, progress).toInt(),
            range(fromViewPortRect.top..toViewPortRect.top, progress).toInt(),
            range(fromViewPortRect.right..toViewPortRect.right, progress).toInt(),
            range(fromViewPortRect.bottom..toViewPortRect.bottom, progress).toInt(),
        )

        currentImageRect.set(
            range(fromImageRect.left..toImageRect.left, progress).toInt(),
            range(fromImageRect.top..toImageRect.top, progress).toInt(),
            range(fromImageRect.right..toImageRect.right, progress).toInt(),
            range(fromImageRect.bottom..toImageRect.bottom, progress).toInt(),
        )

        // Linear in degrees; for example, from -90 to 0 at progress 0.5 gives -45.
        currentRotate = range(fromRotation, toRotation, progress)

        updateAnimationListener?.invoke()

        invalidate()
    }

    /**
     * Shifts the rect so its integer center lands on (x, y) and keeps its size; for example,
     * 0,0,200,200 moved to (50,50) becomes -50,-50,150,150.
     */
    fun Rect.moveCenterTo(x: Int, y: Int) {
        val offsetX = x - centerX()
        val offsetY = y - centerY()
        set(
            left + offsetX,
            top + offsetY,
            right + offsetX,
            bottom + offsetY
        )
    }

    override fun onDraw(canvas: Canvas?) {
        // Skips all drawing, including the base view's, while idle or once the animation has ended
        // at progress 1.
        if (state == State.none) {
            return
        }

        super.onDraw(canvas)

        // The rotation comes before the clip, so the clip turns together with the image; save and
        // restore keep both from affecting later drawing.
        canvas?.save()

        canvas?.rotate(
            currentRotate,
            currentViewPortRect.exactCenterX(),
            currentViewPortRect.exactCenterY()
        )

        canvas?.clipRect(currentViewPortRect)

        // The whole bitmap is stretched into currentImageRect; a recycled bitmap is skipped
        // because drawing it would throw.
        bitmap?.takeIf { !it.isRecycled }?.let { bitmap ->
            canvas?.drawBitmap(
                bitmap,
                Rect(0, 0, bitmap.width, bitmap.height),
                currentImageRect,
                paint
            )
        }

        if (animationProgressOpen < 0.5) {
            alphaBitmap?.takeIf { !it.isRecycled }?.let { bitmap ->
                val rectFrom = Rect(0, 0, bitmap.width, bitmap.height)
                // Scales alphaBitmap about the viewport center, keeping its aspect, until it
                // covers the current viewport.
                val rectTo = rectFrom.asOuterRectOf(currentViewPortRect)
                val alpha = paint.alpha
                // Alpha falls linearly from 255 at progress 0 to 0 at 0.5; for example, progress
                // 0.25 gives 127.
                paint.alpha = minOf(255f, 255f * (1 - 2 * animationProgressOpen)).toInt()
                canvas?.drawBitmap(bitmap, rectFrom, rectTo, paint)
                // Restores the shared paint's alpha so that the main bitmap is drawn opaque on the
                // next frame.
                paint.alpha = alpha
            }
        }

        canvas?.restore()
    }

    fun range(from: Float, to: Float, progress: Float): Float {
        return from + ((to - from) * progress)
    }

    /**
     * Uses first and last directly, so descending bounds such as 100..50 still interpolate:
     * progress 0.5 gives 75.
     */
    fun range(floatRange: IntRange, progress: Float): Float {
        return floatRange.first + ((floatRange.last - floatRange.first) * progress)
    }

    /**
     * Copies the start viewport, then sets the end viewport to targetViewPort or, when that is
     * null, to the whole view. It then derives the image rects: at the start the image covers the
     * start viewport, and at the end it fits inside the target, both centered. Returns the end
     * image rect, the same object now held in toImageRect.
     */
    fun updateTargets(
        fromViewPortRect: Rect = this.fromViewPortRect,
        targetViewPort: Rect? = this.toViewPortRect,
        imageAspect: Float
    ): Rect {
        this.fromViewPortRect.set(
            fromViewPortRect.left,
            fromViewPortRect.top,
            fromViewPortRect.right,
            fromViewPortRect.bottom
        )

        if (targetViewPort != null) {
            toViewPortRect.set(
                targetViewPort.left,
                targetViewPort.top,
                targetViewPort.right,
                targetViewPort.bottom
            )
        } else {
            toViewPortRect.set(0, 0, width, height)
        }

        // Image rect of the given aspect that covers the whole viewport
        fun Rect.getOuterRect(aspect: Float): Rect {
            // For a 200x100 viewport and aspect 1, rect1 is 200x200 and rect2 is 100x100; both
            // start at 0,0, so the larger contains the smaller and is picked here, while
            // getInnerRect picks the smaller.
            val rect1 = Rect(0, 0, width(), (width() / aspect).toInt())
            val rect2 = Rect(0, 0, (height() * aspect).toInt(), height())
            return if (rect1.contains(rect2)) {
                rect1
            } else {
                rect2
            }
        }

        // Image rect of the given aspect that fits inside the viewport
        fun Rect.getInnerRect(aspect: Float): Rect {
            val rect1 = Rect(0, 0, width(), (width() / aspect).toInt())
            val rect2 = Rect(0, 0, (height() * aspect).toInt(), height())
            return if (rect1.contains(rect2)) {
                rect2
            } else {
                rect1
            }
        }

        // The image rects are replaced with new Rect objects, unlike the viewport rects, which are
        // updated in place.
        this.fromImageRect =
            fromViewPortRect.getOuterRect(imageAspect)
        this.fromImageRect.moveCenterTo(
            fromViewPortRect.centerX(),
            fromViewPortRect.centerY()
        )
        this.toImageRect =
            toViewPortRect.getInnerRect(imageAspect)
        this.toImageRect.moveCenterTo(
            toViewPortRect.centerX(),
            toViewPortRect.centerY()
        )

        return this.toImageRect
    }

    /**
     * Takes the bitmap shown by a thumbnail, undoes the image's rotation and measures where the
     * ImageView sits. The default target is taken from this view's size at call time.
     */
    fun updateTargets(
        fromImage: ImageView?,
        targetViewPort: Rect? = Rect(0, 0, width, height),
        imageData: Image? = null
    ) {
        // Only BitmapDrawable content is used; any other drawable leaves bitmap null, and the
        // aspect then falls back to 1.
        bitmap = (fromImage?.drawable as? BitmapDrawable)?.bitmap
        val bitmapWidth = bitmap?.width
        val bitmapHeight = bitmap?.height

        fromRotation = 0f
        toRotation = 0f

        // The start rotation is the negated image rotation wrapped into -180..180, so 270 becomes
        // -270 and then 90. The bitmap is rotated by the image rotation, so the canvas turns it
        // back at progress 0 and leaves it unturned at 1.
        imageData?.rotation?.takeIf { it != 0 }?.let { rotation ->
            fromRotation = -rotation.toFloat()
            if (fromRotation > 180) fromRotation -= 360
            if (fromRotation < -180) fromRotation += 360

            bitmap?.let { bitmap ->
                val width = bitmap.width
                val height = bitmap.height
                val matrix: Matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                // Assigning through the bitmap setter also clears alphaBitmap.
                this.bitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    width,
                    height,
                    matrix,
                    true
                )
            }
        }

        // Width over height of the possibly rotated bitmap, so a 90-degree rotation swaps the
        // aspect.
        val imageAspect =
            bitmap?.let { it.width.toFloat() / (bitmap?.height?.toFloat() ?: 1f) } ?: 1f

        // If the ImageView or the container is missing, the rect targets keep their previous
        // values, although bitmap and rotation have already changed.
        viewPosition(fromImage)?.let {
            fromViewPortRect.set(
                it.x,
                it.y,
                it.x + (fromImage?.width ?: 0),
                it.y + (fromImage?.height ?: 0)
            )

            updateTargets(fromViewPortRect, targetViewPort, imageAspect)
        }
    }

    /**
     * Sums left and top of viewIn and its ancestors, stopping before the ancestor whose parent is
     * viewContainer, so the offset is relative to that ancestor; by default the container is this
     * view's grandparent. The offsets are added onto point, which is also returned.
     */
    fun viewPosition(
        viewIn: View?,
        viewContainer: View? = parent.parent as? View,
        point: Point = Point(0, 0)
    ): Point? {
        if (viewIn == null) {
            return null
        }

        if (viewContainer == null) {
            return null
        }

        var view: View? = viewIn
        // Also stops when the chain ends or reaches a parent that is not a View, because the cast
        // then yields null.
        while (view?.parent != null && view?.parent != viewContainer) {
            point.set(
                point.x + (view?.left ?: 0),
                point.y + (view?.top ?: 0)
            )

            view = view?.parent as? View
        }

        return point
    }
}
