/*
 * Runs the closing transition of the picker, in one of two ways. When a source view exists, a copy
 * of its image flies from that view's screen rectangle to a target rectangle. Otherwise the target
 * rectangle is handed to the preview for its own edit animation. The views are looked up lazily
 * from the activity. The source rectangle comes from animationFromView or animationFromRect. The
 * target comes from the drawable bounds, or from the size in animationFromData, mapped through
 * animationData.getTargetRect. start() reads these values once and picks the path, and in both
 * paths animationData.onAnimationEnd is the completion signal.
 */
package com.torvirex.Camly.ui.picker

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecycleView_DecelerateScroll
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.home.view.gallery.GalleryView
import com.torvirex.Camly.ui.home.view.gallery.ImagesView
import com.torvirex.Camly.ui.home.view.gallery.preview.GalleryPreview
import com.torvirex.Camly.ui.home.view.gallery.preview.ViewPagerAnimator

import org.jetbrains.anko.backgroundColor

class AnimationCloseProcess(val activity: PickerActivity?,
                            val animationData: IAnimationData?,
                            val data: Intent?) {

    /**
     * Each lazy lookup runs on first access only and gives null when the activity is null or the
     * id is not in its layout.
     */
    val baseExternalLayout: FrameLayout? by lazy {
        activity?.findViewById<FrameLayout?>(R.id.baseExternalLayout)
    }

    val imagesView: ImagesView? by lazy {
        activity?.findViewById<ImagesView?>(R.id.imagesView)
    }
    val galleryView: GalleryView? by lazy {
        activity?.findViewById<GalleryView?>(R.id.galleryView)
    }
    val imagesView_recycler: RecycleView_DecelerateScroll? by lazy {
        activity?.findViewById<RecycleView_DecelerateScroll?>(R.id.imagesView_recycler)
    }
    val previewView: GalleryPreview? by lazy {
        activity?.findViewById<GalleryPreview?>(R.id.previewView)
    }
    val previewViewPager: ViewPagerAnimator? by lazy {
        activity?.findViewById<ViewPagerAnimator?>(R.id.previewViewPager)
    }

    val durationAll = 500L
    /**
     * Half of durationAll, which is 250 ms, so the preview and gallery fade out during the first
     * half of the 500 ms move.
     */
    val durationHide = durationAll / 2L

    /**
     * On first access the ImageView is created and added to baseExternalLayout. FrameLayout gives
     * it FrameLayout.LayoutParams, which is what setPosition needs to size and place it. If
     * baseExternalLayout is null, the view stays detached and positioning has no effect.
     */
    val animationImageView: ImageView? by lazy {
        val v = ImageView(context)
        v.scaleType = ImageView.ScaleType.CENTER_CROP
        v.adjustViewBounds = true
        baseExternalLayout?.addView(v)
        v.backgroundColor = Color.RED
        v
    }

    val context: PickerActivity?
        get() = activity

    private val drawable: Drawable?
        get() = activity?.animationFromView?.drawable

    /**
     * With a source view, the rectangle is built from its screen location and size, so a 200x150
     * view at (40, 300) gives RectF(40, 300, 240, 450). Without one, it is a copy of
     * animationFromRect, or null.
     */
    private val fromRect: RectF?
        get() {
            return if (activity?.animationFromView != null) {
                val animationFromView = activity?.animationFromView
                val array = IntArray(2)
                animationFromView!!.getLocationOnScreen(array)
                RectF(
                        array[0].toFloat(),
                        array[1].toFloat(),
                        array[0] + animationFromView.width.toFloat(),
                        array[1] + animationFromView.height.toFloat())
            } else {
                activity?.animationFromRect?.let {
                    RectF(it)
                }
            }
        }

    /**
     * Drawable bounds win. Otherwise a rectangle at the origin is built from the data size,
     * swapping width and height only when rotation plus orientation is exactly 90 or 270. For
     * example, 4000x3000 with rotation 90 and orientation 0 gives Rect(0, 0, 3000, 4000). The
     * result is null unless both animationData and a bound exist.
     */
    private val toRect: RectF?
        get() {
            val bound = drawable?.bounds
                    ?: activity?.animationFromData?.let {
                        val angle = (it.rotation + it.orientation)
                        Rect(0, 0,
                                (when (angle) {
                                    90L, 270L -> it.height
                                    else -> it.width
                                }).toInt(),
                                (when (angle) {
                                    90L, 270L -> it.width
                                    else -> it.height
                                }).toInt())
                    }

            return if (animationData != null && bound != null) animationData.getTargetRect(RectF(bound))
            else null
        }

    /**
     * Does nothing unless all three inputs are non-null. It fades the preview and gallery, places
     * the copy image at the source rectangle, then moves it toward the target over durationAll
     * with a decelerating curve.
     */
    private fun startAnimation(drawable: Drawable?, fromRect: RectF?, toRect: RectF?) {
        if (drawable != null && fromRect != null && toRect != null) {

            previewView?.animate()?.alpha(0f)?.setDuration(durationHide)?.start()
            galleryView?.animate()?.alpha(0f)?.setDuration(durationHide)?.start()

            baseExternalLayout?.background = null

            animationImageView?.setImageDrawable(drawable)
            animationImageView?.scaleType = ImageView.ScaleType.CENTER_CROP

            baseExternalLayout?.clipChildren = true
            baseExternalLayout?.clipToPadding = true
            // One Rect is reused and rewritten in place on every frame, so no rectangle is
            // allocated per frame.
            var currentRect = Rect()
            fromRect.roundOut(currentRect)
            currentRect.let { animationImageView?.setPosition(it) }

            val anim = ValueAnimator.ofFloat(0f, 1f)
            anim.addUpdateListener { animation ->
                val per = animation.animatedFraction
                // animatedFraction already includes the interpolator. Each edge moves
                // independently, so at 0.5 every edge lies about halfway between its source and
                // target values.
                currentRect.rangeFromTo(fromRect, toRect, per)
                currentRect.let { animationImageView?.setPosition(it) }
            }
            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Completion is reported from the end callback only, after the last frame has
                    // placed the image at the target rectangle.
                    animationData?.onAnimationEnd()
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                }
            })
            anim.duration = durationAll
            anim.interpolator = DecelerateInterpolator(2f)
            anim.start()
        }
    }

    /**
     * The getters recompute screen locations and bounds on every access, so they are read once
     * into locals and the same values are used for both the check and the animation.
     */
    fun start() {
        val fromRect = fromRect
        val toRect = toRect
        val drawable = drawable


        if (activity?.animationFromView != null) {
            // Without a drawable or either rect nothing can move, so the end is reported at once
            // and the activity closes.
            if (drawable == null || fromRect == null || toRect == null) {
                animationData?.onAnimationEnd()
                activity?.finish()
            }
            startAnimation(drawable, fromRect, toRect)
        } else {
            // This path has no source view, so only the target rectangle matters.
            if (toRect == null) {
                animationData?.onAnimationEnd()
                activity?.finish()
            }
            if (toRect != null) {
                // Fades only the preview background, hides the gallery and clears the backgrounds,
                // so the pager content is what remains visible during the preview's animation.
                previewView?.findViewById<View>(R.id.previewBg)?.animate()?.alpha(0f)?.setDuration(durationHide)?.start()
                galleryView?.visibility = View.GONE
                baseExternalLayout?.background = null

                previewView?.background = null
                previewViewPager?.background = null

                val toRectRectanle = Rect()
                // roundOut takes the smallest integer rectangle that contains the float one, so
                // (10.2, 5.7, 99.1, 50.5) becomes (10, 5, 100, 51).
                toRect.roundOut(toRectRectanle)

                previewView?.showEditAnimationPickActivity(toRectRectanle, { animationData?.onAnimationEnd() }, animationData)
            }
        }
    }
}
