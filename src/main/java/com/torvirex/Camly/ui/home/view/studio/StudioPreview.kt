/*
 * Shows studio items full-screen in a swipeable pager over the thumbnail grid. It animates the
 * pager open from a tapped thumbnail and closed back into the current one, with a floating view
 * carrying the image between them. It also slides the title and bottom panels in and out, and
 * follows pager drags through the PreviewView callbacks. The buttons rotate, remove, share or edit
 * the current item, and EventBus events drive the switch into and out of the edit screen. init()
 * must run once before show(). The shared flags isOpen, isCloseAnimationRunning and
 * isShowEditAnimationRunning keep overlapping animations apart.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.service.managers.StateRestoreManager
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.home.view.gallery.model.EventOnEditScreenPause
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEndEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEvent
import com.torvirex.Camly.ui.home.view.gallery.preview.PreviewView
import com.torvirex.Camly.ui.home.view.gallery.preview.ViewPager
import com.torvirex.Camly.ui.home.view.gallery.preview.ViewPagerAnimator
import com.torvirex.Camly.ui.share.ShareActivity
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.ImageViewSafe
import com.torvirex.Camly.utils.view.TextViewPlus
import com.torvirex.camlycore.R
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.circularreveal.CircularRevealLinearLayout

import java.text.DateFormat
import java.text.SimpleDateFormat

import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Each child view is looked up by id on every access, so the inflated layout must contain all of
 * these ids before any method here runs.
 */
class StudioPreview : FrameLayout, PreviewView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Duration in milliseconds for every panel, open, close and edit animator and for the image
     * scale animation.
     */
    val animationDelay = 250L

    /**
     * Called by the edit button with the current item, after saved restore data has been cleared.
     */
    var onUrlSelected: ((StudioItem) -> Unit)? = null
    /**
     * Whether the title and bottom panels are shown. Single taps toggle it, show() resets it to
     * true, and the fling callbacks read it to pick the panels' resting positions.
     */
    var isOpen = true
    var recyclerView: RecyclerView? = null
    /**
     * Set from the start of closeAnimation until it ends or is cancelled. While true, a second
     * close, the fling restore and the edit animation all return early.
     */
    var isCloseAnimationRunning = false
    /**
     * Keeps showEditAnimation from starting again while its panel animation is still running.
     */
    var isShowEditAnimationRunning = false

    /**
     * Cached so onConfigurationChanged rescales images only when the orientation actually changes,
     * not on every configuration change.
     */
    var oldOrientation = context?.let { context?.resources?.configuration?.orientation } ?: Configuration.ORIENTATION_UNDEFINED

    /**
     * The pager forwards its touch events here (see init), so a confirmed single tap hides or
     * shows both panels. For example, with a title 120 px tall and a bottom bar 200 px tall,
     * hiding moves them to -120 and 200 and showing moves both back to 0. Each animation starts
     * from the current translation, so tapping during a slide continues smoothly.
     */
    val panelsHideGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            isOpen = !isOpen

            var previewTitleToY = 0f
            var previewBottomToY = 0f
            if (!isOpen) {
                previewTitleToY = -previewTitleView.height.toFloat()
                previewBottomToY = previewBottomView.height.toFloat()
            }

            AnimatorSet().run {
                duration = animationDelay
                interpolator = OvershootInterpolator(1f)
                playTogether(
                    ObjectAnimator.ofFloat(previewTitleView, "translationY", previewTitleView.translationY, previewTitleToY),
                    ObjectAnimator.ofFloat(previewBottomView, "translationY", previewBottomView.translationY, previewBottomToY)
                )

                start()
            }

            return true
        }
    })

    // views of the preview layout
    private val previewViewPager get() = findViewById<ViewPagerAnimator>(R.id.previewViewPager)
    private val previewTitleView get() = findViewById<TextViewPlus>(R.id.previewTitleView)
    private val previewBottomView get() = findViewById<CircularRevealLinearLayout>(R.id.previewBottomView)
    private val previewBg get() = findViewById<View>(R.id.previewBg)
    private val floatingView get() = findViewById<FloatingView>(R.id.floatingView)
    private val rotateToLeft get() = findViewById<AppCompatImageView>(R.id.rotate_to_left)
    private val rotateToRight get() = findViewById<AppCompatImageView>(R.id.rotate_to_right)
    private val previewCancelView get() = findViewById<ImageViewSafe>(R.id.previewCancelView)
    private val previewEditView get() = findViewById<ImageViewSafe>(R.id.previewEditView)
    private val previewRemoveItem get() = findViewById<AppCompatImageView>(R.id.previewRemoveItem)
    private val previewShareItem get() = findViewById<AppCompatImageView>(R.id.previewShareItem)

    /**
     * Uses the pager index unchanged as the grid's adapter position. It is null when that holder
     * is not laid out (scrolled off screen) or is not a StudioViewHolder, and then the callers'
     * visibility changes do nothing.
     */
    private val currentRecycleImageView: ImageView?
        get() {
            val viewHolder = recyclerView?.findViewHolderForAdapterPosition(previewViewPager.currentItem) as? StudioViewHolder
            return viewHolder?.imageView
        }

    /**
     * Needs a parent already, because the grid RecyclerView is found through it. It also installs
     * the BgDrawable background that showEditAnimation casts to, so it must run before any edit
     * animation.
     */
    fun init() {

        // The rotate buttons turn the current page by -90 or +90 degrees through
        // updateOrientation.
        rotateToLeft.setOnClickListener {
            updateOrientation(-90)
        }

        rotateToRight.setOnClickListener {
            updateOrientation(90)
        }

        // Keeps the layout's original background colour as the first colour, or black if it was
        // not a plain colour. showEditAnimation moves colorPercent from 0 to 1 toward the
        // edit-centre colour.
        previewBg.background = BgDrawable(
            (previewBg.background as? ColorDrawable)?.color ?: Color.BLACK,
            resources.getColor(com.torvirex.Camly.R.color.edit_center_background)
        )

        (Utils.getBaseActivity(context) as? BaseActivity)?.addOnActivityResumeListener {
            // On activity resume this undoes what showEditAnimation leaves behind. It puts the
            // panels back at 0 and the background at its first colour, and sets the pan limit and
            // minimum scale type back from outside/custom to inside/center-inside.
            previewTitleView.clearAnimation()
            previewTitleView.translationY = 0f
            previewBottomView.clearAnimation()
            previewBottomView.translationY = 0f
            (previewBg.background as? BgDrawable)?.colorPercent = 0f
            previewViewPager?.currentImageView?.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE)
            previewViewPager?.currentImageView?.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)
        }

        // If the grid is not found, later thumbnail hiding, scrolling and grid removal are skipped
        // through the safe calls.
        recyclerView = (parent as? ViewGroup)?.findViewById<RecyclerView>(com.torvirex.Camly.R.id.imagesView_recycler)

        // Consumes every touch on the background so that touches do not reach the views behind the
        // overlay.
        previewBg.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
        })

        previewViewPager?.setPageMargin(Utils.dpToPx(8f, context).toInt())
        // A fresh, empty adapter; setImages fills its list later.
        previewViewPager.adapter = PreviewAdapter(context)
        previewViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                this@StudioPreview.onPageSelected(position)
                // This scrolls to the selected item. The selected thumbnail itself
                // uses the pager index unchanged (see currentRecycleImageView).
                recyclerView?.scrollToPosition(position)
            }
        })

        previewCancelView.setOnClickListener {
            closeAnimation()
        }

        previewEditView.setOnClickListener {
            // Returns without doing anything when the list is empty. The thumbnail is made visible
            // again before the item is handed to onUrlSelected.
            val studioItem = (previewViewPager.adapter as? PreviewAdapter)?.images?.takeIf { it.size > 0 }?.get(previewViewPager?.currentItem ?: 0) ?: return@setOnClickListener
            currentRecycleImageView?.visibility = View.VISIBLE

            StateRestoreManager(context).clearRestoreData()
            onUrlSelected?.invoke(studioItem)
        }

        // Only observes events for the tap detector; taps and swipes still go to the pager.
        previewViewPager.setDispatchTouchEventListener(object : ViewPager.DispatchTouchEventListener {
            override fun dispatchTouchEvent(ev: MotionEvent?) {
                ev ?: return
                panelsHideGestureDetector?.onTouchEvent(ev)
            }
        })

        previewRemoveItem.setOnClickListener {
            removeCurrentStudioItem()
        }

        previewShareItem.setOnClickListener {
            shareCurrentItem()
        }

    }

    /**
     * position selects both the pager page and the animation's source item. If it is out of range,
     * imageData is null, so the floating view is not retargeted, but the panels and background
     * still animate in.
     */
    fun show(images: List<StudioItem>?, position: Int, imageView: ImageView?) {
        setImages(images, position)
        openAnimation(imageView, images?.getOrNull(position))

        isOpen = true
    }

    /**
     * Replaces the adapter's list contents in place. The pager fires no page change when the index
     * stays the same, so in that case onPageSelected is called directly to refresh the title and
     * thumbnails. A null position keeps the current page.
     */
    fun setImages(images: List<StudioItem>?, position: Int? = null) {

        with(previewViewPager.adapter as? PreviewAdapter) {
            this ?: return@with

            with(this.images) {
                clear()
                addAll(images ?: listOf())
            }

            notifyDataSetChanged()

            if (position != null) {
                if (position == previewViewPager?.currentItem) {
                    onPageSelected(position)
                }
                previewViewPager?.setCurrentItem(position, false)
            }

        }

    }

    /**
     * Accepts only 0 <= indexItem < itemCount. With 5 items, indexes -1 and 5 are ignored, which
     * covers the neighbours of the first and last page.
     */
    fun setVisibilityRecyclerItem(indexItem: Int) {
        if (recyclerView?.adapter?.itemCount ?: 0 > indexItem && indexItem >= 0) {
            val holder = (recyclerView?.findViewHolderForAdapterPosition(indexItem) as? StudioViewHolder)
            holder?.imageView?.setVisibility(View.VISIBLE)
        }
    }

    /**
     * The title is the locale's default date, a newline, then the 24-hour time. The grid thumbnail
     * matching the new page is hidden and its two neighbours are shown again, so after a one-step
     * swipe the previously hidden thumbnail reappears.
     */
    private fun onPageSelected(position: Int) {
        val imageData = (previewViewPager.adapter as? PreviewAdapter)?.images?.get(position)
        val date = imageData?.date
        val title = DateFormat.getDateInstance().format(date) + "\n" + SimpleDateFormat("HH:mm").format(date)

        previewTitleView.text = title

        currentRecycleImageView?.visibility = View.INVISIBLE
        setVisibilityRecyclerItem(previewViewPager.currentItem - 1)
        setVisibilityRecyclerItem(previewViewPager.currentItem + 1)
    }

    /**
     * Maps the four source corners of the current item into view coordinates and takes their
     * bounding box. When orientation plus rotation normalises to 90 or 270, width and height are
     * swapped, so a 4000x3000 item at orientation 90 uses corners built from (3000, 4000). A
     * zero-width or zero-height box, such as all corners null giving (0,0,0,0), returns null.
     */
    private fun getTargetRect(): Rect? {
        val studioItem = (previewViewPager.adapter as? PreviewAdapter)?.images?.takeIf { it.size > 0 }?.get(previewViewPager?.currentItem ?: 0)

        val currentPhotoView = previewViewPager?.findViewByPosition(previewViewPager?.currentItem ?: 0)

        val allCoords = if (Utils.normalizeAngle((studioItem?.orientation ?: 0).toDouble() + (studioItem?.rotation ?: 0)) == 90.0 ||
            Utils.normalizeAngle((studioItem?.orientation ?: 0).toDouble() + (studioItem?.rotation ?: 0)) == 270.0)
            listOf(
                currentPhotoView?.sourceToViewCoord(0f, 0f),
                currentPhotoView?.sourceToViewCoord(studioItem?.height?.toFloat() ?: 0f, studioItem?.width?.toFloat() ?: 0f),
                currentPhotoView?.sourceToViewCoord(0f, studioItem?.width?.toFloat() ?: 0f),
                currentPhotoView?.sourceToViewCoord(studioItem?.height?.toFloat() ?: 0f, 0f)
            )
        else
            listOf(
                currentPhotoView?.sourceToViewCoord(0f, 0f),
                currentPhotoView?.sourceToViewCoord(studioItem?.width?.toFloat() ?: 0f, studioItem?.height?.toFloat() ?: 0f),
                currentPhotoView?.sourceToViewCoord(0f, studioItem?.height?.toFloat() ?: 0f),
                currentPhotoView?.sourceToViewCoord(studioItem?.width?.toFloat() ?: 0f, 0f)
            )


        val left = (allCoords.minByOrNull { it?.x ?: Float.MAX_VALUE })?.x
        val right = (allCoords.maxByOrNull { it?.x ?: Float.MIN_VALUE })?.x
        val top = (allCoords.minByOrNull { it?.y ?: Float.MAX_VALUE })?.y
        val bottom = (allCoords.maxByOrNull { it?.y ?: Float.MIN_VALUE })?.y


        // Missing edges fall back to 0, and float edges are truncated to whole pixels.
        val result = Rect(left?.toInt() ?: 0, top?.toInt() ?: 0, right?.toInt() ?: 0, bottom?.toInt() ?: 0)

        return if (result.width() == 0 || result.height() == 0) {
            null
        } else {
            result
        }


    }

    /**
     * Makes the overlay visible, then retargets the floating view from the tapped thumbnail to a
     * destination. The destination is the padded area of the pager page tagged with this item, or
     * getTargetRect() when no such page is found. The thumbnail is hidden while panels,
     * background, floating progress and pager visibility animate in together.
     */
    private fun openAnimation(imageView: ImageView?, imageData: StudioItem?) {
        visibility = View.VISIBLE

        val subsamplingScaleImageView = previewViewPager?.findViewWithTag<SubsamplingScaleImageView>(imageData)

        Log.e("TAGA", "getTargetRect() = ${getTargetRect()}")

        if (imageData != null && imageView != null) {
            floatingView?.updateTargets(
                imageView,
                if (subsamplingScaleImageView != null) {
                    // Equals (paddingLeft, paddingTop, width - paddingRight, height -
                    // paddingBottom). With a 1080x1920 view and 16 px padding on every side, it is
                    // (16, 16, 1064, 1904).
                    Rect(subsamplingScaleImageView.paddingLeft, subsamplingScaleImageView.paddingTop, subsamplingScaleImageView.paddingLeft + (width - subsamplingScaleImageView.paddingLeft - subsamplingScaleImageView.paddingRight), subsamplingScaleImageView.paddingTop + (height - subsamplingScaleImageView.paddingTop - subsamplingScaleImageView.paddingBottom))
                } else {
                    getTargetRect()
                }
            )
            floatingView?.animationProgressOpen = 0f
        }

        imageView?.visibility = View.INVISIBLE

        AnimatorSet().run {
            duration = animationDelay
            interpolator = OvershootInterpolator(1f)
            playTogether(
                ObjectAnimator.ofFloat(previewTitleView, "translationY", -previewTitleView.height.toFloat(), 0f),
                ObjectAnimator.ofFloat(previewBottomView, "translationY", previewBottomView.height.toFloat(), 0f),
                ObjectAnimator.ofFloat(previewBg, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(floatingView, "animationProgressOpen", 0f, 1f),
                ObjectAnimator.ofFloat(previewViewPager, "visibilityAnimation", 0f, 1f),
            )

            start()
        }

    }

    /**
     * Does nothing when the overlay is hidden or already closing. The floating view is retargeted
     * from the page's on-screen bounds back to the current thumbnail, which is null when it is off
     * screen, and progress runs from 1 to 0. Both end and cancel hide the overlay, show the
     * thumbnail again and clear the guard.
     */
    override fun closeAnimation() {
        if (visibility != View.VISIBLE) {
            return
        }

        if (isCloseAnimationRunning)
            return

        val studioItem = (previewViewPager.adapter as? PreviewAdapter)?.images?.takeIf { it.size > 0 }?.get(previewViewPager?.currentItem ?: 0)

        val imageView = currentRecycleImageView

        floatingView?.updateTargets(imageView, getTargetRect(), studioItem)
        floatingView?.animationProgressOpen = 1f

        isCloseAnimationRunning = true
        visibility = View.VISIBLE

        AnimatorSet().run {
            duration = animationDelay
            interpolator = DecelerateInterpolator(2f)
            playTogether(
                ObjectAnimator.ofFloat(previewTitleView, "translationY", previewTitleView.translationY, -previewTitleView.height.toFloat()),
                ObjectAnimator.ofFloat(previewBottomView, "translationY", previewBottomView.translationY, previewBottomView.height.toFloat()),
                ObjectAnimator.ofFloat(previewBg, "alpha", previewBg.alpha, 0f),
                ObjectAnimator.ofFloat(floatingView, "animationProgressOpen", 1f, 0f),
                ObjectAnimator.ofFloat(previewViewPager, "visibilityAnimation", 1f, 0f),
                )
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}

                override fun onAnimationEnd(animation: Animator?) {
                    visibility = View.INVISIBLE
                    imageView?.visibility = View.VISIBLE
                    isCloseAnimationRunning = false
                }

                override fun onAnimationCancel(animation: Animator?) {
                    visibility = View.INVISIBLE
                    imageView?.visibility = View.VISIBLE
                    isCloseAnimationRunning = false
                }

                override fun onAnimationStart(animation: Animator?) {
                    imageView?.visibility = View.INVISIBLE
                    isCloseAnimationRunning = true
                }

            })
            start()
        }

        // Runs right after the animation starts, not when it ends. The INVISIBLE set at the end
        // clears rotations again through setVisibility.
        removeRotations()
    }

    /**
     * Resets each item's rotation to 0, so turns made with the rotate buttons do not carry over to
     * the next opening. The items' orientation field is left as it is.
     */
    private fun removeRotations() {
        val studioItems = (previewViewPager.adapter as? PreviewAdapter)?.images ?: return
        for (it in studioItems) {
            it?.rotation = 0
        }
    }

    /**
     * Percent 0 means fully shown and 1 means panels off screen and background transparent. With a
     * 120 px title and percent 0.25, the title sits at -30 and the background alpha is 0.75. The
     * current thumbnail stays hidden during the drag.
     */
    override fun flingAnimation(percent: Float) {
        currentRecycleImageView?.visibility = View.INVISIBLE

        previewTitleView.translationY = range((0f..-previewTitleView.height.toFloat()), percent)
        previewBottomView.translationY = range((0f..previewBottomView.height.toFloat()), percent)
        previewBg.alpha = range((1f..0f), percent)

        if (!isOpen) {
            // если панели были скрыты, сразу ставим их в скрытую позицию
            previewTitleView.translationY = -previewTitleView.height.toFloat()
            previewBottomView.translationY = previewBottomView.height.toFloat()
        }
    }

    /**
     * Plain linear interpolation that also works for descending bounds, because only start and
     * endInclusive are read. For example, (1f..0f) at 0.25 gives 0.75.
     */
    fun range(floatRange: ClosedFloatingPointRange<Float>, progress: Float): Float {
        return floatRange.start + (floatRange.endInclusive - floatRange.start) * progress
    }

    /**
     * Returns the panels to the positions that isOpen dictates and the background to full alpha
     * after a drag that did not close. It is skipped while closing so that it does not compete
     * with the close animators.
     */
    override fun flingResroreAnimation() {
        if (isCloseAnimationRunning)
            return

        AnimatorSet().run {
            duration = animationDelay
            playTogether(
                ObjectAnimator.ofFloat(previewTitleView, "translationY", previewTitleView.translationY, if (isOpen) 0f else -previewTitleView.height.toFloat()),
                ObjectAnimator.ofFloat(previewBottomView, "translationY", previewBottomView.translationY, if (isOpen) 0f else previewBottomView.height.toFloat()),
                ObjectAnimator.ofFloat(previewBg, "alpha", previewBg.alpha, 1f),
            )
            start()
        }
    }

    /**
     * Every hiding path (close end or cancel, edit pause, edit end) clears rotations through this
     * override.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)

        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            removeRotations()
        }
    }

    /**
     * Acts only when the orientation differs from the cached one. The posted block runs on a later
     * turn of the main thread. For each index, it resets the matching page to a fixed small scale
     * centred on the source origin, wherever that page view exists.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // проверяю повернулся ли телефон
        if (oldOrientation != newConfig?.orientation) {
            oldOrientation = newConfig?.orientation ?: Configuration.ORIENTATION_UNDEFINED
            // если повернулся, то обновляем масштабирование изображения

            Handler().post {
                (previewViewPager.adapter as? PreviewAdapter)?.images?.filterNotNull()?.forEachIndexed { index, studioItem ->
                    previewViewPager?.findViewByPosition(index)?.setScaleAndCenter(0.001f, PointF(0f, 0f))
                }
            }
        }
    }

    /**
     * Returns early if the overlay is hidden, closing, or already in this animation. The work is
     * posted so it runs after pending layout. The current image is allowed to pan outside and
     * shrink below its normal fit, then scales to fit between the header and twice the edit
     * toolbar height. Meanwhile the panels slide out and the background blends toward the edit
     * colour.
     */
    fun showEditAnimation() {
        if (visibility != View.VISIBLE) {
            return
        }

        if (isCloseAnimationRunning)
            return

        if (isShowEditAnimationRunning)
            return

        isShowEditAnimationRunning = true
        visibility = View.VISIBLE

        post {
            with(previewViewPager?.currentImageView) {
                this ?: return@with
                setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE)
                setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                minScale = 0.0001f

                val headerHeight = resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.headerHeight)
                val bottomHeight = resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.edit_toolbar_height) * 2
                val availableRect = Rect(0, headerHeight, width, height - bottomHeight)

                // For 90 and 270 degree orientations, the source width and height are swapped
                // before fitting.
                var sourceWidth = if (orientation == 90 || orientation == 270) sHeight else sWidth
                var sourceHeight = if (orientation == 90 || orientation == 270) sWidth else sHeight

                if (sourceWidth == 0 || sourceHeight == 0) {
                    // picture loading
                    sourceWidth = 1
                    // A 1x1 size keeps the scale division below finite.
                    sourceHeight = 1
                }

                // With a 1080x1920 view, a 150 px header and a 2x120 px bottom, the area is
                // 1080x1530. A 4000x3000 source then gets min(0.27, 0.51) = 0.27.
                val minimumScale = min(availableRect.width() / sourceWidth.toFloat(), availableRect.height() / sourceHeight.toFloat())
                val resultScale = minimumScale
                // Moves the centre point down by (bottom - header) / scale / 2 source pixels, so
                // the image centres in the available area rather than the whole view. In the
                // example this is 90 / 0.27 / 2 ≈ 167 px.
                animateScaleAndCenter(resultScale, PointF(
                    sourceWidth / 2f,
                    sourceHeight / 2f + (bottomHeight - headerHeight) / resultScale / 2f
                                                         ))
                    ?.withDuration(animationDelay)
                    ?.withOnAnimationEventListener(object : SubsamplingScaleImageView.OnAnimationEventListener {
                        // Completion and both kinds of interruption post the same event, so
                        // subscribers are told however the scale animation ends.
                        override fun onComplete() {
                            EventBus.getDefault().post(ShowEditAnimationImageEvent())

                        }

                        override fun onInterruptedByUser() {
                            EventBus.getDefault().post(ShowEditAnimationImageEvent())
                        }

                        override fun onInterruptedByNewAnim() {
                            EventBus.getDefault().post(ShowEditAnimationImageEvent())
                        }
                    })
                    ?.start()
            }

            // Only this set's listener clears isShowEditAnimationRunning; the image scale
            // animation does not affect the flag.
            AnimatorSet().run {
                duration = animationDelay
                interpolator = DecelerateInterpolator()
                playTogether(
                    ObjectAnimator.ofFloat(previewTitleView, "translationY", previewTitleView.translationY, -previewTitleView.height.toFloat()),
                    ObjectAnimator.ofFloat(previewBottomView, "translationY", previewBottomView.translationY, previewBottomView.height.toFloat()),
                    ObjectAnimator.ofFloat(previewBg.background as BgDrawable, "colorPercent", 0f, 1f),
                )
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {
                        isShowEditAnimationRunning = false
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        isShowEditAnimationRunning = false
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        isShowEditAnimationRunning = true
                    }

                })
                start()
            }

        }
    }


    /**
     * Delivered only while attached. Only events with the ANIMATION_PREVIEW id start the edit
     * animation.
     */
    @Subscribe
    fun eventShowEditAnimation(event: ShowEditAnimationEvent) {
        if (event.id == ShowEditAnimationEvent.ANIMATION_PREVIEW) {
            showEditAnimation()
        }
    }

    /**
     * 200 ms after the edit image animation ends, the overlay hides and the pager list is emptied.
     * It stays empty until the next show() or setImages().
     */
    @Subscribe
    fun eventShowEditAnimationImageEnd(event: ShowEditAnimationImageEndEvent) {
        android.os.Handler(Looper.getMainLooper()).postDelayed(
            {
                visibility = View.INVISIBLE
                with(previewViewPager?.adapter as? PreviewAdapter) {
                    this ?: return@with
                    images?.clear()
                    notifyDataSetChanged()
                }
            }, 200
        )
    }

    private fun removeCurrentStudioItem() {
        removeStudioItem(currentStudioItem())
    }

    /**
     * Deletes the item's history files, removes it by equality from both the pager and grid lists
     * and refreshes both, then removes it from StudioManager.
     */
    private fun removeStudioItem(studioItem: StudioItem?) {
        studioItem?.history?.removeFiles()
        previewViewPagerAdapter?.images?.remove(studioItem)
        previewViewPagerAdapter?.notifyDataSetChanged()
        recyclerViewAdapter?.items?.remove(studioItem)
        recyclerViewAdapter?.notifyDataSetChanged()

        StudioManager(context).removeStudioItem(studioItem)
    }

    /**
     * Reads the item from the current page's tag, treating orientation -1 as 0. The rotation
     * accumulates and is normalised, and the view shows base orientation plus rotation. For
     * example, orientation 90 with one right turn gives rotation 90 and view orientation 180.
     */
    private fun updateOrientation(rotation: Int) {
        currentPhotoView?.let {
            with(it.tag as? StudioItem) {
                this ?: return@let
                val currentOrientation = if (orientation == -1L) 0L else orientation
                this.rotation = Utils.normalizeAngle(rotation.toDouble() + this.rotation).toInt()
                it.orientation = Utils.normalizeAngle((currentOrientation + this.rotation).toDouble()).toLong().toInt()
            }
        }
    }

    private val currentPhotoView: SubsamplingScaleImageView?
        get() = previewViewPager.currentImageView

    val previewViewPagerAdapter: PreviewAdapter?
        get() = previewViewPager?.adapter as? PreviewAdapter

    val recyclerViewAdapter: StudioAdapter?
        get() = recyclerView?.adapter as? StudioAdapter

    /**
     * Null when the adapter is missing or its list is empty; otherwise the item at the pager's
     * current index.
     */
    fun currentStudioItem(): StudioItem? {
        return previewViewPagerAdapter?.images?.takeIf { it.size > 0 }?.get(previewViewPager?.currentItem ?: 0)
    }

    /**
     * Shares the URL from history.innerGetInitUrl() when that is non-null, otherwise imageUrl.
     */
    private fun shareCurrentItem() {
        val item = currentStudioItem() ?: return

        ShareActivity.show(item.history?.innerGetInitUrl() ?: item.imageUrl, item.history, context)
    }

    override fun onAttachedToWindow() {
        EventBus.getDefault().register(this)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    /**
     * Hides on the next main-loop turn, and the setVisibility override then clears rotations.
     */
    @Subscribe
    fun eventOnEditScreenPause(event: EventOnEditScreenPause) {
        android.os.Handler(Looper.getMainLooper()).post {
            visibility = View.INVISIBLE
        }
    }

}
