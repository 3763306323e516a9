/*
 * Shows a full-screen overlay that previews gallery images. It flies the chosen image out of its
 * gallery thumbnail and back again, lets the user page through images, rotates the current image,
 * and passes it to the edit screen. init must run first: it installs the PreviewAdapter on the
 * pager, wires the buttons and finds the gallery RecyclerView. After that, show fills the adapter
 * through setImages and runs openAnimation, while closeAnimation, the fling callbacks and
 * PanelsHideGestureListener move the title bar, bottom bar and background. The flags isOpen,
 * isCloseAnimationRunning and isShowEditAnimationRunning are the shared state that decides which
 * animation may start. EventBus events, received only while the view is attached, drive the zoom
 * into the edit screen and hide the overlay afterwards.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.service.managers.StateRestoreManager
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.home.view.PickerActivityInterface
import com.torvirex.Camly.ui.home.view.gallery.ImagesAdapter
import com.torvirex.Camly.ui.home.view.gallery.model.EventOnEditScreenPause
import com.torvirex.Camly.ui.home.view.gallery.model.Image
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEndEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEvent
import com.torvirex.Camly.ui.picker.AnimationDataRect
import com.torvirex.Camly.ui.picker.IAnimationData
import com.torvirex.Camly.ui.picker.PickerActivity
import com.torvirex.Camly.ui.picker.ScaleType
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.ImageViewSafe
import com.torvirex.Camly.utils.view.TextViewPlus
import com.torvirex.camlycore.R
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.android.material.circularreveal.CircularRevealLinearLayout
import java.text.DateFormat
import java.text.SimpleDateFormat
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Child views are looked up by id on every use rather than cached, so the inflated layout must
 * contain every id used here before any method besides the constructors runs. closeAnimation,
 * flingAnimation and flingResroreAnimation are the PreviewView overrides.
 */
class GalleryPreview : FrameLayout , PreviewView {

    /**
     * Duration used by every AnimatorSet and image zoom in this class; PanelsHideGestureListener
     * reads the same constant, so the panel toggle and the transitions stay in step.
     */
    val animationDelay = EventOnEditScreenClose.ANIMATION_DELAY

    //==============================================================================================
    constructor(context: Context) : super(context) {
        // Each constructor records the starting orientation so that onConfigurationChanged can
        // ignore configuration changes that do not flip it. The value is -1 when no configuration
        // is available.
        oldOrientation = getContext()?.resources?.configuration?.orientation ?: -1
    }

    //==============================================================================================
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        oldOrientation = getContext()?.resources?.configuration?.orientation ?: -1
    }

    //==============================================================================================
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        oldOrientation = getContext()?.resources?.configuration?.orientation ?: -1
    }

    //==============================================================================================
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        oldOrientation = getContext()?.resources?.configuration?.orientation ?: -1
    }

    /**
     * Fed every pager touch by the dispatch listener installed in init. Its listener only toggles
     * the panels on a confirmed single tap.
     */
    val panelsHideGestureDetector: GestureDetector = GestureDetector(getContext(), PanelsHideGestureListener(this))
    /**
     * True while the title and bottom panels are shown. flingAnimation and flingResroreAnimation
     * read it to choose where the panels rest.
     */
    var isOpen = true
    /**
     * Raised before the close AnimatorSet starts and cleared on its end or cancel. While it is
     * set, closeAnimation, flingResroreAnimation and both edit transitions do nothing.
     */
    var isCloseAnimationRunning = false
    /**
     * Set synchronously when an edit transition is accepted, before its posted work runs, so a
     * second request in the meantime is rejected.
     */
    var isShowEditAnimationRunning = false
    /**
     * Taken from the activity in init. While it is null, thumbnail lookups return null and the
     * visibility changes are skipped.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Compared with the new configuration to detect a real rotation; see onConfigurationChanged.
     */
    var oldOrientation: Int = -1

    //==============================================================================================
    private fun currentRecycleImageView(): ImageView? {
        // Maps the pager page to a gallery holder with an offset of 2, so page 0 is the holder at
        // adapter position 2. The result is null when that holder is not laid out or is not an
        // ImagesAdapter.Holder.
        val itemView = recyclerView?.findViewHolderForAdapterPosition(findViewById<ViewPagerAnimator>(R.id.previewViewPager).currentItem + 2)
        return (itemView as? ImagesAdapter.Holder)?.imageView
    }

    //==============================================================================================
    // Bounds of the current image's corners in view coordinates, or null if the bounds are empty
    private fun getTargetRect(): Rect? {

        // The image model gives the source size and rotation; the page view maps source
        // coordinates to view coordinates.
        val images = (findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.images
        // Null for a missing or empty image list. A missing pager falls back to index 0.
        val data = images?.let { loaded -> if (loaded.isEmpty()) null else images.get(findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentItem ?: 0) }
        // With no page view every mapped corner is null, and the rect below collapses to zero
        // size.
        val currentImageView = findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.let { animator -> animator.findViewByPosition(animator.currentItem) }

        val corners = arrayListOf<PointF?>()


        // The stored orientation and the user's extra rotation are added before normalising. For
        // example, an orientation of 90 plus a rotation of 180 gives 270.
        val rotation = (data?.orientation ?: 0).toDouble() + (data?.rotation?.toDouble() ?: 0.0)
        val angle = Utils.normalizeAngle(rotation)
        // For quarter turns the far corner is built with width and height swapped. A 4000×3000
        // image at 90° spans (0,0) to (3000,4000).
        if (angle == 90.0 || angle == 270.0) {
            corners.addAll(listOf(
                    currentImageView?.sourceToViewCoord(0f, 0f),
                    currentImageView?.sourceToViewCoord(data?.height?.toFloat() ?: 0f, data?.width?.toFloat() ?: 0f),
                    currentImageView?.sourceToViewCoord(0f, data?.width?.toFloat() ?: 0f),
                    currentImageView?.sourceToViewCoord(data?.height?.toFloat() ?: 0f, 0f)
            ))
        } else {
            corners.addAll(listOf(
                    currentImageView?.sourceToViewCoord(0f, 0f),
                    currentImageView?.sourceToViewCoord(data?.width?.toFloat() ?: 0f, data?.height?.toFloat() ?: 0f),
                    currentImageView?.sourceToViewCoord(0f, data?.height?.toFloat() ?: 0f),
                    currentImageView?.sourceToViewCoord(data?.width?.toFloat() ?: 0f, 0f)
            ))
        }

        // Extremes are taken over all four mapped corners, so the box covers the image whatever
        // the rotation. Null corners get a sentinel key, and a null pick becomes 0 when the Rect
        // is built.
        val fromX = corners.minBy { it?.x ?: Float.MAX_VALUE }?.x
        val toX = corners.maxBy { it?.x ?: Float.MIN_VALUE }?.x
        val fromY = corners.minBy { it?.y ?: Float.MAX_VALUE }?.y
        val toY = corners.maxBy { it?.y ?: Float.MIN_VALUE }?.y

        val rect = Rect(fromX?.toInt() ?: 0, fromY?.toInt() ?: 0, toX?.toInt() ?: 0, toY?.toInt() ?: 0)
        // With no page view or no image every side is 0, so this returns null and callers fall
        // back or pass null on.
        if (rect.width() == 0 || rect.height() == 0) {
            return null
        }
        return rect
    }

    //==============================================================================================
    private fun onPageSelected(position: Int) {
        // Builds a two-line title: the date in the default locale's date format, then 24-hour
        // "HH:mm" time.
        var date = (findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.images?.get(position)?.date
        val dateText = java.text.DateFormat.getDateInstance().format(date)

        val timeFormat = SimpleDateFormat("HH:mm")
        val timeText = timeFormat.format(date)

        val title = dateText + "\n" + timeText
        findViewById<TextViewPlus>(R.id.previewTitleView).text = title

        // The thumbnail under the current page is hidden while the preview covers it. Both
        // neighbours are shown again, so after a swipe only the current thumbnail stays hidden.
        currentRecycleImageView()?.visibility = View.INVISIBLE

        setVisibilityRecyclerItem(findViewById<ViewPagerAnimator>(R.id.previewViewPager).currentItem - 1)
        setVisibilityRecyclerItem(findViewById<ViewPagerAnimator>(R.id.previewViewPager).currentItem + 1)

    }

    //==============================================================================================
    private fun openAnimation(imageView: ImageView?, imageData: Image?) {
        // The overlay is made visible before measuring, because getTargetRect needs a laid-out
        // page.
        visibility = View.VISIBLE
        Log.e("TAGA", "getTargetRect() = " + (getTargetRect()))
        if (imageData != null && imageView != null) {

            // Pages are tagged with their Image, so this finds the page for the image being
            // opened, if it is already created.
            val view: SubsamplingScaleImageView? = findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.findViewWithTag(imageData)

            // When the page exists, the fly target is this overlay's full size minus that page's
            // padding. Otherwise it falls back to the image's on-screen bounds, which may be null.
            findViewById<FloatingView>(R.id.floatingView)?.updateTargets(
                    imageView,
                    view?.let { Rect(it.paddingLeft, it.paddingTop, it.paddingLeft + (width - it.paddingLeft - it.paddingRight), it.paddingTop + (height - it.paddingTop - it.paddingBottom)) } ?: getTargetRect()
            )

            // Progress is reset to 0 so the floating copy starts exactly over the thumbnail on the
            // first frame.
            findViewById<FloatingView>(R.id.floatingView)?.animationProgressOpen = 0F

        }

        // The thumbnail is hidden so only the floating copy appears to move.
        imageView?.visibility = View.INVISIBLE

        // All parts run together with a light overshoot: the title drops in from one height above,
        // the bottom bar rises from one height below, the background fades in, and the floating
        // view and pager go from 0 to 1.
        val animatorSet = AnimatorSet()
        animatorSet.duration = animationDelay
        animatorSet.interpolator = OvershootInterpolator(1f)
        animatorSet.playTogether(arrayListOf<Animator?>(
                ObjectAnimator.ofFloat(findViewById<TextViewPlus>(R.id.previewTitleView), "translationY", -findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat(), 0f),
                ObjectAnimator.ofFloat(findViewById<CircularRevealLinearLayout>(R.id.previewBottomView), "translationY", findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat(), 0f),
                ObjectAnimator.ofFloat(findViewById<View>(R.id.previewBg), "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(findViewById<FloatingView>(R.id.floatingView), "animationProgressOpen", 0f, 1f),
                ObjectAnimator.ofFloat(findViewById<ViewPagerAnimator>(R.id.previewViewPager), "visibilityAnimation", 0f, 1f)
        ).filterNotNull())
        animatorSet.start()

    }

    //==============================================================================================
    fun show(images: ArrayList<Image>, position: Int, imageView: ImageView?) {
        // The adapter is filled first so openAnimation can find the page tagged with the image.
        // getOrNull gives null for an out-of-range position, which skips the fly-out setup while
        // the panels still animate in.
        setImages(images, position)
        openAnimation(imageView, images.getOrNull(position))
        isOpen = true
    }

    /**
     * Must run once after inflation and before show. Until the PreviewAdapter is installed here,
     * setImages returns without doing anything.
     */
    fun init() {


        // Each button turns the current page by a quarter turn in its direction.
        findViewById<AppCompatImageView>(R.id.rotate_to_left).setOnClickListener {
            updateOrientation(-90)
        }
        findViewById<AppCompatImageView>(R.id.rotate_to_right).setOnClickListener {
            updateOrientation(90)
        }

        // Keeps the layout's background colour (black if it is not a plain colour) and wraps it in
        // a BgDrawable. The edit transitions blend that drawable towards the edit colour through
        // colorPercent.
        val defaultColor = (findViewById<View>(R.id.previewBg).background as? ColorDrawable)?.color ?: Color.BLACK
        val selectedColor: Int = resources.getColor(com.torvirex.Camly.R.color.edit_center_background)
        findViewById<View>(R.id.previewBg).setBackgroundDrawable(BgDrawable(defaultColor, selectedColor))

        (Utils.getBaseActivity(context) as? BaseActivity)?.addOnActivityResumeListener {
            findViewById<TextViewPlus>(R.id.previewTitleView).clearAnimation()
            findViewById<TextViewPlus>(R.id.previewTitleView).translationY = 0f
            findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).clearAnimation()
            findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY = 0f
            (findViewById<View>(R.id.previewBg).background as? BgDrawable)?.colorPercent = 0f
            findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentImageView?.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE)
            findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentImageView?.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE)

        }

        // The gallery list lives in the activity's layout, not in this view.
        recyclerView = Utils.getActivity(getContext())?.findViewById(com.torvirex.Camly.R.id.imagesView_recycler)

        // The background consumes all touches
        findViewById<View>(R.id.previewBg).let { it.setOnTouchListener { v, me -> true } }

        // An 8 dp gap between pages, converted to pixels.
        findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.setPageMargin(Utils.dpToPx(8f, getContext()).toInt())
        findViewById<ViewPagerAnimator>(R.id.previewViewPager).adapter = PreviewAdapter(context)
        // On each page change the title and thumbnails are refreshed and the gallery scrolls to
        // position + 1.
        findViewById<ViewPagerAnimator>(R.id.previewViewPager).addOnPageChangeListener(object: ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                this@GalleryPreview.onPageSelected(position)
                recyclerView?.scrollToPosition(position + 1)
            }
        })
        findViewById<ImageViewSafe>(R.id.previewCancelView).setOnClickListener{ closeAnimation() }
        findViewById<ImageViewSafe>(R.id.previewEditView).let {
            it.setOnClickListener{
                // Edit continues only when the current image has a path. The pair carries the raw
                // string and its parsed Uri.
                val images = ((findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.images)
                val data = images?.let { images -> if (images.isEmpty()) null else images.get(findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentItem ?: 0) }
                val pair = if (data?.image != null) Pair(data.image!!, Uri.parse(data.image)) else null
                if (pair != null) {
                    // Before handing off, the thumbnail is shown again and saved restore data is
                    // cleared. PickerActivity gets the current page's decoded region and the image
                    // as its transition source.
                    currentRecycleImageView()?.visibility = View.VISIBLE
                    StateRestoreManager(getContext()).clearRestoreData()
                    Utils.getActivity(getContext())?.let {
                        (it as? PickerActivity)?.animationFromView = null
                        (it as? PickerActivity)?.animationFromRect = findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentView?.let { view ->
                            // the library keeps sRegion private
                            SubsamplingScaleImageView::class.java.getDeclaredField("sRegion").apply { isAccessible = true }.get(view) as? Rect
                        }
                        (it as? PickerActivity)?.animationFromData = data
                    }
                    startEditActivity(pair, data)
                }
            }
        }
        // Touches are passed to the gesture detector without being consumed, so paging and zooming
        // still work while single taps toggle the panels.
        findViewById<ViewPagerAnimator>(R.id.previewViewPager).setDispatchTouchEventListener(object: ViewPager.DispatchTouchEventListener{
            override fun dispatchTouchEvent(ev: MotionEvent) {
                panelsHideGestureDetector.onTouchEvent(ev)
                return
            }
        })

    }

    /**
     * Replaces the adapter's contents in place and optionally jumps to a page.
     */
    fun setImages(images: List<Image>, position: Int? = null) {
        val adapter: PreviewAdapter = findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter ?: return
        adapter.images.clear()
        adapter.images.addAll(images)
        adapter.notifyDataSetChanged()
        position?.let {
            // A page change fires the page listener, so the title and thumbnails are refreshed
            // here directly for the case where the page does not change.
            if (position == findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentItem) {
                onPageSelected(position)
            }
            findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.setCurrentItem(position, false)
        }
    }

    override fun closeAnimation() {
        // Does nothing while the overlay is hidden or already closing, so repeated taps start only
        // one close.
        if (visibility != View.VISIBLE) {
            return
        }
        if (isCloseAnimationRunning) {
            return
        }

        // Same empty-list and index-0 fallback as getTargetRect, used for the data passed to the
        // floating view.
        val images = ((findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.images)
        val data = images?.let { images -> if (images.isEmpty()) null else images.get(findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentItem ?: 0) }

        val imageView = currentRecycleImageView()

        // The floating copy is aimed from the image's on-screen bounds back to its gallery
        // thumbnail, starting at full progress 1.
        findViewById<FloatingView>(R.id.floatingView)?.updateTargets(imageView, getTargetRect(), data)
        findViewById<FloatingView>(R.id.floatingView)?.animationProgressOpen = 1F


            // Raised before the set starts, so calls made during the start frame are already
            // rejected.
            isCloseAnimationRunning = true

            visibility = View.VISIBLE

            // Each part runs from its current value, so a close after a partial fling continues
            // smoothly instead of jumping back.
            val animatorSet = AnimatorSet()
            animatorSet.duration = animationDelay
            animatorSet.interpolator = DecelerateInterpolator(2f)
            animatorSet.playTogether(arrayListOf<Animator?>(
                    ObjectAnimator.ofFloat(findViewById<TextViewPlus>(R.id.previewTitleView), "translationY", findViewById<TextViewPlus>(R.id.previewTitleView).translationY, -findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat()),
                    ObjectAnimator.ofFloat(findViewById<CircularRevealLinearLayout>(R.id.previewBottomView), "translationY", findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY, findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat()),
                    ObjectAnimator.ofFloat(findViewById<View>(R.id.previewBg), "alpha", findViewById<View>(R.id.previewBg).alpha, 0f),
                    ObjectAnimator.ofFloat(findViewById<FloatingView>(R.id.floatingView), "animationProgressOpen", 1f, 0f),
                    ObjectAnimator.ofFloat(findViewById<ViewPagerAnimator>(R.id.previewViewPager), "visibilityAnimation", 1f, 0f)
            ).filterNotNull())
            animatorSet.addListener(object : Animator.AnimatorListener {
                // End and cancel both hide the overlay, show the thumbnail again and clear the
                // flag. Hiding goes through setVisibility, which also clears the rotations.
                override fun onAnimationEnd(animator: Animator) {
                    visibility = View.INVISIBLE
                    imageView?.visibility = View.VISIBLE
                    isCloseAnimationRunning = false
                }

                override fun onAnimationCancel(animator: Animator) {
                    visibility = View.INVISIBLE
                    imageView?.visibility = View.VISIBLE
                    isCloseAnimationRunning = false
                }

                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                    // The thumbnail stays hidden while the copy flies back onto it.
                    imageView?.visibility = View.INVISIBLE
                    isCloseAnimationRunning = true
                }
            })
            animatorSet.start()

        // User rotations are dropped as soon as the close starts, not when it ends.
        removeRotations()
    }

    /**
     * percent 0 is the open rest state and 1 is fully dismissed. With a title height of 120 and
     * percent 0.25, the title moves to -30 and the background alpha to 0.75.
     */
    override fun flingAnimation(percent: Float) {

        currentRecycleImageView()?.visibility = View.INVISIBLE
        findViewById<TextViewPlus>(R.id.previewTitleView).translationY = range(0f..-findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat(), percent)
        findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY = range(0f..findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat(), percent)
        findViewById<View>(R.id.previewBg).alpha = range(1f..0f, percent)

        // If the panels were hidden by a tap, they stay pinned off screen whatever the drag
        // amount.
        if(!isOpen) {
            findViewById<TextViewPlus>(R.id.previewTitleView).translationY = -findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat()
            findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY = findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat()
        }

    }

    /**
     * Returns the panels to the rest positions set by isOpen and fades the background back to 1,
     * each from its current value. It uses the default interpolator and does nothing while a close
     * runs.
     */
    override fun flingResroreAnimation() {

        if (isCloseAnimationRunning) {
            return
        }

        val animatorSet = AnimatorSet()
        animatorSet.duration = animationDelay
        animatorSet.playTogether(arrayListOf<Animator?>(
                ObjectAnimator.ofFloat(findViewById<TextViewPlus>(R.id.previewTitleView), "translationY", findViewById<TextViewPlus>(R.id.previewTitleView).translationY, if (isOpen) 0f else -findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat()),
                ObjectAnimator.ofFloat(findViewById<CircularRevealLinearLayout>(R.id.previewBottomView), "translationY", findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY, if (isOpen) 0f else findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat()),
                ObjectAnimator.ofFloat(findViewById<View>(R.id.previewBg), "alpha", findViewById<View>(R.id.previewBg).alpha, 1f)
        ).filterNotNull())
        animatorSet.start()

    }

    /**
     * Linear interpolation with no clamping. range(1f..0f, 0.3f) gives 0.7, and a progress above 1
     * goes past the end.
     */
    fun range(floatRange: ClosedFloatingPointRange<Float>, progress: Float): Float {
        return floatRange.start + (floatRange.endInclusive - floatRange.start) * progress
    }

    fun showEditAnimation() {
        // Rejected when hidden, closing, or already in an edit transition.
        if (visibility != View.VISIBLE) {
            return
        }
        if (isCloseAnimationRunning) {
            return
        }
        if (isShowEditAnimationRunning) {
            return
        }

        // The flag is set before posting, so a repeat call before the posted block runs is turned
        // away.
        isShowEditAnimationRunning = true
        visibility = View.VISIBLE

        // Posted to run after pending layout. It zooms the current page so the image fits between
        // the header plus status bar and twice the edit toolbar height.
        post {
            findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentImageView?.let { imageView ->
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE)
                imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                imageView.setMinScale(0.0001f)
                val marginTop = imageView.resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.headerHeight) + Utils.getStatusBarHeight(imageView.context)
                val marginBottom = (imageView.resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.edit_toolbar_height)) * 2
                val rect = Rect(0, marginTop, imageView.width, imageView.height - marginBottom)
                // For 90 or 270 the source sides are swapped so the fit is computed on the image
                // as displayed.
                val sWidth = if (imageView.orientation == 90 || imageView.orientation == 270) imageView.sHeight else imageView.sWidth
                val sHeight = if (imageView.orientation == 90 || imageView.orientation == 270) imageView.sWidth else imageView.sHeight

                // Zero source sizes, as with no image loaded, are replaced by 1 to avoid division
                // by zero.
                val zoomToFit = if (sWidth == 0 || sHeight == 0) 1 else sWidth
                val zoomToFit2 = if (sWidth == 0 || sHeight == 0) 1 else sHeight

                // The smaller ratio fits both sides. For a 1080×1400 rect and a 4000×3000 image,
                // xScale is 0.27, yScale is 0.47, and scale is 0.27.
                val xScale = (rect.width()).toFloat() / zoomToFit
                val yScale = (rect.height()).toFloat() / zoomToFit2
                val scale = Math.min(xScale, yScale)
                // Shift the centre so the image sits between the header and the toolbars
                val targetCenter = PointF(zoomToFit.toFloat() / 2f, (zoomToFit2.toFloat() / 2f) + (marginBottom - marginTop) / scale / 2f)

                // With marginTop 200, marginBottom 300 and scale 0.25, the centre moves 200 source
                // px down, so the image's centre sits 50 screen px above the view's centre: the
                // middle of the rect. Every outcome, including interruption, posts
                // ShowEditAnimationImageEvent.
                val builder = imageView.animateScaleAndCenter(scale, targetCenter)?.withDuration(animationDelay)?.withOnAnimationEventListener(object: SubsamplingScaleImageView.OnAnimationEventListener {
                    override fun onComplete() {
                        EventBus.getDefault().post(ShowEditAnimationImageEvent())
                    }

                    override fun onInterruptedByNewAnim() {
                        EventBus.getDefault().post(ShowEditAnimationImageEvent())
                    }

                    override fun onInterruptedByUser() {
                        EventBus.getDefault().post(ShowEditAnimationImageEvent())
                    }
                })
                // The library returns no builder when the image is not ready; then no zoom runs
                // and no event is posted.
                builder?.start()
            }

            // The panels slide out while the background blends to the edit colour. This needs the
            // BgDrawable installed by init. The flag clears on end or cancel.
            val animatorSet = AnimatorSet()
            animatorSet.duration = animationDelay
            animatorSet.interpolator = DecelerateInterpolator()
            animatorSet.playTogether(arrayListOf<Animator?>(
                    ObjectAnimator.ofFloat(findViewById<TextViewPlus>(R.id.previewTitleView), "translationY", findViewById<TextViewPlus>(R.id.previewTitleView).translationY, -findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat()),
                    ObjectAnimator.ofFloat(findViewById<CircularRevealLinearLayout>(R.id.previewBottomView), "translationY", findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY, findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat()),
                    ObjectAnimator.ofFloat(findViewById<View>(R.id.previewBg).background as BgDrawable, "colorPercent", 0f, 1f)
            ).filterNotNull())
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    isShowEditAnimationRunning = false
                }

                override fun onAnimationCancel(animator: Animator) {
                    isShowEditAnimationRunning = false
                }

                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                    isShowEditAnimationRunning = true
                }
            })
            animatorSet.start()
        }


    }

    /**
     * Works like showEditAnimation but fits the image into a caller-given rect. onCompleteAction
     * is invoked from the zoom listener and again from the panel animator, so callers can receive
     * it twice.
     */
    fun showEditAnimationPickActivity(targetRect: Rect, onCompleteAction: () -> Unit, animationData: IAnimationData?) {
        if (visibility != View.VISIBLE) {
            return
        }
        if (isCloseAnimationRunning) {
            return
        }
        if (isShowEditAnimationRunning) {
            return
        }

        isShowEditAnimationRunning = true
        visibility = View.VISIBLE

        post {

            // Same setup as showEditAnimation: limits are loosened, margins measured, and source
            // sides swapped for quarter turns.
            findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.currentImageView?.let { imageView ->
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_OUTSIDE)
                imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM)
                imageView.setMinScale(0.0001f)
                val marginTop = imageView.resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.headerHeight) + Utils.getStatusBarHeight(imageView.context)
                val marginBottom = (imageView.resources.getDimensionPixelSize(com.torvirex.Camly.R.dimen.edit_toolbar_height)) * 2
                val rect = targetRect
                val sWidth = if (imageView.orientation == 90 || imageView.orientation == 270) imageView.sHeight else imageView.sWidth
                val sHeight = if (imageView.orientation == 90 || imageView.orientation == 270) imageView.sWidth else imageView.sHeight

                val zoomToFit = if (sWidth == 0 || sHeight == 0) 1 else sWidth
                val zoomToFit2 = if (sWidth == 0 || sHeight == 0) 1 else sHeight

                // Display size gives the screen centre that the target rect is measured against.
                val size = Utils.getDisplaySize(imageView.context)

                val xScale = (rect.width()).toFloat() / zoomToFit
                val yScale = (rect.height()).toFloat() / zoomToFit2
                var scale = Math.min(xScale, yScale)


                // CENTER_CROP takes the larger ratio so the image covers the rect. A 1000×1000
                // rect and a 4000×2000 image give 0.25 to fit, but 0.5 to crop.
                if ((animationData as? AnimationDataRect)?.scaleType == ScaleType.CENTER_CROP) {
                    scale = Math.max(rect.width() / zoomToFit.toFloat(), rect.height() / zoomToFit2.toFloat())
                }

                // The rect centre's offset from the screen centre, in screen px, is turned into
                // source px by dividing by scale. With a rect centre x of 700 on a 1080-wide
                // display and scale 0.5, the centre moves 320 source px left, so the image appears
                // 160 px right of centre.
                val targetCenter = PointF(zoomToFit.toFloat() / 2f - ((rect.centerX().toFloat() - size.width() / 2)) / scale,
                        zoomToFit2.toFloat() / 2f - ((rect.centerY().toFloat() - size.height() / 2)) / scale)


                // Not interruptible, so touches during the hand-off cannot stop the zoom.
                val builder = imageView.animateScaleAndCenter(scale, targetCenter)?.withDuration(animationDelay)
                        ?.withInterruptible(false)
                        ?.withOnAnimationEventListener(object: SubsamplingScaleImageView.OnAnimationEventListener {
                            override fun onComplete() {
                                onCompleteAction()
                            }

                            override fun onInterruptedByNewAnim() {
                                onCompleteAction()
                            }

                            override fun onInterruptedByUser() {
                                onCompleteAction()
                            }
                        })

                builder?.start()
            }

            // Same panel and background animation as showEditAnimation. End and cancel also call
            // onCompleteAction.
            val animatorSet = AnimatorSet()
            animatorSet.duration = animationDelay
            animatorSet.interpolator = DecelerateInterpolator()
            animatorSet.playTogether(arrayListOf<Animator?>(
                    ObjectAnimator.ofFloat(findViewById<TextViewPlus>(R.id.previewTitleView), "translationY", findViewById<TextViewPlus>(R.id.previewTitleView).translationY, -findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat()),
                    ObjectAnimator.ofFloat(findViewById<CircularRevealLinearLayout>(R.id.previewBottomView), "translationY", findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY, findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat()),
                    ObjectAnimator.ofFloat(findViewById<View>(R.id.previewBg).background as BgDrawable, "colorPercent", 0f, 1f)
            ).filterNotNull())
            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animator: Animator) {
                    isShowEditAnimationRunning = false
                    onCompleteAction()
                }

                override fun onAnimationCancel(animator: Animator) {
                    isShowEditAnimationRunning = false
                    onCompleteAction()
                }

                override fun onAnimationRepeat(animator: Animator) {

                }

                override fun onAnimationStart(animator: Animator) {
                    isShowEditAnimationRunning = true
                }
            })
            animatorSet.start()
        }



    }


    @Subscribe
    fun eventShowEditAnimation(event: ShowEditAnimationEvent) {
        // Only preview-targeted requests are handled; other ids are ignored.
        if (event.id != ShowEditAnimationEvent.ANIMATION_PREVIEW) {
            return
        }

        showEditAnimation()
    }

    @Subscribe
    fun eventOnEditScreenPause(event: EventOnEditScreenPause) {
        // Posted to the main looper because EventBus delivers on the posting thread by default.
        // Hiding also clears user rotations through setVisibility.
        Handler(Looper.getMainLooper()).post {

            visibility = View.INVISIBLE
        }
    }

    @Subscribe
    fun eventShowEditAnimationImageEnd(event: ShowEditAnimationImageEndEvent) {
        // After 200 ms on the main thread, the overlay is hidden and the adapter emptied, so the
        // pager drops its pages.
        Handler(Looper.getMainLooper()).postDelayed({

            visibility = View.INVISIBLE

            (findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.let { adapter -> adapter.images?.clear();adapter.notifyDataSetChanged() }

        }, 200)
    }

    private fun startEditActivity(pair: Pair<String, Uri>, imageData: Image? = null): Unit {
        // The Uri goes in both as data and as EXTRA_STREAM, with the open-animation flag set. The
        // extra rotation is added only when it is non-zero: a rotation of 90 adds 90, and 0 adds
        // nothing.
        val intent = Intent()
        intent.data = pair.second
        intent.putExtra("IS_OPEN_ANIMATION_NEED", true)
        intent.putExtra(Intent.EXTRA_STREAM, pair.second)
        (if (imageData?.rotation ?: 0 != 0) imageData else null)?.let { intent.putExtra("KEY_ADDITIONAL_ROTATION", it.rotation) }

        (Utils.getActivity(getContext()) as? PickerActivity)?.animationFromData = imageData
        (Utils.getActivity(getContext()) as? PickerActivityInterface)?.onUrlSelected(pair.first, intent)

    }

    override fun onAttachedToWindow() {
        // Events are received only while attached; registering and unregistering are paired with
        // attach and detach.
        EventBus.getDefault().register(this)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        EventBus.getDefault().unregister(this)
        super.onDetachedFromWindow()
    }

    /**
     * A ±90 step is added to the image's stored user rotation. The page is then shown at base
     * orientation plus that rotation.
     */
    private fun updateOrientation(rotation: Int) {

        val currentImageView = findViewById<ViewPagerAnimator>(R.id.previewViewPager).currentImageView ?: return

        // Gives up when the page is not tagged with an Image.
        val image = currentImageView.tag as? Image ?: return

        // A stored orientation of -1 counts as 0.
        val defaultOrientation = image.orientation?.let { if (it == -1L) 0L else it }

        // Normalised so repeated presses wrap. With a rotation of 270, pressing +90 gives 0.
        val newRotation = Utils.normalizeAngle(image.rotation.toDouble() + rotation).toInt()
        image.rotation = newRotation

        // With base orientation 90 and user rotation 0, the page is set to 90.
        val newOrientation = Utils.normalizeAngle((defaultOrientation!! + newRotation).toDouble()).toLong().toInt()
        currentImageView.setOrientation(newOrientation)
    }


    //==============================================================================================
    fun setVisibilityRecyclerItem(indexItem: Int) {
        // Indexes below 0 or at or past the gallery item count are ignored, such as the neighbour
        // before page 0.
        if ((recyclerView?.adapter?.itemCount ?: 0) <= indexItem || indexItem < 0) {
            return
        }
        val itemView = recyclerView?.findViewHolderForAdapterPosition(indexItem + 2)
        (itemView as? ImagesAdapter.Holder)?.imageView?.visibility = View.VISIBLE
    }

    /**
     * Every hide, from any caller, also resets user rotations, so reopening shows images
     * unrotated.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            removeRotations()
        }
    }

    /**
     * Sets the rotation of every non-null image in the adapter to 0.
     */
    private fun removeRotations() {
        (findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.images?.forEach { image -> image?.let { it.rotation = 0 } }
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Only a real change of orientation is handled; other configuration changes return here.
        if (oldOrientation == newConfig?.orientation) {
            return
        }
        // A null configuration is recorded as 0.
        oldOrientation = newConfig?.orientation ?: 0
        // Posted so the new layout is applied first. Then every page's view is set to scale 0.001
        // centred on the origin.
        Handler().post {
            (findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.adapter as? PreviewAdapter)?.images?.filterNotNull()?.forEachIndexed { index, model ->
                findViewById<ViewPagerAnimator>(R.id.previewViewPager)?.findViewByPosition(index)?.setScaleAndCenter(0.001f, PointF(0f, 0f))
            }
        }
    }
    
}
