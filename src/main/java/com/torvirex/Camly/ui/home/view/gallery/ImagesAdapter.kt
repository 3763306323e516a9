/*
 * Supplies a RecyclerView grid of gallery images framed by a single header row at position 0 and a
 * single footer row at the last position, so image i sits at adapter position i + 1. Photo holders
 * load thumbnails through Universal Image Loader; a tap opens the activity's GalleryPreview, and a
 * long press registers one-shot EventBus subscribers that drive the fast edit-open animation on
 * the FloatingView, then hands the image URI to the hosting picker activity. The footer resizes
 * itself to fill whatever recycler height is left below the image rows. Header and footer holders
 * are stored in fields each time they are created or bound, so other code can reach the current
 * instances.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.StateRestoreManager
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.home.view.PickerActivityInterface
import com.torvirex.Camly.ui.home.view.gallery.model.Image
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEndEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEvent
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenClose
import com.torvirex.Camly.ui.home.view.gallery.preview.FloatingView
import com.torvirex.Camly.ui.home.view.gallery.preview.GalleryPreview
import com.torvirex.Camly.ui.picker.PickerActivity
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_activity
import com.torvirex.Camly.utils.view.ImageViewAwareCenter
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import kotlin.math.ceil

class ImagesAdapter(
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list read directly by position; adapter position p shows images[p - 1], and the
     * adapter sends no change notifications of its own when this list is mutated.
     */
    val images: ArrayList<Image> = ArrayList()

    /**
     * Latest header holder created or bound; null until the first header view is created.
     */
    var header: Header? = null
    var footer: Footer? = null

    /**
     * Memory-only caching, with the view reset before each load so a recycled cell never shows its
     * previous bitmap; a solid color stands in while loading, then a 250 ms fade-in runs for
     * network and disk loads but not for memory-cache hits.
     */
    private val options: DisplayImageOptions =
        DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .resetViewBeforeLoading(true)
            .showImageOnLoading(ColorDrawable(Color.parseColor("#3D3D3D")))
            .displayer(FadeInBitmapDisplayer(250, true, true, false))
            .build()

    /**
     * Never below 2, even with no images: 10 images give 12 items, an empty list gives 2 (header
     * at 0, footer at 1).
     */
    override fun getItemCount(): Int = images.size + 1 /* Header */ + 1 /* Footer */

    /**
     * With 10 images itemCount is 12, so 0 is the header, 11 the footer and 1 through 10 are
     * photos.
     */
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> TYPE_HEADER
        itemCount - 1 -> TYPE_FOOTER
        else -> TYPE_PHOTO
    }

    /**
     * Only photo holders index into images, so the header and footer never cause an out-of-range
     * read; header and footer are re-stored and re-bound on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? Holder)?.bind(images[position - 1] /* Decrement position because of added Header */, position)
        (holder as? Footer)?.also { footer = it }?.let { it.bind() }
        (holder as? Header)?.also { header = it }?.let { it.bind() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.home_gallery_parallax, parent, false)
                Header(view).apply {
                    // The header needs the hosting RecyclerView, taken from the parent when it is
                    // one, and is bound right away.
                    recyclerView = parent as? RecyclerView
                    this@ImagesAdapter.header = this
                    bind()
                }
            }
            TYPE_FOOTER -> {
                val view = LayoutInflater.from(context).inflate(R.layout.home_gallery_parallax_foolter, parent, false)
                // Footer's init already calls bind(), so it is sized against the recycler's
                // dimensions at creation time and sized again on each later bind.
                Footer(view, parent as? RecyclerView).apply {
                    footer = this
                }
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.view_home_image_view, parent, false)
                Holder(view)
            }
        }
    }

    inner class Holder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Nullable because the lookup may find nothing, which is why every use goes through safe
         * calls.
         */
        var imageView: ImageView? = itemView.findViewById(R.id.imageView)


        /**
         * Requested decode size is a quarter of the display width on both sides, e.g. a 1080 px
         * wide display asks for 270 x 270.
         */
        private fun defaultImageSize(): Int {
            val displaySize = Utils.getDisplaySize(itemView.context)
            return displaySize.width() / 4
        }

        fun bind(image: Image, position: Int) {

            ImageLoader.getInstance()
                .displayImage(image.image?.let { if (it.startsWith("/")) "file://$it" else it },
                    ImageViewAwareCenter(imageView, defaultImageSize(), defaultImageSize()),
                    options)

            imageView?.setOnClickListener {
                val activity = Utils.getActivity(context)
                val previewView = activity?.findViewById<GalleryPreview>(R.id.previewView)
                // Opens the preview at the first index equal to this image, so with duplicate
                // equal entries the first one is shown.
                previewView?.show(images, images.indexOf(image), imageView)
            }
            // Made visible on every bind, whatever state the recycled view was left in.
            imageView?.visibility = View.VISIBLE
            // Returns true, so the long press is consumed and no click follows; the subscribers
            // are registered before the picker is told, so they are in place before any animation
            // event can be posted.
            imageView?.setOnLongClickListener {
                // Does nothing but remove itself on the first end event.
                EventBus.getDefault().register(object {
                    @Subscribe
                    fun eventShowEditAnimation(event: ShowEditAnimationImageEndEvent) {
                        EventBus.getDefault().unregister(this)
                    }
                })
                EventBus.getDefault().register(object {
                    @Subscribe
                    fun eventShowEditAnimation(event: ShowEditAnimationEvent) {
                        // Unregisters on the first event of any id; only ANIMATION_FAST runs the
                        // animation below.
                        EventBus.getDefault().unregister(this)

                        if (event.id == ShowEditAnimationEvent.ANIMATION_FAST) {
                            // Target rect spans from below the header and status bar to two
                            // toolbar heights above the bottom, e.g. header 56 + status bar 24
                            // gives top 80, and a 1920 px high view with 112 px toolbars gives
                            // bottom 1920 - 224 = 1696.
                            val topShift =
                                context.resources.getDimensionPixelSize(R.dimen.headerHeight) +
                                        Utils.getStatusBarHeight(context)
                            val bottomShift =
                                context.resources.getDimensionPixelSize(R.dimen.edit_toolbar_height)
                            val bottomShift2 =
                                context.resources.getDimensionPixelSize(R.dimen.edit_toolbar_height)
                            floatingViewFast?.updateTargets(
                                imageView,
                                Rect(
                                    0,
                                    topShift,
                                    floatingViewFast?.width ?: 0,
                                    (floatingViewFast?.height ?: throw NullPointerException()) - bottomShift2 - bottomShift
                                ),
                                image
                            )
                            // Reset to 0 first, so the animation always starts from the closed
                            // state.
                            floatingViewFast?.animationProgressOpen = 0f
                            // ObjectAnimator drives the property through its setter by name, from
                            // 0 to 1 over ANIMATION_DELAY.
                            val animationUp =
                                ObjectAnimator.ofFloat(floatingViewFast, "animationProgressOpen", 0f, 1f)
                                    .apply {
                                        duration = EventOnEditScreenClose.ANIMATION_DELAY
                                        interpolator = AccelerateDecelerateInterpolator()
                                        addListener(object : Animator.AnimatorListener {
                                            // Android calls onAnimationEnd after onAnimationCancel
                                            // too, so this flag makes a cancelled run post
                                            // ShowEditAnimationImageEvent once (from cancel)
                                            // rather than twice.
                                            private var cancelled = false
                                            override fun onAnimationRepeat(animation: Animator?) {}
                                            override fun onAnimationEnd(animation: Animator?) {
                                                if (!cancelled) {
                                                    EventBus.getDefault().post(ShowEditAnimationImageEvent())
                                                }
                                            }

                                            override fun onAnimationCancel(animation: Animator?) {
                                                cancelled = true
                                                EventBus.getDefault().post(ShowEditAnimationImageEvent())
                                            }

                                            override fun onAnimationStart(animation: Animator?) {
                                            }
                                        })
                                        start()
                                    }
                            // On the next resume of the base activity the open animation is
                            // cancelled, progress reset to 0, and the listener removes itself so
                            // it runs only once.
                            val baseActivity = Utils.getBaseActivity(context) as? BaseActivity
                            baseActivity?.addOnActivityResumeListener(object :
                                EditActivity.OnActivityResumeListener {
                                override fun onResume() {
                                    animationUp.cancel()
                                    floatingViewFast?.animationProgressOpen = 0f
                                    baseActivity.removeOnActivityRssumeListener(this)
                                }
                            })
                        }
                    }
                })

                // Holds the raw string for onUrlSelected and the parsed Uri for the intent; a null
                // image skips the hand-off entirely.
                var imagesX3: Pair<String, Uri>? =
                    image.image?.let { Pair(it, Uri.parse(it)) }
                imagesX3?.let { x ->
                    StateRestoreManager(context).clearRestoreData()
                    val intent = Intent()
                    intent.data = x.second
                    // The Uri goes in both as data and as EXTRA_STREAM, along with the flags
                    // asking for the open animation.
                    intent.putExtra("IS_OPEN_ANIMATION_NEED", true)
                    intent.putExtra("ANIMATION_ID", 1)
                    intent.putExtra(Intent.EXTRA_STREAM, x.second)
                    (Utils.getActivity(context) as? PickerActivity)?.apply {
                        animationFromView = imageView
                    }
                    (Utils.getActivity(context) as? PickerActivity)?.apply {
                        animationFromData = image
                    }
                    (Utils.getActivity(context) as? PickerActivityInterface)?.onUrlSelected(
                        x.first,
                        intent
                    )
                }

                true
            }
        }

    }

    /**
     * Filler row placed after the last image row so the grid always extends to the recycler's
     * bottom edge.
     */
    inner class Footer(
        itemView: View,
        val recyclerView: RecyclerView?
    ) : RecyclerView.ViewHolder(itemView) {

        init {
            bind()
        }

        /**
         * Prefers the live GridLayoutManager span count; otherwise reads the column count for the
         * current orientation, or 1 when no resources are reachable.
         */
        private fun getGridSpanCountTarget(): Int {
            return (recyclerView?.layoutManager as? GridLayoutManager)?.spanCount
                ?: if (recyclerView?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    recyclerView?.resources!!.getInteger(R.integer.home_gallery_columns_landscape)
                else
                    recyclerView?.resources?.getInteger(R.integer.home_gallery_columns_portrait) ?: 1
        }

        fun bind() {
            // Defaults to true when no PickerActivityInterface host can be found.
            val bannerVisibility = ((recyclerView?.context?.let { get_activity(it) as? PickerActivityInterface }?.isHeaderShow() ?: true))
            val bannerHeight: Int =
                (recyclerView?.resources?.getDimensionPixelOffset(R.dimen.gallery_banner_height)
                ?: 0) * if (bannerVisibility) 1 else 0
            // The banner's height counts only in portrait and only when it is shown.
            val bannerHeightReal: Int =
                if (recyclerView?.context?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
                    || !bannerVisibility) 0 else bannerHeight

            val recyclerHeight = recyclerView?.height ?: bannerHeight
            val recyclerWidth = recyclerView?.width ?: bannerHeight
            val itemWidth = recyclerWidth / getGridSpanCountTarget()
            // 10 images in 4 columns give ceil(2.5) = 3 rows; with a 1920 x 1080 recycler and a
            // 150 px banner, itemWidth is 270 and the footer is 1920 - 150 - 810 + 3 = 963.
            val rowCount = ceil((((images.size) * 1.0f) / (getGridSpanCountTarget() * 1.0f)).toDouble())
            // Fill the space left below the last row of images, never negative
            val footerHeight =
                (((recyclerHeight - bannerHeightReal) - (rowCount * itemWidth)).toInt() + 3).coerceAtLeast(0)

            // Height is set as both minimum and layout-param height on the footer and on its first
            // child, so whichever value the layout honours, the new size applies.
            itemView.minimumHeight = footerHeight
            itemView.layoutParams?.let {
                (it as? RecyclerView.LayoutParams)?.apply {
                    height = footerHeight
                }
            }

            (itemView as? ViewGroup)?.getChildAt(0)?.run {
                minimumHeight = footerHeight
                layoutParams?.let {
                    (it as? FrameLayout.LayoutParams)?.apply {
                        height = footerHeight
                    }
                }
                invalidate()
                requestLayout()
            }

            // Invalidation and layout requests go up through the parent and the layout manager so
            // the new height takes effect without a rebind.
            itemView.invalidate()
            itemView.requestLayout()

            (itemView.parent as? ViewGroup)?.apply {
                invalidate()
                requestLayout()
            }

            recyclerView?.layoutManager?.requestLayout()
            recyclerView?.invalidate()
        }

        /**
         * Width of one grid cell, 0 when no recycler is attached.
         */
        internal fun itemWidth(): Int {
            val recyclerWidth = recyclerView?.width ?: 0
            return recyclerWidth / getGridSpanCountTarget()
        }

    }


    /**
     * View type ids: header 0, photo 1, footer 2.
     */
    private var TYPE_HEADER: Int = 0
    private val TYPE_FOOTER: Int = 2
    private val TYPE_PHOTO: Int = 1

    /**
     * Looked up once on first use; if the activity or view is absent at that moment it stays null
     * for the adapter's lifetime.
     */
    private val floatingViewFast: FloatingView? by lazy {
        (Utils.getActivity(context) as? AppCompatActivity)?.findViewById<FloatingView>(R.id.floatingViewFast)
    }

}
