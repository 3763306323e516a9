/*
 * Drives the aspect-ratio and background-move panel of the double exposure editor. initViews binds
 * ten proportion buttons and the move switcher to onClick. The lazily built photoCropView makes a
 * PhotoCropView draw through the DoubleExposureImageView using the background bitmap. Choosing a
 * ratio locks the crop area to it; during the crop view's next fill animation, all stickers are
 * refitted into the crop area on every frame, and one undo step is recorded when the animation
 * ends. updateBgBitmap points the crop view at a new bitmap and reselects the free proportion.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.widget.ImageView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.getExternalRect
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.edit.view.doubleExposure.getCropAreaAtBitmap
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.get_editActivity
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Components.PhotoCropView
import rx.functions.Func1

/**
 * Reads only the view's own flag, and a null view counts as not selected.
 */
private fun isSelectedRecursive(view: View?): Boolean {
    return view?.isSelected ?: false
}

/**
 * Scales inner to cover outer while keeping its shape, then centres it. Example: with outer
 * 100x100 and inner 50x25, scale is max(2,4)=4 and the scaled size is 200x100.
 * dx=round(0.5*(100-200))=-50 and dy=0, so inner maps to (-50,0,150,100). outer's left and top are
 * not added, so the result is placed relative to (0,0).
 */
fun Matrix.setRectToRectCenterCrop(outer: RectF, inner: RectF) {

    val scale: Float = Math.max(outer.width() / inner.width(), outer.height() / inner.height())

    val dx: Float = Math.round(0.5f * (outer.width() - inner.width() * scale)).toFloat()
    val dy: Float = Math.round(0.5f * (outer.height() - inner.height() * scale)).toFloat()

    setRectToRect(
        inner, RectF(
            dx, dy, inner.width() * scale + dx,
            inner.height() * scale + dy
        ), Matrix.ScaleToFit.FILL
    )

}

fun setSelectedRecursive(view: View?, isSelected: Boolean) {
    view?.isSelected = isSelected
    if (view is ViewGroup) {
        // only the direct children are updated
        view.children.forEach {
            it.isSelected = isSelected
        }
    }
}

class CropPresenter : View.OnClickListener {

    private var baseView: DoubleExposureViewFragment? = null

    private var context: Context? = null

    private var cropSubPanelView: View? = null
    private var bgMoveSwitcherView: View? = null

    private var proportionFree: View? = null
    private var proportion1: View? = null
    private var proportion2: View? = null
    private var proportion3: View? = null
    private var proportion4: View? = null
    private var proportion5: View? = null
    private var proportion6: View? = null
    private var proportion7: View? = null
    private var proportion8: View? = null
    private var proportion9: View? = null

    private var imageView: DoubleExposureImageView? = null

    var isClickable = true
    /**
     * The lazy value is computed once, on first access. If that access happens before initViews
     * has set baseView, context and imageView, null is cached for good. The debounced matrix
     * listener records a background-moved undo step each time the crop view's matrix settles.
     */
    val photoCropView: PhotoCropView? by lazy {
        var view = baseView?.findViewById<PhotoCropView>(R.id.photo_crop_view)
        AndroidUtilities.init(context)
        view?.setDelegate(object : PhotoCropView.PhotoCropViewDelegate {
            override fun getBitmap(): Bitmap? {
                return imageView?.backgroundController?.bgBitmap
            }
        })
        view?.setBitmap(imageView?.backgroundController?.bgBitmap, 0, view?.cropView?.isFreeform ?: true)
        // The crop view draws through the double exposure image view instead of its own one
        view?.cropView?.removeView(view?.cropView?.imageView)
        view?.cropView?.setImageView(imageView)
        view?.setBitmap(imageView?.backgroundController?.bgBitmap, 0, view?.cropView?.isFreeform ?: true)
        view?.cropView?.removeView(view?.cropView?.backView)
        view?.onAppear()
        view?.onAppeared()
        view?.wheelView?.isDrawWhell = false

        view?.cropView?.addOnMatrixChangeDebouncedListener(object: Runnable {
            override fun run() {
                baseView?.imageView?.stickerController?.stickerControllerUndoRedoHelper?.addUndoRedoAction_onBgMoved()
            }
        })

        view
    }

    /**
     * Width divided by height; readers treat null as 1.
     */
    var currentProportion: Float? = 1f

    private fun deselectAllProportions() {
        proportionFree?.let { setSelectedRecursive(it, false) }
        proportion1?.let { setSelectedRecursive(it, false) }
        proportion2?.let { setSelectedRecursive(it, false) }
        proportion3?.let { setSelectedRecursive(it, false) }
        proportion4?.let { setSelectedRecursive(it, false) }
        proportion5?.let { setSelectedRecursive(it, false) }
        proportion6?.let { setSelectedRecursive(it, false) }
        proportion7?.let { setSelectedRecursive(it, false) }
        proportion8?.let { setSelectedRecursive(it, false) }
        proportion9?.let { setSelectedRecursive(it, false) }
    }

    private fun deselectAllProportionsExceptOne(exception: View?) {
        deselectAllProportions()
        exception?.let { setSelectedRecursive(it, true) }
    }

    /**
     * Returns the edit activity bitmap's width over its height, so 4000x3000 gives about 1.333. If
     * the context, activity or bitmap is missing, the result is 1.
     */
    private fun initialProportion(): Float {
        return context?.let { get_editActivity(it) }?.bitmap?.let { it.width*1f/it.height } ?: 1f
    }

    // Fits the bounding box of all stickers into the current crop area
    private fun moveStickersToCenter(percent: Float) {

        // The sticker union is built from the min and max edges of each sticker's external rect.
        // With no stickers it becomes the empty rect at (0,0).
        var rect = baseView?.imageView?.stickerController?.controllers?.map { c -> c?.item?.getExternalRect() }?.filterNotNull()

        var rectMoved = RectF(
                rect?.map { r -> r.left }?.minOrNull() ?: 0f,
                rect?.map { r -> r.top }?.minOrNull() ?: 0f,
                rect?.map { r -> r.right }?.maxOrNull() ?: 0f,
                rect?.map { r -> r.bottom }?.maxOrNull() ?: 0f)

        var rectTarget = baseView?.cropPresenter?.photoCropView?.cropView?.getCropAreaAtBitmap()
        // The target grows by 2 on each side, so the fitted box reaches slightly past the crop
        // area.
        rectTarget?.inset(-2f, -2f)

        var matrix = Matrix()
        // CENTER keeps the box's aspect ratio. Example: a union of (0,0,100,50) fitted into
        // (0,0,200,200) scales by 2 to 200x100 and lands at y 50..150.
        matrix.setRectToRect(rectMoved, rectTarget, Matrix.ScaleToFit.CENTER)


        // The fit is post-concatenated onto each sticker's existing transform. Because the union
        // is recomputed on every call, repeated calls keep pulling the current union into the
        // current crop area.
        imageView?.stickerController?.controllers?.map { c -> c.item }?.filterNotNull()?.forEach { c ->
            c?.postConcatMatrix(matrix)
        }

        imageView?.postInvalidate()
    }

    private val handeler = Handler()

    private fun switchToCrop() {
        baseView?.switchToBgMove()
    }

    fun hideCrop() {
        bgMoveSwitcherView?.isSelected = false
        cropSubPanelView?.visibility = View.GONE
    }

    /**
     * All fields must be assigned before photoCropView is first read below, because its lazy
     * initializer depends on baseView, context and imageView.
     */
    fun initViews(baseView: DoubleExposureViewFragment) {
        this.baseView = baseView
        this.context = baseView.context

        bgMoveSwitcherView = baseView.findViewById<View>(R.id.bgMoveSwitcherView)

        cropSubPanelView = baseView.findViewById<View>(R.id.crop_sub_panel)
        imageView = baseView.findViewById<DoubleExposureImageView>(R.id.sizeView)

        proportionFree = baseView.findViewById<View>(R.id.proportion_free)
        proportion1 = baseView.findViewById<View>(R.id.proportion_1)
        proportion2 = baseView.findViewById<View>(R.id.proportion_2)
        proportion3 = baseView.findViewById<View>(R.id.proportion_3)
        proportion4 = baseView.findViewById<View>(R.id.proportion_4)
        proportion5 = baseView.findViewById<View>(R.id.proportion_5)
        proportion6 = baseView.findViewById<View>(R.id.proportion_6)
        proportion7 = baseView.findViewById<View>(R.id.proportion_7)
        proportion8 = baseView.findViewById<View>(R.id.proportion_8)
        proportion9 = baseView.findViewById<View>(R.id.proportion_9)

        proportionFree?.setOnClickListener(this)
        proportion1?.setOnClickListener(this)
        proportion2?.setOnClickListener(this)
        proportion3?.setOnClickListener(this)
        proportion4?.setOnClickListener(this)
        proportion5?.setOnClickListener(this)
        proportion6?.setOnClickListener(this)
        proportion7?.setOnClickListener(this)
        proportion8?.setOnClickListener(this)
        proportion9?.setOnClickListener(this)
        bgMoveSwitcherView?.setOnClickListener(this)

        photoCropView?.visibility = View.VISIBLE
        photoCropView?.cropView?.areaView?.isCornersMoveEnable = false

        imageView?.scaleType = ImageView.ScaleType.MATRIX

        setSelectedRecursive(proportionFree, true)
    }

    /**
     * When isClickable is false, every tap is ignored. Proportion buttons map to fixed
     * width:height ratios, for example proportion4 gives 16/9 ≈ 1.78, while the free button uses
     * the bitmap's own ratio. Only the tapped button ends up selected.
     */
    override fun onClick(v: View) {
        if (!isClickable) return
        if (bgMoveSwitcherView === v) {
            switchToCrop()
        } else {
            Utils.disableTemporary(v)
            if (proportionFree === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(initialProportion())
            }
            if (proportion1 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(1f / 1f)
            }
            if (proportion2 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(3f / 4f)
            }
            if (proportion3 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(4f / 3f)
            }
            if (proportion4 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(16f / 9f)
            }
            if (proportion5 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(9f / 16f)
            }
            if (proportion6 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(4f / 5f)
            }
            if (proportion7 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(5f / 4f)
            }
            if (proportion8 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(3f / 2f)
            }
            if (proportion9 === v) {
                deselectAllProportionsExceptOne(v)
                setProportion(2f / 3f)
            }
        }
    }

    fun setProportion(ratio: Float) {
        currentProportion = ratio
        System.currentTimeMillis()

        // One-shot hook into the next fill animation of the crop view
        photoCropView?.cropView?.onFillAnimationProcessListeners?.add(object : Func1<ValueAnimator?, ValueAnimator?> {
            override fun call(objectAnimator: ValueAnimator?): ValueAnimator? {
                // The hook removes itself on its first call, so only the next fill animation gets
                // the sticker refit and the undo listener.
                photoCropView?.cropView?.onFillAnimationProcessListeners?.remove(this)
                objectAnimator?.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                    override fun onAnimationUpdate(animation: ValueAnimator) {
                        // Refitting on every frame keeps the stickers following the crop area
                        // while it animates.
                        moveStickersToCenter(1f)

                    }
                })
                objectAnimator?.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {

                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // One undo step per ratio change, recorded only when the animation ends; a
                        // cancelled animation still ends and records it too.
                        imageView?.stickerController?.stickerControllerUndoRedoHelper?.addUndoRedoAction_AspectRatioChanged()
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
                return objectAnimator
            }
        })
        // The hook is added before the ratio is locked, so it is already registered when this call
        // runs.
        photoCropView?.cropView?.setLockedAspectRatio(ratio)
    }

    /**
     * This differs from showCrop only in setting saveStickerPosition to true instead of false.
     */
    fun showBgMove() {
        bgMoveSwitcherView?.isSelected = true
        imageView?.saveStickerPosition = true
        photoCropView?.visibility = View.VISIBLE
        imageView?.scaleType = ImageView.ScaleType.MATRIX
        cropSubPanelView?.visibility = View.VISIBLE
        cropSubPanelView?.bringToFront()
        imageView?.postInvalidateSingle()
    }

    fun showCrop() {
        bgMoveSwitcherView?.isSelected = true
        imageView?.saveStickerPosition = false
        photoCropView?.visibility = View.VISIBLE
        imageView?.scaleType = ImageView.ScaleType.MATRIX
        cropSubPanelView?.visibility = View.VISIBLE
        cropSubPanelView?.bringToFront()
        imageView?.postInvalidateSingle()
    }

    /**
     * The crop view first gets currentProportion as its initial ratio, then is re-pointed at the
     * given bitmap through a new delegate. Afterwards currentProportion is replaced by the edit
     * activity bitmap's ratio, which does not come from the bitmap argument. The crop frame is
     * hidden, and the selection resets to the free proportion.
     */
    fun updateBgBitmap(bitmap: Bitmap) {
        photoCropView?.cropView?.initialAspectRatio = currentProportion ?: 1f
        photoCropView?.setDelegate(object : PhotoCropView.PhotoCropViewDelegate {
            override fun getBitmap(): Bitmap? {
                return bitmap
            }
        })
        photoCropView?.setBitmap(bitmap, 0, false)

        photoCropView?.onAppear()
        photoCropView?.onAppeared()
        photoCropView?.requestLayout()

        photoCropView?.cropView?.areaView?.setFrameVisibility(false)

        currentProportion = initialProportion()
        photoCropView?.cropView?.initialAspectRatio = currentProportion ?: 1f
        photoCropView?.cropView?.areaView?.initialAspectRatio = currentProportion ?: 1f
        deselectAllProportions()
        setSelectedRecursive(proportionFree, true)

    }
}
