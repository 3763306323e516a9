/*
 * Turns a vertical drag or fling on the gallery pager's current image into a dismiss gesture. As
 * the finger moves, the scroll hooks inherited from ViewPagerScrollable shrink the image and slide
 * it in the drag direction. On release they either close the parent preview or animate the image
 * back to its starting scale and center. A GestureDetector fed from dispatchTouchEvent watches the
 * same events, and a fast vertical fling on an unzoomed, single-finger gesture closes the preview
 * at once; isFlingClosed then stops onScrollEnd from acting a second time.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import com.torvirex.Camly.ui.home.view.studio.StudioPreview
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView

import kotlin.math.abs
import kotlin.math.sign
import kotlin.ranges.ClosedFloatingPointRange

class ViewPagerAnimator : ViewPagerScrollable {

    constructor(context: Context) : super(context) {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // These flags describe the current image at the moment the finger went down. They are
            // reset on every onDown, so they always belong to the current gesture.
            var isStartStateFlingable = false
            var isStartStateTopBorder = false
            var isStartStateBottomBorder = false

            override fun onDown(e: MotionEvent?): Boolean {
                isStartStateFlingable = false
                isStartStateTopBorder = false
                isStartStateBottomBorder = false

                // A down that carries several pointers leaves every flag false, so no fling in
                // that gesture can close the preview.
                if ((e?.pointerCount ?: 0) > 1)
                    return true

                // Flingable means the image is not zoomed in, that is, its scale equals minScale.
                findViewByPosition(currentItem)?.let { view ->
                    isStartStateFlingable = (view.scale == view.minScale)
                    view.getBitmapSize().let { bitmapSize ->
                        arrayOf(
                                Point(0, 0),
                                Point(0, bitmapSize.y),
                                Point(bitmapSize.x, 0),
                                Point(bitmapSize.x, bitmapSize.y)
                        )
                                .map { sourcePoint -> view.sourceToViewCoord(sourcePoint.x.toFloat(), sourcePoint.y.toFloat()) }
                                .filterNotNull()
                                .run {
                                    isStartStateTopBorder = all { it.y >= 0 }
                                    isStartStateBottomBorder = all { it.y <= view.height }
                                }
                    }
                }
                Log.e("TAGA", "onDown $isStartStateFlingable $isStartStateTopBorder $isStartStateBottomBorder")
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {

                // Velocities become a fraction of the platform's maximum fling velocity, with 2000
                // used if that value is zero or less. For example, with a maximum of 8000 px/s,
                // velocityY 1200 gives 0.15 and velocityX 300 gives 0.0375.
                val maxVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.let { if (it <= 0) 2f * 1000 else it.toFloat() }
                val xFlingPercent = velocityX / maxVelocity
                val yFlingPercent = velocityY / maxVelocity

                Log.e("TAGA", "Fling $xFlingPercent $yFlingPercent  -  $lastPointCount - $isStartStateFlingable $isStartStateTopBorder $isStartStateBottomBorder")

                // Once a second finger has touched, lastPointCount stays above one for the rest of
                // the gesture, so releasing a pinch-zoom never counts as a dismiss fling.
                if (lastPointCount > 1)
                    return false

                // Closes only when the image was unzoomed at touch-down, the motion is more
                // vertical than horizontal, and the vertical fraction exceeds FLING_PERCENT. The
                // 0.15 and 0.0375 example passes.
                if (isStartStateFlingable && Math.abs(xFlingPercent) < Math.abs(yFlingPercent) && abs(yFlingPercent) > FLING_PERCENT)
                    onFlingComplete()
                return super.onFling(e1, e2, velocityX, velocityY)
            }
        })
    }

    /**
     * Installs the same listener as the single-argument constructor; each instance keeps its own
     * flag state.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            var isStartStateFlingable = false
            var isStartStateTopBorder = false
            var isStartStateBottomBorder = false

            override fun onDown(e: MotionEvent?): Boolean {
                isStartStateFlingable = false
                isStartStateTopBorder = false
                isStartStateBottomBorder = false

                if ((e?.pointerCount ?: 0) > 1)
                    return true

                findViewByPosition(currentItem)?.let { view ->
                    isStartStateFlingable = (view.scale == view.minScale)
                    view.getBitmapSize().let { bitmapSize ->
                        arrayOf(
                                Point(0, 0),
                                Point(0, bitmapSize.y),
                                Point(bitmapSize.x, 0),
                                Point(bitmapSize.x, bitmapSize.y)
                        )
                                .map { sourcePoint -> view.sourceToViewCoord(sourcePoint.x.toFloat(), sourcePoint.y.toFloat()) }
                                .filterNotNull()
                                .run {
                                    isStartStateTopBorder = all { it.y >= 0 }
                                    isStartStateBottomBorder = all { it.y <= view.height }
                                }
                    }
                }
                Log.e("TAGA", "onDown $isStartStateFlingable $isStartStateTopBorder $isStartStateBottomBorder")
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {

                val maxVelocity = ViewConfiguration.get(context).scaledMaximumFlingVelocity.let { if (it <= 0) 2f * 1000 else it.toFloat() }
                val xFlingPercent = velocityX / maxVelocity
                val yFlingPercent = velocityY / maxVelocity

                Log.e("TAGA", "Fling $xFlingPercent $yFlingPercent  -  $lastPointCount - $isStartStateFlingable $isStartStateTopBorder $isStartStateBottomBorder")

                if (lastPointCount > 1)
                    return false

                if (isStartStateFlingable && Math.abs(xFlingPercent) < Math.abs(yFlingPercent) && abs(yFlingPercent) > FLING_PERCENT)
                    onFlingComplete()
                return super.onFling(e1, e2, velocityX, velocityY)
            }
        })
    }

    /**
     * Minimum vertical fling speed, as a fraction of the maximum fling velocity, that onFling
     * accepts.
     */
    val FLING_PERCENT = 0.1
    /**
     * Minimum drag distance, as a fraction of the pager height, that closes the preview on
     * release. On a 1600 px tall pager that is 200 px.
     */
    val SCROLL_PERCENT = 0.125

    /**
     * Highest pointer count seen in the current gesture; it is reset on each ACTION_DOWN in
     * dispatchTouchEvent.
     */
    var lastPointCount = 0

    /**
     * Set when a fling has already closed the preview, so the onScrollEnd of the same gesture does
     * nothing. It is cleared at each onScrollStart.
     */
    var isFlingClosed = false

    val gestureDetector: GestureDetector

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        ev?.let {
            // A new gesture starts the count from the down event's pointers; later events can only
            // raise it, never lower it.
            if (it.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_DOWN || it.action == MotionEvent.ACTION_DOWN)
                lastPointCount = it.pointerCount

            if (it.pointerCount > 1)
                lastPointCount = it.pointerCount
        }

        if (ev != null)
            Log.e("TAGA", "$lastPointCount")
        // The detector sees the event before super dispatches it. So a fling on ACTION_UP calls
        // onFlingComplete before onTouchEvent delivers onScrollEnd for that same UP.
        gestureDetector.onTouchEvent(ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The image view captured at scroll start, with its scale and center at that moment. The
     * return animation goes back to these values, and resetParams acts on this view.
     */
    var currentView: SubsamplingScaleImageView? = null
    var startScale: Float = 0f
    var startCenter: PointF = PointF(0f, 0f)

    /**
     * Linear interpolation between the range's endpoints; for example, range(10f..30f, 0.25f)
     * gives 15f. Only start and endInclusive are read, so a descending range, which Kotlin treats
     * as empty, still interpolates correctly.
     */
    fun range(floatRange: ClosedFloatingPointRange<Float>, progress: Float) = floatRange.start + (floatRange.endInclusive - floatRange.start) * progress

    /**
     * Restores the pan limit and minimum scale type that onScrollStart changed.
     */
    private fun resetParams() {
        currentView?.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE)
        currentView?.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
    }

    /**
     * Vertical drag distance as a fraction of the pager height, ignoring direction. For example,
     * 500 px on a 2000 px pager gives 0.25.
     */
    private fun getPercentProgress(ev: MotionEvent) = abs(scrollStartPoint.y - ev.y).div(height)

    override fun onScrollStart(ev: MotionEvent) {
        isFlingClosed = false
        currentView = currentImageView
        // Lets the image move past the view edges and shrink far below its normal minimum while it
        // follows the finger.
        currentView?.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE)
        currentView?.setMinimumScaleType(3)
        currentView?.setMinScale(0.0001f)
        startScale = currentView?.scale ?: 0f
        startCenter = currentView?.center ?: PointF(0f, 0f)
        Log.e("TAGA", "onScrollStart")
    }

    override fun onScrollProcess(ev: MotionEvent) {
        currentView?.run {
            // Positive when the finger moved up and negative when it moved down; only its sign is
            // used below.
            val progress = (scrollStartPoint.y - ev.y)
            val percentProgress = getPercentProgress(ev)
            val percentScale = (1f - percentProgress)

            val sizeCoef = 2f
            // The target center lies one full image height past the source center, in the drag
            // direction. As the center moves there, the image slides out of view the way the
            // finger went. Width and height swap for 90 and 270 degree orientations.
            var targetCenter = PointF(sWidth / sizeCoef,
                    sHeight / sizeCoef + sHeight * 1f * progress.sign)

            if (orientation == 90 || orientation == 270)
                targetCenter = PointF(sHeight / sizeCoef, sWidth / sizeCoef + sWidth * 1f * progress.sign)

            Log.e("TAGA", "targetCenter = $targetCenter")
            // For example, at 0.25 progress the center has moved a quarter of the way to the
            // target and the scale is 0.75 of startScale.
            val centerCoord = PointF(
                    range(startCenter.x..targetCenter.x, percentProgress),
                    range(startCenter.y..targetCenter.y, percentProgress)
            )

            setScaleAndCenter(startScale * percentScale, centerCoord)
            // The parent preview receives the same progress, but only while it is visible.
            galleryPreview()?.let { preview ->
                if (preview.getVisibility() == View.VISIBLE)
                    galleryPreview()?.flingAnimation(percentProgress)
            }
        }
        Log.e("TAGA", "onScrollProcess ${scrollStartPoint.y - ev.y} ")
    }

    /**
     * Only a parent of one of these two preview types is used. With any other parent, the calls on
     * the preview are skipped.
     */
    private fun galleryPreview(): PreviewView? = parent as? GalleryPreview ?: parent as? StudioPreview

    override fun onScrollEnd(ev: MotionEvent) {
        // A fling in this gesture has already closed the preview.
        if (isFlingClosed)
            return
        if (getPercentProgress(ev) >= SCROLL_PERCENT) {
            galleryPreview()?.closeAnimation()
            // Posted, so the limits are restored on a later pass of the message loop rather than
            // during this touch event.
            post { resetParams() }
        } else {
            galleryPreview()?.flingResroreAnimation()
            // Below the threshold, the image animates back to the captured scale and center over
            // 250 ms. The limits are restored however the animation ends: finished, replaced by a
            // new animation, or interrupted by the user.
            currentView?.animateScaleAndCenter(startScale, startCenter)?.run {
                withOnAnimationEventListener(object : SubsamplingScaleImageView.OnAnimationEventListener {
                    override fun onComplete() {
                        resetParams()
                    }

                    override fun onInterruptedByNewAnim() {
                        resetParams()
                    }

                    override fun onInterruptedByUser() {
                        resetParams()
                    }
                })
                withDuration(250)
                start()
            }
        }
        Log.e("TAGA", "onScrollEnd")
    }

    /**
     * Also called from the gesture detector's onFling. It sets the flag first, so the scroll end
     * of the same gesture is skipped.
     */
    fun onFlingComplete() {
        isFlingClosed = true
        galleryPreview()?.closeAnimation()
        post { resetParams() }
    }

    /**
     * Finds the view by tag, using the adapter's image at the given position as the tag; the
     * gallery adapter is tried first, then the studio one. An out-of-range position, a missing
     * list or a different adapter type gives a null tag.
     */
    fun findViewByPosition(position: Int): SubsamplingScaleImageView? {
        return findViewWithTag(((adapter as? PreviewAdapter)?.let { adapter ->
            adapter.images?.let {
                if (it.size > position && position >= 0) it else null
            }?.get(position)
        })) as SubsamplingScaleImageView? ?:
                findViewWithTag(((adapter as? com.torvirex.Camly.ui.home.view.studio.PreviewAdapter)?.let { adapter ->
                    adapter.images?.let {
                        if (it.size > position && position >= 0) it else null
                    }?.get(position)
                })) as SubsamplingScaleImageView?
    }

    /**
     * Recomputed on every access from the pager's currentItem.
     */
    val currentImageView get() = findViewByPosition(currentItem)

    // Source image size with the EXIF rotation applied
    fun SubsamplingScaleImageView.getBitmapSize(): Point {
        return if (orientation == 90 || orientation == 270)
            Point(sHeight, sWidth)
        else
            Point(sWidth, sHeight)
    }
}
