/*
 * Hosts a slide-in panel that shows studio items in a grid and opens the edit screen for a chosen
 * item, then animates the edited image back into its grid cell when that screen closes. init()
 * must run first: it inflates the layout into this view, sets up the grid's GridLayoutManager,
 * adapter and spacing, hooks the preview's selection callback and registers a back-press handler.
 * While attached, the panel is registered on the default EventBus, so EventOnEditScreenClose
 * reaches comeFromEditActivity. showAnimated and hideAnimated slide the panel sideways while
 * scaling and fading the gallery view beneath it.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Handler
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.home.view.gallery.SpacesItemDecoration
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenClose
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenCloseResponse
import com.torvirex.Camly.utils.Utils

import kotlin.math.max

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class StudioActivity : FrameLayout {

    /**
     * Non-null only while the matching slide runs; each animator clears its own field at its end
     * value, and both hideAnimated and showAnimated return early if either is set, so the two
     * slides never overlap.
     */
    var hideAnimator: ValueAnimator? = null
    var showAnimator: ValueAnimator? = null

    /**
     * Looked up on first access and then cached by lazy, so these views must not be read before
     * init() inflates the layout, or a null result stays cached for good.
     */
    val imagesView_recycler: RecyclerView? by lazy {
        findViewById<RecyclerView>(R.id.imagesView_recycler)
    }

    val previewView: StudioPreview? by lazy {
        findViewById<StudioPreview>(R.id.previewView)
    }

    val floatingViewFast: FloatingViewFast? by lazy {
        findViewById<FloatingViewFast>(R.id.floatingViewFast)
    }

    val adapter: StudioAdapter by lazy {
        StudioAdapter(context)
    }

    /**
     * Found in the parent rather than in this view's own layout, so it is null if the panel has no
     * ViewGroup parent when it is first read.
     */
    val imagesGalleryView: View? by lazy {
        (parent as? ViewGroup)?.findViewById<View>(R.id.galleryView)
    }

    constructor(context: Context) : super(context)

    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    @SuppressLint("NewApi")
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes)


    /**
     * Builds the edit-screen intent for an item picked in the preview: the data and EXTRA_STREAM
     * both carry the history's initial URL, and a non-zero rotation is added as an extra. A null
     * item opens nothing and returns null.
     */
    private fun onStudioItemSelected(imageData: StudioItem?): Unit? {

        return imageData?.let {
            val intent = Intent()
            intent.setData(Uri.parse(it.history?.innerGetInitUrl()))
            intent.putExtra("IS_OPEN_ANIMATION_NEED", true)
            intent.putExtra(Intent.EXTRA_STREAM, intent.data)
            if (imageData.rotation != 0) {
                intent.putExtra("KEY_ADDITIONAL_ROTATION", imageData.rotation)
            }
            EditActivity.show(
                it.history?.innerGetInitUrl(), context, intent,
                imageData.history
            )
        }
    }

    /**
     * Runs when the edit screen closes. It reloads the adapter, finds the grid position whose item
     * id matches the closed history, posts a response event and shows the panel; if no item
     * matches, nothing else happens.
     */
    @Subscribe
    fun comeFromEditActivity(event: EventOnEditScreenClose) {

        event.history?.let { history ->
            adapter.updateItems(context)

            val items = adapter.items

            // Pairs each item with its index so the match keeps its adapter position; only the
            // first item with that id is used.
            items.mapIndexed { i, item ->
                i to item
            }.firstOrNull { (order, item) ->
                item?.id == history.id
            }?.let {
                EventBus.getDefault().post(EventOnEditScreenCloseResponse())

                visibility = View.VISIBLE

                // Animates the edited image back into its cell of the grid
                Handler().postDelayed({

                    val order = it.first
                    val imagesItem = it.second

                    // The holder is null when that position is not laid out, and then imageView is
                    // null too, so no cell image is updated or hidden.
                    val holder = imagesView_recycler!!.findViewHolderForAdapterPosition(order)

                    val imageView = holder?.itemView?.findViewById<ImageView>(R.id.imageView)

                    // The edited bitmap replaces the cell's image only when both last preview URLs
                    // are equal and the bitmap has not been recycled.
                    if (event.history?.lastPreviewUrl == imagesItem?.history?.lastPreviewUrl) {
                        val bitmapEdited =
                            event.bitmapEdited?.takeIf { it.isRecycled.not() }

                        if (bitmapEdited != null) {
                            // Fits the bitmap inside a square one grid column wide. Example:
                            // display width 1080 with 3 columns gives 360; a 1440x1080 bitmap
                            // gives max(4, 3) = 4, so the scale is 0.25 and the copy is 360x270.
                            val dstWidth = Utils.getDisplaySize(context).width() / getGridSpanCount()
                            val scale = 1f / max(
                                bitmapEdited.width.toFloat() / dstWidth,
                                bitmapEdited.height.toFloat() / dstWidth
                            )

                            val matrix = Matrix()
                            matrix.postScale(scale, scale)

                            val scaledBitmap = Bitmap.createBitmap(
                                (bitmapEdited.width * scale).toInt(),
                                (bitmapEdited.height * scale).toInt(),
                                Bitmap.Config.ARGB_8888
                            )
                            val canvas = Canvas(scaledBitmap)
                            canvas.drawBitmap(bitmapEdited, matrix, null)

                            imageView?.setImageBitmap(scaledBitmap)
                        }
                    }

                    // The grid and floating view are shown and the preview hidden before the
                    // floating view is pointed at the cell's ImageView and the editor's image
                    // rect.
                    imagesView_recycler?.visibility = View.VISIBLE
                    previewView?.visibility = View.GONE
                    floatingViewFast?.visibility = View.VISIBLE

                    floatingViewFast?.updateTargets(
                        fromImage = imageView,
                        targetViewPort = event.imageViewRect
                    )
                    event.bitmapEdited?.let { bitmapEdited ->
                        floatingViewFast?.bitmap = bitmapEdited
                        floatingViewFast?.updateTargets(
                            imageAspect = bitmapEdited.width.toFloat() / bitmapEdited.height
                        )

                    }
                    // Starts fully open; the AnimatorSet below drives animationProgressOpen from 1
                    // to 0 by property name, so ObjectAnimator calls FloatingViewFast's setter of
                    // that name on each frame.
                    floatingViewFast?.animationProgressOpen = 1f

                    floatingViewFast?.alphaBitmap = (imageView?.drawable as? BitmapDrawable)?.bitmap

                    // Shows the cell's own image once progress falls to 0.01 or below, just before
                    // the animation ends.
                    floatingViewFast?.updateAnimationListener = {
                        if ((floatingViewFast?.animationProgressOpen ?: 1f) <= 0.01f) {
                            imageView?.visibility = View.VISIBLE
                        }
                    }

                    AnimatorSet().apply {
                        startDelay = 0L
                        duration = EventOnEditScreenClose.ANIMATION_DELAY
                        interpolator = DecelerateInterpolator(2f)

                        playTogether(
                            ObjectAnimator.ofFloat(
                                floatingViewFast,
                                "animationProgressOpen",
                                1f,
                                0f
                            )
                        )

                        addListener(object : Animator.AnimatorListener {
                            override fun onAnimationRepeat(animation: Animator?) {

                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                imageView?.visibility = View.VISIBLE

                                floatingViewFast?.updateAnimationListener = null
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                                imageView?.visibility = View.VISIBLE
                                floatingViewFast?.updateAnimationListener = null
                            }

                            // The cell stays hidden while the floating copy moves, so the image is
                            // not drawn twice; end and cancel both restore it and drop the update
                            // listener.
                            override fun onAnimationStart(animation: Animator?) {
                                imageView?.visibility = View.INVISIBLE
                            }

                        })
                    }.start()
                }, 1)
            }
        }

    }

    /**
     * The column count is read from resources by orientation; any orientation other than
     * landscape, including a null configuration, uses the portrait value.
     */
    fun getGridSpanCount() = when (resources?.configuration?.orientation){
        Configuration.ORIENTATION_LANDSCAPE -> {
            resources.getInteger(R.integer.home_gallery_columns_landscape)
        }
        else -> {
            resources.getInteger(R.integer.home_gallery_columns_portrait)
        }
    }

    fun hide() {
        visibility = View.INVISIBLE
    }

    /**
     * Slides the panel right by its full width over 250 ms, then makes it invisible and resets
     * translationX to 0.
     */
    fun hideAnimated() {
        if (hideAnimator != null) return
        if (showAnimator != null) return
        visibility = View.VISIBLE

        hideAnimator?.cancel()
        hideAnimator = ValueAnimator.ofFloat(
            0f, 1f
        ).apply {

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val progress = valueAnimator.animatedValue as Float
                    val left = this@StudioActivity.width * progress
                    translationX = left

                    if (progress == 0f)
                        visibility = View.VISIBLE
                    // Reaching 1 clears hideAnimator, which lets the next show or hide start.
                    if (progress == 1f) {
                        visibility = View.INVISIBLE
                        translationX = 0f
                        hideAnimator = null
                    }

                    // The gallery view's scale and alpha follow progress through Utils.range with
                    // the bounds 0.75 to 1 and 0.25 to 1; any exception is printed and skipped so
                    // the slide goes on.
                    val animSegment = (progress.toDouble())
                    try {
                        val scale = Utils.range(animSegment, 0.75, 1.0)
                        imagesGalleryView?.scaleX = scale
                        imagesGalleryView?.scaleY = scale
                        imagesGalleryView?.alpha = Utils.range(animSegment, 0.25, 1.0)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            })

            duration = 250
            interpolator = DecelerateInterpolator()

            start()
        }
    }

    /**
     * Must run before any lazy view property is read, since it inflates the views those properties
     * look up.
     */
    fun init() {
        LayoutInflater.from(context).inflate(R.layout.studio_activity, this)
        imagesView_recycler?.layoutManager =
            GridLayoutManager(context, getGridSpanCount(), GridLayoutManager.VERTICAL, false)
        imagesView_recycler?.adapter = adapter

        val spacing = resources.getDimensionPixelSize(R.dimen.home_gallery_spaces)
        // Half the spacing dimension, but at least one pixel: 5 gives 2, and 1 gives max(0, 1) =
        // 1.
        imagesView_recycler?.addItemDecoration(SpacesItemDecoration(max(spacing / 2, 1)))

        previewView?.onUrlSelected = { onStudioItemSelected(it) }

        previewView?.init()

        // Hooks onBackPressed into the hosting base activity when the context resolves to one.
        Utils.getBaseActivity(context)
            ?.addOnBackPressedListeners { onBackPressed() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    /**
     * Returns true when it handled the press: a visible preview is closed first, otherwise a
     * visible panel slides away; false leaves the press to other handlers.
     */
    fun onBackPressed(): Boolean {
        when {
            previewView != null && previewView!!.visibility == View.VISIBLE -> {
                previewView?.closeAnimation()
                return true
            }
            else -> {
                if (visibility == View.VISIBLE) {
                    hideAnimated()
                    return true
                }
            }
        }
        return false
    }

    /**
     * The span count is set for the new orientation and the decorations are invalidated so spacing
     * is measured again for the new columns.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        (imagesView_recycler?.layoutManager as? GridLayoutManager)?.spanCount = getGridSpanCount()
        super.onConfigurationChanged(newConfig)
        imagesView_recycler?.invalidateItemDecorations()
    }

    /**
     * Unregisters from EventBus so a detached panel gets no close events; onAttachedToWindow
     * registers it again on the next attach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Same as onStudioItemSelected, but it also passes ANIMATION_ID 1 and can be called from
     * outside this view.
     */
    fun onStudioItemFastSelected(imageData: StudioItem?): Unit? {

        return imageData?.let {
            val intent = Intent()
            intent.setData(Uri.parse(it.history?.innerGetInitUrl()))
            intent.putExtra("IS_OPEN_ANIMATION_NEED", true)
            intent.putExtra("ANIMATION_ID", 1)
            intent.putExtra(Intent.EXTRA_STREAM, intent.data)
            if (imageData.rotation != 0) {
                intent.putExtra("KEY_ADDITIONAL_ROTATION", imageData.rotation)
            }
            EditActivity.show(
                it.history?.innerGetInitUrl(), context, intent,
                imageData.history
            )
        }
    }

    fun show() {
        visibility = View.VISIBLE
    }

    /**
     * Mirror of hideAnimated: progress runs from 1 to 0, so the panel slides in from one full
     * width to the right, and showAnimator is cleared at 0 with the panel left visible.
     */
    fun showAnimated() {
        if (showAnimator != null) return
        if (hideAnimator != null) return
        visibility = View.VISIBLE

        showAnimator?.cancel()
        showAnimator = ValueAnimator.ofFloat(
            1f, 0f
        ).apply {

            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
                    val progress = valueAnimator.animatedValue as Float
                    val left = this@StudioActivity.width * progress
                    translationX = left

                    if (progress == 0f){
                        visibility = View.VISIBLE
                        showAnimator = null
                    }
                    if (progress == 1f)
                        visibility = View.VISIBLE

                    val animSegment = (progress.toDouble())
                    try {
                        val scale = Utils.range(animSegment, 0.75, 1.0)
                        imagesGalleryView?.scaleX = scale
                        imagesGalleryView?.scaleY = scale
                        imagesGalleryView?.alpha = Utils.range(animSegment, 0.25, 1.0)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            })

            duration = 250
            interpolator = DecelerateInterpolator()

            start()
        }
    }

}
