/*
 * Shows an overlay over the edit screen that outlines a detected face. It offers a hint panel with
 * a button that opens AutoSelfieGLDialog, and it closes on back, on its close button or on taps
 * outside the allowed area. show keeps the activity, face and image view, inflates the layout,
 * attaches to the activity's main layout, takes focus, positions the children and fades in.
 * updateFramePosition maps the bitmap and face rectangles through the image view's matrix into
 * parent coordinates to place every child, and onLayout repeats it when bounds change. Every close
 * path goes through closeWithAnimation, which fades out and then detaches the view.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.animation.Animator
import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.translate
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.torvirex.Camly.ui.picker.getViewRectOnScreen
import com.torvirex.Camly.ui.picker.setPosition
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.ImageViewTouchScaled
import com.torvirex.camlycore.R
import com.google.android.gms.vision.face.Face

import org.jetbrains.anko.sdk27.coroutines.onClick

class AutoSelfieFrameView : FrameLayout {
    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    /**
     * These three are set only by show, so until then updateFramePosition falls back to empty
     * rectangles and onTouchEvent compares hits against a null image view.
     */
    private var activity: EditActivity? = null
    private var face: Face? = null
    private var imageView: ImageViewTouchScaled? = null

    /**
     * Cancels any running fade, such as the fade-in from show, before starting the fade-out. The
     * listener detaches the view on both end and cancel, so a second close that cancels this fade
     * still removes it.
     */
    private fun closeWithAnimation() {
        try {
            animate()?.cancel()
            clearAnimation()
            animate()?.alpha(0f)?.setDuration(250)
                ?.setInterpolator(AccelerateInterpolator())
                ?.setListener(object : Animator.AnimatorListener{
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        removeView()
                    }
                    override fun onAnimationCancel(animation: Animator?) {
                        removeView()
                    }
                    override fun onAnimationStart(animation: Animator?) {}
                })
                ?.start()
        } catch (e: Throwable) { e.printStackTrace() }
    }

    /**
     * Depth-first hit test that walks children from last to first, so the child drawn on top wins.
     * It returns only leaf views, never a ViewGroup itself. An ignored view is skipped together
     * with its whole subtree.
     */
    private fun findViewAtPosition(parent: View?, x: Int, y: Int, ignoredViews: List<View>): View? {
        if (ignoredViews.contains(parent)) {
            return null
        }
        if (parent is ViewGroup) {
            val len = parent.childCount
            for (i in len - 1 downTo 0) {
                val foundView = findViewAtPosition(parent.getChildAt(i), x, y, ignoredViews)
                if (foundView != null) {
                    return foundView
                }
            }
            return null
        }
        // The global visible rect gives the point test, so x and y must be in the same global
        // coordinates.
        val rect = Rect()
        parent?.getGlobalVisibleRect(rect)
        if (parent != null && parent.visibility == View.VISIBLE && rect.contains(x, y)) {
            return parent
        }
        return null
    }

    private fun onBackClick() {
        closeWithAnimation()
    }

    /**
     * Moves the face area, touch-lock area, close button and hint panel to match where the image
     * view currently draws the bitmap and face.
     */
    private fun updateFramePosition() {
        try {
            var viewParentRect = (parent as? ViewGroup)?.getViewRectOnScreen() ?: RectF(0f, 0f, 0f, 0f)
            val activityRect = imageView?.getViewRectOnScreen() ?:  RectF(0f, 0f, 0f, 0f)

            val imageRect = RectF(activityRect)
            // Moves the image view's screen rect into this overlay's parent coordinates.
            imageRect.translate(-viewParentRect.left, -viewParentRect.top)

            // Half the toolbar height, for example 28 px when the toolbar is 56 px; the image rect
            // is shifted up by this amount.
            val topToolbarHeight = context.resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.edit_toolbar_height).toFloat()/2

            imageRect.translate(0, -topToolbarHeight)

            // Both rectangles are in bitmap pixels: the whole bitmap and the face bounds from the
            // detector.
            val frameRectWithoutOffset = activity?.bitmap?.let { RectF(Rect(0, 0, it.width, it.height)) } ?: RectF(0f, 0f, 0f, 0f)
            val personRectInController = face?.rect?.let { RectF(it) } ?: RectF(0f, 0f, 0f, 0f)

            val frameRect = RectF(frameRectWithoutOffset)
            // mapRect applies the current zoom and pan. For example, a 1000x1500 bitmap under
            // scale 0.5 and translation (20,40) maps to (20,40,520,790).
            imageView?.imageViewMatrix?.mapRect(frameRect)
            val personRect = RectF(personRectInController)
            imageView?.imageViewMatrix?.mapRect(personRect)

            val frameRectWithImageOffset = RectF(frameRect)
            frameRectWithImageOffset.translate(imageRect.left, imageRect.top)
            val personRectWithImageOffset = RectF(personRect)
            personRectWithImageOffset.translate(imageRect.left, imageRect.top)

            findViewById<View>(R.id.viewFaceArea)?.setPosition(personRectWithImageOffset.toRect())
            findViewById<View>(R.id.viewTouchLockArea)?.setPosition(frameRectWithImageOffset.toRect())

            // The close button is a 30 dp square centred on the face area's top-right corner, so
            // with a 90 px button it spans 45 px either side of that point.
            val crossPoint = Point(personRectWithImageOffset.right.toInt(), personRectWithImageOffset.top.toInt())

            var closeSize = Utils.dpToPx(30f, context).toInt()
            val closeButtonHalfSize: Int = closeSize/2

            findViewById<ImageView>(R.id.viewClose)?.setPosition(
                crossPoint.x-closeButtonHalfSize, crossPoint.y-closeButtonHalfSize, crossPoint.x+closeButtonHalfSize, crossPoint.y+closeButtonHalfSize
            )

            // Landscape puts the panel to the left. A portrait-shaped bitmap whose face centre is
            // at or below the bitmap centre puts it below. For example, in a 1000x1500 bitmap a
            // face centred at y 900 is past 750. Any other case puts it above.
            val corner = if (context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ALIGN_LEFT
            } else if (frameRectWithoutOffset.width() < frameRectWithoutOffset.height() && frameRectWithoutOffset.centerY() <= personRectInController.centerY()) {
                ALIGN_BOTTOM
            } else {
                ALIGN_TOP
            }
            findViewById<ImageView>(R.id.cornerTop)?.visibility = if (corner == ALIGN_TOP) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.cornerBottom)?.visibility = if (corner == ALIGN_BOTTOM) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.cornerLeft)?.visibility = if (corner == ALIGN_LEFT) View.VISIBLE else View.GONE
            findViewById<ImageView>(R.id.cornerRight)?.visibility = if (corner == ALIGN_RIGHT) View.VISIBLE else View.GONE

            // Before the first layout pass the panel has no size, so it is measured unconstrained
            // to get a usable width and height for the margins below.
            if (findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.measuredWidth == 0 || findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.measuredHeight == 0) {
                findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            }

            // The face rect grows by 8 dp on each side so the panel keeps a gap from the face.
            val baseLayoutMargins = Utils.dpToPx(8f, context)
            val personRectWithPadding = RectF(personRectWithImageOffset)
            personRectWithPadding.inset(-baseLayoutMargins, -baseLayoutMargins)
            val baseLayoutTop = 0
            val baseLayoutLeft = 0
            val baseLayoutBottom = 0
            val baseLayoutRight = 0
            val baseLayoutWith = findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.measuredWidth?: 0
            val baseLayoutHeight = findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.measuredHeight?: 0

            // For ALIGN_BOTTOM the panel ends at the padded face top; for ALIGN_TOP it starts at
            // the padded face bottom. For example, a padded top of 400 and a panel height of 120
            // give a margin of 280.
            val baseLayoutPaddingTop = when (corner) {
                ALIGN_BOTTOM -> personRectWithPadding.top.toInt() - baseLayoutHeight
                ALIGN_TOP -> personRectWithPadding.bottom.toInt()
                else -> 0
            }
            val baseLayoutPaddingStart = when (corner) {
                ALIGN_LEFT -> personRectWithPadding.right.toInt()
                ALIGN_RIGHT -> personRectWithPadding.left.toInt() - baseLayoutWith
                else -> 0
            }

            val params= findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.layoutParams as? FrameLayout.LayoutParams

            // Each margin is floored at 0, then pulled back so the panel's far edge stays within
            // the parent.
            params?.topMargin = Math.max(baseLayoutTop, baseLayoutPaddingTop).let{
                if (it + baseLayoutHeight > ((parent as View).height)) {
                    ((parent as View).height) - baseLayoutHeight
                } else { it }
            }
            params?.bottomMargin = baseLayoutBottom
            params?.leftMargin = Math.max(baseLayoutLeft, baseLayoutPaddingStart).let{
                if (it + baseLayoutWith > ((parent as View).width)) {
                    ((parent as View).width) - baseLayoutWith
                } else { it }
            }
            params?.rightMargin = baseLayoutRight

            // Top and bottom placement keep vertical position in topMargin and centre the panel
            // horizontally.
            if(corner == ALIGN_TOP) {
                params?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            if(corner == ALIGN_BOTTOM) {
                params?.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            if(corner == ALIGN_LEFT) {
                params?.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
            }
            if(corner == ALIGN_RIGHT) {
                params?.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
            }

            // Assigning the params back requests a new layout, so the new margins and gravity take
            // effect.
            findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout)?.layoutParams = params
        } catch (e: Throwable) { e.printStackTrace() }
    }

    /**
     * The back key also logs a close event and is consumed. If logging or closing throws, the key
     * falls through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key only arrives here because show makes this view focusable
        // and requests focus.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            try {
                GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_frame_closed",
                    "type" to "back"
                )
                onBackClick()
                return true
            } catch (e: Throwable) { e.printStackTrace() }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Repositions whenever bounds change, then once more in a posted call 1 ms later. That second
     * call re-reads positions of other views after the current layout pass.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            updateFramePosition()
            this.postDelayed({
                updateFramePosition()
            }, 1)
        }
    }

    /**
     * Only ACTION_DOWN is examined. The status bar height is added to the local y so the point can
     * be compared with global visible rects, while x is used unchanged.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        try {
            if (ev?.action == MotionEvent.ACTION_DOWN) {
                val y = ev.y.toInt() + Utils.getStatusBarHeight(context)
                val x = ev.x.toInt()

                // This overlay is excluded so the hit test finds what lies beneath it.
                val view = findViewAtPosition((parent as View?), x, y, listOf(this))
                Log.e("view=", "view=$view")
                // A tap on the image is allowed only inside the touch-lock area. Outside it the
                // overlay closes and returns false, so the down event is left unconsumed.
                if (view == imageView) {
                    val touchLockRect = Rect()
                    findViewById<View>(R.id.viewTouchLockArea)?.getGlobalVisibleRect(touchLockRect)
                    if (!touchLockRect.contains(x, y)) {
                        GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_frame_closed",
                            "type" to "missclick"
                        )
                        onBackClick()
                        return false
                    }
                }
                // A tap on any other view closes the overlay and returns false, so that view can
                // still receive the event.
                if (view != null && view != imageView) {
                    GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_frame_closed",
                        "type" to "missclick"
                    )
                    onBackClick()
                    return false
                }
            }
        } catch (e: Throwable) { e.printStackTrace() }
        // Everything else is consumed, including downs over empty space, so input does not reach
        // views below while the overlay is open.
        return true
    }

    /**
     * Does nothing when the view is already detached.
     */
    fun removeView() {
        try {
            (parent as? ViewGroup)?.removeView(this)
        } catch (e: Throwable) { e.printStackTrace() }
    }

    /**
     * Expects an overlay that has not yet been inflated. It inflates into this view and attaches
     * to the activity's main layout.
     */
    fun show(activity: EditActivity, face: Face?) {
        try {
            this.activity = activity
            this.face = face
            imageView = activity.filterViewFragment?.imageView
            LayoutInflater.from(context).inflate(com.torvirex.Camly.R.layout.autoselfie_frame_dialog, this)
            findViewById<TextView>(R.id.ac_frame_button).setOnClickListener {
                try {
                    // Opens the GL dialog for the same face, then fades this overlay out.
                    val dialog = AutoSelfieGLDialog(
                        context,
                        face
                    )
                    dialog.screenTitleForTrack = "camly.ui.edit.frame.AutoSelfie"
                    dialog.show(activity)
                    onBackClick()
                } catch (e: Throwable) { e.printStackTrace() }
            }
            activity.mainLayout.addView(this)
            // The view is made focusable and given focus so onKeyDown receives the back key.
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
            isFocusable = true
            isFocusableInTouchMode = true

            findViewById<ImageView>(R.id.viewClose)?.onClick {
                try {
                    GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_frame_closed",
                        "type" to "close"
                    )
                    onBackClick()
                } catch (e: Throwable) { e.printStackTrace() }
            }

            // This first pass may read zero sizes before layout; onLayout repeats it once real
            // bounds exist.
            updateFramePosition()

            // The panel consumes its own touches so taps on it never reach onTouchEvent and close
            // the overlay.
            findViewById<FrameLayout>(R.id.autoselfie_frme_base_layout).setOnTouchListener { v, event ->
                return@setOnTouchListener true
            }

            // Starts fully transparent and fades in over 250 ms.
            alpha = 0f
            animate()?.cancel()
            clearAnimation()
            animate()?.alpha(1f)?.setDuration(250)?.setInterpolator(AccelerateInterpolator())?.start()
        } catch (e: Throwable) { e.printStackTrace() }
    }

    companion object {
        // Side of the face area next to which the hint panel is placed
        private const val ALIGN_BOTTOM = 1
        private const val ALIGN_TOP = 2
        private const val ALIGN_LEFT = 3
        private const val ALIGN_RIGHT = 4
    }
}
