/*
 * Shows an album's images in a grid RecyclerView and switches between a permission prompt, a
 * loading spinner, an empty message and the grid; each state method first hides all four through
 * goneAllViews and then shows one. init must run after the layout is inflated to wire up the
 * layout manager, spacing, scroll listener and adapter; after that, onAlbumsLoadingStart and
 * onAlbumLoaded drive the states. Scrolling, layout and configuration changes recompute the
 * toolbar's top margin so it slides up with the header. While attached to a window the view is
 * registered on EventBus, and an EventOnEditScreenClose event animates a floating view back onto
 * the matching grid cell.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.support.v7.widget.RecycleView_DecelerateScroll
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.home.view.PickerActivityInterface
import com.torvirex.Camly.ui.home.view.gallery.model.Album
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenClose
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenCloseResponse
import com.torvirex.Camly.ui.home.view.gallery.preview.FloatingViewFast
import com.torvirex.Camly.ui.home.view.gallery.preview.GalleryPreview
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_activity
import com.google.android.material.circularreveal.CircularRevealLinearLayout
import com.nostra13.universalimageloader.core.ImageLoader

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import kotlin.math.abs

class ImagesView : FrameLayout {

    /**
     * Looked up lazily in the hosting activity; it stays null if there is no activity or no view
     * with that id.
     */
    val floatingViewFast: FloatingViewFast? by lazy { context.get_activity()?.findViewById<FloatingViewFast>(R.id.floatingViewFast) }
    private val previewView: GalleryPreview? by lazy { context.get_activity()?.findViewById<GalleryPreview>(R.id.previewView) }
    private val galleryView: GalleryView? by lazy { context.get_activity()?.findViewById<GalleryView>(R.id.galleryView) }


    /**
     * Recomputes the toolbar offset on every scroll step, so the toolbar follows the header frame
     * by frame.
     */
    val toolBarScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            updateInfoButtonOffset()
        }
    }

    /**
     * The value computed in onLayout the last time the footer was rebound; it stays null until the
     * first layout, so that first pass always rebinds.
     */
    private var oldHeight: Int? = null

    /**
     * Created in every constructor, so it is never null; this class clears and refills its images
     * list directly.
     */
    val adapter: ImagesAdapter

    // Views of the inflated layout
    private val imagesView_permissions_layout get() = findViewById<ScrollView>(com.torvirex.camlycore.R.id.imagesView_permissions_layout)
    private val imagesView_permissions_button get() = findViewById<TextView>(com.torvirex.camlycore.R.id.imagesView_permissions_button)
    private val imagesView_recycler get() = findViewById<RecycleView_DecelerateScroll>(com.torvirex.camlycore.R.id.imagesView_recycler)
    private val imagesView_waiter get() = findViewById<ProgressBarVisibilityDelay>(com.torvirex.camlycore.R.id.imagesView_waiter)
    private val imagesView_empty get() = findViewById<TextView>(com.torvirex.camlycore.R.id.imagesView_empty)
    private val toolbar get() = findViewById<CircularRevealLinearLayout>(com.torvirex.camlycore.R.id.toolbar)

    constructor(context: Context) : super(context) {
        adapter = ImagesAdapter(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        adapter = ImagesAdapter(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        adapter = ImagesAdapter(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        adapter = ImagesAdapter(context)
    }


    private fun goneAllViews() {
        imagesView_permissions_layout.visibility = View.GONE
        imagesView_recycler.visibility = View.GONE
        imagesView_waiter.visibility = View.GONE
        imagesView_empty.visibility = View.GONE
    }

    /**
     * Binds the footer now and again on a later main-thread message, after the current layout work
     * has run; Handler() uses the calling thread's looper.
     */
    private fun updateFooter() {
        val bindFooter = {
            adapter.footer?.bind()
        }
        bindFooter()
        Handler().postDelayed({ bindFooter() }, 1)
    }

    private fun updateHeader() {
        adapter.header?.bind()
    }

    // Shifts the toolbar up as the header scrolls out of view
    internal fun updateInfoButtonOffset() {

        // The full distance the toolbar can move up: status bar height plus header height, for
        // example 24 + 200 = 224 px.
        val result = Utils.getStatusBarHeight(context) + (imagesView_recycler?.resources?.getDimensionPixelOffset(R.dimen.headerHeight) ?: 0)

        // Returns NO_POSITION (-1) when the layout manager is not linear; then neither branch
        // below applies and top stays 0.
        fun findFirstVisibleItemPosition(recyclerView: RecyclerView?) : Int {
            var manager = (recyclerView?.layoutManager as? LinearLayoutManager)
            return manager?.findFirstVisibleItemPosition() ?: RecyclerView.NO_POSITION
        }

        var top = 0
        val firstPosition = findFirstVisibleItemPosition(imagesView_recycler)

        // Here the header row is partly visible. With result 224, a child 300 px tall and top
        // -150, visible is 150, hidden is 74 and top becomes -74; once visible reaches 224, the
        // toolbar stays at 0.
        if (firstPosition == 1) {
            val v = imagesView_recycler?.getChildAt(0)
            val heightVisible = if (v != null) { v.height - abs(v.top) } else 0
            val heightHidden = result - abs(heightVisible)
            if (heightHidden > 0) {
                top = -heightHidden
            }
        }
        // Past the header the toolbar is pushed fully off-screen.
        if (firstPosition > 1) {
            top = -result
        }

        val activity = imagesView_recycler?.context?.get_activity()
        val pai = activity as? PickerActivityInterface
        // Elvis binds tighter than ==, so an activity that is not a PickerActivityInterface counts
        // as showing the header and leaves top unchanged.
        if (pai?.isHeaderShow() ?: true == false) {
            top = -result
        }



        val orientation = imagesView_recycler?.context?.resources?.configuration?.orientation
        // In landscape the toolbar is always fully hidden, overriding the scroll-based value.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            top = -result
        }


        // Layout is requested only when the margin actually changes, so most scroll frames cost
        // nothing; if the params are not FrameLayout params, the cast assignment is skipped but
        // layout is still requested.
        if (toolbar.layoutParams !is FrameLayout.LayoutParams ||
                (toolbar.layoutParams as FrameLayout.LayoutParams).topMargin != top) {
                    (toolbar.layoutParams as? FrameLayout.LayoutParams)?.topMargin = top

                    toolbar.requestLayout()
                    (toolbar?.parent as? View)?.requestLayout()

        }


    }

    /**
     * Shows only the spinner; the adapter's images are left as they are.
     */
    fun clearImages() {
        goneAllViews()
        imagesView_waiter.visibility = View.VISIBLE
    }

    /**
     * Runs only while attached. It finds the first adapter image whose image equals initUrl and
     * returns without posting a response when there is no history or no match.
     */
    @Subscribe
    fun comeFromEditActivity(event: EventOnEditScreenClose) {
        if (event.history == null) {
            return
        }
        var result = adapter.images
                .mapIndexed { position, item -> Pair(position, item) }
                .filter { it.second.image == event.initUrl }.firstOrNull()

        if (result == null) {
            return
        }
        EventBus.getDefault().post(EventOnEditScreenCloseResponse())

        val index = result.first
        val image = result.second


        // Adapter positions 0 and 1 are taken by the header rows
        val uiIndex = index + 2

        // Returns null when the cell is off-screen or not laid out, so imageView, and the target
        // passed to updateTargets, can be null.
        val itemView = imagesView_recycler
                .findViewHolderForAdapterPosition(uiIndex)?.itemView
        val imageView = itemView?.findViewById<ImageView>(R.id.imageView)

        galleryView?.visibility = View.VISIBLE
        previewView?.visibility = View.GONE
        floatingViewFast?.visibility = View.VISIBLE
        floatingViewFast?.updateTargets(imageView, event.imageViewRect)
        event.bitmapEdited?.let {
            floatingViewFast?.bitmap = it
            // Uses the edited bitmap's aspect ratio, for example 1920×1080 gives about 1.78.
            floatingViewFast?.updateTargets(imageAspect = (it.width * 1f) / it.height)
        }
        // Progress starts fully open and animates down to 0; ObjectAnimator reaches the property
        // by its name, through the setter for animationProgressOpen.
        floatingViewFast?.animationProgressOpen = 1f
        floatingViewFast?.alphaBitmap = (imageView?.drawable as? BitmapDrawable)?.bitmap


        // Keeps the floating view aimed at the grid cell while it animates
        floatingViewFast?.updateAnimationListener = {
            floatingViewFast?.updateTargets(imageView, event.imageViewRect)
        }


        val set = AnimatorSet()
        set.startDelay = 0
        set.duration = EventOnEditScreenClose.ANIMATION_DELAY
        set.interpolator = DecelerateInterpolator(2f)
        set.playTogether(
                ObjectAnimator.ofFloat(floatingViewFast, "animationProgressOpen", 1f, 0f))
        set.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // onAnimationEnd also fires after a cancel, so the floating view is hidden in both
                // cases.
                floatingViewFast?.visibility = View.GONE
            }
        })

        set.start()
    }


    /**
     * A null configuration counts as portrait.
     */
    fun getGridSpanCountTarget(config: Configuration?): Int {
        val resources = resources
        return if (config?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            resources.getInteger(R.integer.home_gallery_columns_landscape)
        } else {
            resources.getInteger(R.integer.home_gallery_columns_portrait)
        }
    }


    fun init() {

        // Meant to run once: each call adds another item decoration and another scroll listener.
        val gridLayoutManager = GridLayoutManager(context, getGridSpanCountTarget(resources.configuration))

        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With 3 columns and itemCount 10, positions 0, 1 and 9 get span 3, and positions 2 to
            // 8 get span 1.
            override fun getSpanSize(position: Int): Int {

                // Positions 0 and 1, and the footer at itemCount - 1, span the whole row; every
                // other cell takes one column.
                return if (position > 1 && position != adapter.itemCount - 1) 1 else gridLayoutManager.spanCount
            }
        }

        imagesView_recycler.layoutManager = gridLayoutManager

        val padding = resources.getDimensionPixelSize(R.dimen.home_gallery_spaces)
        // Passes half the configured spacing, rounded down and never below 1 px; for example, 7
        // gives 3.
        imagesView_recycler.addItemDecoration(SpacesItemDecoration(Math.max(padding / 2, 1)))

        imagesView_recycler.addOnScrollListener(toolBarScrollListener)

        imagesView_recycler.adapter = adapter

        imagesView_recycler.overScrollMode = View.OVER_SCROLL_NEVER

        // Opens the app's permission settings through the base activity's permission checker, if
        // there is one.
        imagesView_permissions_button.setOnClickListener {
            val ba = Utils.getBaseActivity(context) as? BaseActivity
            ba?.permissionsChecker?.showAppPermissionSettings()
        }
        updateInfoButtonOffset()
    }

    /**
     * Compares element by element, in order, with ==, and only passes when both collections have
     * the same length, so [a, b] against [a] is false. It works across collection types, which
     * List.equals does not.
     */
    fun Collection<*>.listEquals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Collection<*>) return false
        val it1 = this.iterator()
        val it2 = other.iterator()
        while (it1.hasNext() && it2.hasNext()) {
            val o1 = it1.next()
            val o2 = it2.next()
            if (if (o1 == null) o2 != null else o1 != o2) return false
        }
        return !(it1.hasNext() || it2.hasNext())
    }


    /**
     * The storage permission is checked first; without it the permission layout is shown and the
     * album is ignored.
     */
    fun onAlbumLoaded(album: Album?) {

        goneAllViews()

        val ba = Utils.getBaseActivity(context) as? BaseActivity
        if (ba?.permissionsChecker?.checkPermissionStorage() != true) {
            onPermissionNeeded()
            return
        }

        // A null or empty album shows the empty message and clears the grid.
        if ((album?.images?.size ?: 0) <= 0) {
            imagesView_empty.visibility = View.VISIBLE
            adapter.images.clear()
            adapter.notifyDataSetChanged()
            return
        }

        imagesView_recycler.visibility = View.VISIBLE

        // Sorted by image and then reversed, giving descending order; data stays empty only when
        // the album is null.
        val data = album?.images?.sortedBy { it.image }?.reversed() ?: ArrayList()
        // Identical content skips the reload, keeping the scroll position and loaded thumbnails.
        if (adapter.images.listEquals(data)) {
            return
        }

        val imageLoader = ImageLoader.getInstance()
        // The image loader's memory cache is cleared before the data is swapped.
        imageLoader?.memoryCache?.clear()
        adapter.images.size
        if (adapter.images.size > 0)
            adapter.images.clear()
        adapter.images.addAll(data)
        if (adapter.images.size > 0) {
            updateFooter()
            adapter.notifyDataSetChanged()
        }
        updateFooter()
    }

    /**
     * If the grid already has items and the permission prompt is not showing, the current content
     * stays visible during reload instead of the spinner.
     */
    fun onAlbumsLoadingStart() {
        if (imagesView_permissions_layout.visibility != View.VISIBLE &&
                (imagesView_recycler?.adapter?.itemCount ?: 0) != 0) {
                    return
                }
        goneAllViews()
        imagesView_waiter.visibility = View.VISIBLE
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration is paired with unregistering in onDetachedFromWindow, so events are
        // received only while the view is attached.
        EventBus.getDefault().register(this)
    }

    /**
     * The span count is updated before the header and footer are rebound, and item decorations are
     * invalidated afterwards so that spacing is recomputed for the new column count.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        (imagesView_recycler?.layoutManager as? GridLayoutManager)?.spanCount = getGridSpanCountTarget(newConfig)

        super.onConfigurationChanged(newConfig)
        updateHeader()
        updateFooter()
        updateInfoButtonOffset()

        imagesView_recycler?.invalidateItemDecorations()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val h = top  - bottom
        // The footer is rebound only on a changed layout, the first layout, or a new computed
        // value.
        if (changed || oldHeight == null || h != oldHeight) {
            oldHeight = h
            updateFooter()
        }
    }


    /**
     * Hides the grid, spinner and empty message and shows only the permission prompt.
     */
    fun onPermissionNeeded() {
        goneAllViews()
        imagesView_permissions_layout.visibility = View.VISIBLE
    }





}
