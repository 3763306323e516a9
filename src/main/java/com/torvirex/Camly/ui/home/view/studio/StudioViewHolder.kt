/*
 * Shows one studio thumbnail in a RecyclerView and sets how it reacts to touch. A tap opens the
 * sibling StudioPreview at this item's index. A long press tells the enclosing StudioActivity that
 * the item was picked for fast editing. Before that, it subscribes on EventBus for a
 * ShowEditAnimationEvent. When that event arrives, it animates the sibling FloatingViewFast open
 * from this thumbnail and posts ShowEditAnimationImageEvent once the animation ends or is
 * cancelled.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEndEvent
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEvent
import com.torvirex.Camly.service.managers.StateRestoreManager
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.ImageViewAwareCenter
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class StudioViewHolder(val parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.studio_image_item,
            parent,
            false
        )
    ) {
    /**
     * The adapter and both sibling views are found through the parent RecyclerView and its own
     * parent, so each of them is null when the holder sits in another kind of container.
     */
    val recyclerView = parent as? RecyclerView
    private val adapter = recyclerView?.adapter as? StudioAdapter
    val imageView = itemView.findViewById<ImageView>(R.id.imageView)
    val floatingViewFast = (recyclerView?.parent as? ViewGroup)?.findViewById<FloatingViewFast>(R.id.floatingViewFast)

    private val options: DisplayImageOptions
    /**
     * The thumbnail is decoded at a quarter of the display width. A 1080 px wide screen gives 270
     * px for both width and height.
     */
    private val defaultImageSize: Int
        get() {
            return Utils.getDisplaySize(itemView.context).width() / 4
        }

    val context: Context get() = itemView.context

    /**
     * The preview is looked up again on each tap instead of being stored in a field.
     */
    private fun getPreviewView(): StudioPreview? {
        return (recyclerView?.parent as? ViewGroup)?.findViewById<StudioPreview>(R.id.previewView)
    }

    init {
        // The thumbnail is cached in memory and on disk, and a grey drawable is shown while it
        // loads.
        options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(false)
            .showImageOnLoading(ColorDrawable(Color.parseColor("#3D3D3D")))
            .build()
    }

    fun bind(item: StudioItem, position: Int) {
        var imageUrl = item.imageUrl
        if (imageUrl?.startsWith("/") == true) {
            imageUrl = "file://$imageUrl"
        }

        // The tag holds the URL that was last requested, so rebinding the same item does not start
        // a second load.
        if (imageView.tag != imageUrl) {
            var imageViewAware = ImageViewAwareCenter(
                imageView,
                defaultImageSize,
                defaultImageSize
            )

            ImageLoader.getInstance().displayImage(
                imageUrl,
                imageViewAware,
                options
            )
        }
        imageView.tag = imageUrl
        imageView.visibility = View.VISIBLE

        itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The index comes from the adapter's current list. The bind-time position is used
                // only when the adapter or its list is null.
                getPreviewView()?.show(adapter?.items, adapter?.items?.indexOf(item) ?: (position), imageView)
            }
        })

        itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View?): Boolean {
                // This subscriber does nothing except unregister itself when the first end event
                // arrives.
                EventBus.getDefault().register(object {
                    @Subscribe
                    fun eventShowEditAnimation(event: ShowEditAnimationImageEndEvent) {
                        EventBus.getDefault().unregister(this)
                    }
                })

                // Animates the floating view from this item towards the editor area
                val eFast = object {
                    @Subscribe
                    fun eventShowEditAnimation(event: ShowEditAnimationEvent) {
                        // It unregisters before anything else, so only the first
                        // ShowEditAnimationEvent is handled, and events with other ids still
                        // remove it.
                        EventBus.getDefault().unregister(this)
                        if (event.id == ShowEditAnimationEvent.ANIMATION_FAST) {
                            var headerHeight = context.resources.getDimensionPixelSize(R.dimen.headerHeight)
                            var bottomControlsHeight = context.resources.getDimensionPixelSize(R.dimen.edit_toolbar_height)
                            var tabsHeight = context.resources.getDimensionPixelSize(R.dimen.edit_toolbar_height)
                            // The target area starts below the header and stops above two toolbar
                            // heights. With a 1080x1920 view, a 150 px header and a 144 px
                            // toolbar, the area is Rect(0, 150, 1080, 1632).
                            floatingViewFast?.updateTargets(
                                this@StudioViewHolder.imageView,
                                Rect(
                                    0,
                                    headerHeight,
                                    floatingViewFast?.width!!,
                                    floatingViewFast?.height!! - tabsHeight - bottomControlsHeight
                                ),
                                item
                            )

                            // Progress is reset to 0 so the animation always starts from the
                            // closed state.
                            floatingViewFast?.animationProgressOpen = 0f
                            // ObjectAnimator changes animationProgressOpen by its property name,
                            // so FloatingViewFast must have a matching setter.
                            var animationFast = ObjectAnimator.ofFloat(
                                floatingViewFast,
                                "animationProgressOpen",
                                0f,
                                1f
                            )
                            animationFast?.duration = 250
                            animationFast?.interpolator = AccelerateDecelerateInterpolator()
                            var listener = object : Animator.AnimatorListener {
                                // This flag stops onAnimationEnd, which also runs after a cancel,
                                // from posting the event a second time.
                                private var cancelled = false

                                override fun onAnimationStart(animation: Animator?) {
                                }

                                override fun onAnimationEnd(animation: Animator?) {
                                    if (!cancelled) EventBus.getDefault().post(ShowEditAnimationImageEvent())
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                    cancelled = true
                                    EventBus.getDefault().post(ShowEditAnimationImageEvent())
                                }

                                override fun onAnimationRepeat(animation: Animator?) {
                                }

                            }
                            animationFast?.addListener(listener)

                            animationFast?.start()

                            val baseActivity = (Utils.getBaseActivity(context) as? BaseActivity)

                            // On the activity's next resume, the animation is stopped and reset,
                            // and the listener removes itself, so it runs only once.
                            baseActivity?.addOnActivityResumeListener(object :
                                EditActivity.OnActivityResumeListener {
                                override fun onResume() {
                                    animationFast?.cancel()
                                    floatingViewFast?.animationProgressOpen = 0f
                                    baseActivity.removeOnActivityRssumeListener(this)
                                }
                            })
                        }
                    }
                }

                if (item.imageUrl != null) {
                    val uri = (item.imageUrl to Uri.parse(item.imageUrl ?: ""))
                    if (uri != null) {
                        // Saved restore data is cleared before the item is handed to
                        // StudioActivity.
                        StateRestoreManager(context).clearRestoreData()
                        val studioActivity = recyclerView?.findParentByClass(StudioActivity::class.java) as? StudioActivity
                        // The animation subscriber is registered before the activity is told about
                        // the selection, so events posted during that call already reach it.
                        if (studioActivity != null) EventBus.getDefault().register(eFast)
                        studioActivity?.onStudioItemFastSelected(item)
                    }
                }
                // Returning true uses up the long press, so a click is not also sent.
                return true
            }
        })
    }
}
