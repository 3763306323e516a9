/*
 * Runs the crop panel of the border editor by wiring the ratio buttons and the background-move
 * switcher from the fragment's layout to a PhotoCropView that draws through the fragment's
 * BorderImageView. initViews must run first, because every other method reads the views it stores,
 * and the lazy photoCropView needs baseView and context on its first access. Picking a ratio locks
 * the crop view's aspect ratio and attaches a one-shot fill-animation listener, which refits the
 * stickers' bounding box into the crop area on each animation frame. updateBgBitmap swaps in a new
 * bitmap and moves the selection back to the free-ratio button.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Matrix
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import kotlin.math.max
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.widget.ImageView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.borders.getCropAreaAtBitmap
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.getExternalRect
import com.torvirex.Camly.utils.Utils
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Components.PhotoCropView
import rx.functions.Func1

/**
 * Scales inner by the larger of the two axis ratios so it covers outer, then centers it. Example:
 * outer 200x100 and inner 100x100 give scaleBy = max(2, 1) = 2 and a 200x200 result, so dx = 0 and
 * dy = -100, and the target is (0, -50, 200, 150). The target is placed from 0,0, so outer's left
 * and top are not used.
 */
fun Matrix.setRectToRectCenterCrop(outer: RectF, inner: RectF) {
    val outHeight = outer.height()
    val outWidth = outer.width()
    val scaleByX = outWidth / inner.width()
    val scaleByY = outHeight / inner.height()
    val scaleBy = max(scaleByX, scaleByY)

    val dx = outer.width() - scaleBy * inner.width()
    val dy = outer.height() - scaleBy * inner.height()

    // Rounding puts the centering offsets on whole pixels, and a negative offset means that side
    // overflows outer.
    val dxHalf: Float = Math.round(dx * 0.5f).toFloat()
    val dyHalf: Float = Math.round(dy * 0.5f).toFloat()

    setRectToRect(inner, RectF(
            dxHalf,
            dyHalf,
            scaleBy * inner.width() + dxHalf,
            scaleBy * inner.height() + dyHalf
    ), Matrix.ScaleToFit.FILL)
}

private val View?.isSelectedRecursive: Boolean
    get() {
        if (this == null) return false
        return this.isSelected
    }

/**
 * Only the view and its direct children are changed; deeper descendants keep their state, and a
 * null view does nothing.
 */
internal fun setSelectedRecursive(view: View?, isSelected: Boolean) {
    view?.isSelected = isSelected
    (view as? ViewGroup)?.children?.forEach {
        it.isSelected = isSelected
    }
}

class CropPresenter : View.OnClickListener {

    /**
     * The lazy block runs once and caches its result, so it must first be read after initViews has
     * set baseView and context, or it finds nothing and stays null. setBitmap is called before and
     * after the crop view's own image view is swapped for the BorderImageView. When cropView is
     * null, the freeform flag falls back to true.
     */
    val photoCropView by lazy {
        val view = baseView?.findViewById<PhotoCropView>(R.id.photo_crop_view)
        AndroidUtilities.init(context)
        view?.setDelegate(object : PhotoCropView.PhotoCropViewDelegate {
            override fun getBitmap(): Bitmap? {
                return imageView?.backgroundController?.bgBitmap
            }
        })

        view?.setBitmap(imageView?.backgroundController?.bgBitmap, 0, view.cropView?.isFreeform
            ?: true)
        view?.cropView?.removeView(view.cropView?.imageView)

        view?.cropView?.setImageView(imageView)
        view?.setBitmap(imageView?.backgroundController?.bgBitmap, 0, view.cropView?.isFreeform
            ?: true)
        view?.cropView?.removeView(view.cropView?.backView)

        view?.onAppear()
        view?.onAppeared()
        view?.wheelView?.isDrawWhell = false

        view
    }

    private var bgMoveSwitcherView: View? = null
    private var cropSubPanelView: View? = null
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
    private var imageView: BorderImageView? = null
    private val handeler = Handler()

    private var baseView: BorderViewFragment? = null
    private var context: Context? = null
    /**
     * When false, onClick ignores every button.
     */
    var isClickable = true

    private fun deselectAllProportions() {
        proportionFree?.let { setSelectedRecursive(it, false) };
        proportion1?.let { setSelectedRecursive(it, false) };
        proportion2?.let { setSelectedRecursive(it, false) };
        proportion3?.let { setSelectedRecursive(it, false) };
        proportion4?.let { setSelectedRecursive(it, false) };
        proportion5?.let { setSelectedRecursive(it, false) };
        proportion6?.let { setSelectedRecursive(it, false) };
        proportion7?.let { setSelectedRecursive(it, false) };
        proportion8?.let { setSelectedRecursive(it, false) };
        proportion9?.let { setSelectedRecursive(it, false) };
    }

    /**
     * Clears all ten ratio buttons, then selects only the given one, so exactly one shows as
     * chosen.
     */
    private fun deselectAllProportionsExceptOne(view: View?) {
        deselectAllProportions()
        view?.let { setSelectedRecursive(it, true) };
    }

    // Fits the bounding box of all stickers into the current crop area
    fun moveStickersToCenter(percent: Float) {
        // Each pass takes one edge of the union of every sticker's external rect. With no stickers
        // every edge falls back to 0, so the rect is empty, and Matrix.setRectToRect then resets
        // to identity and leaves the stickers where they are.
        var minValueTop = baseView?.imageView?.stickerController?.controllers?.mapNotNull { it?.item }
            ?.mapNotNull { it.getExternalRect() }?.map { it.top }?.minOrNull() ?: 0f
        var minValueBottom = baseView?.imageView?.stickerController?.controllers?.mapNotNull { it?.item }
            ?.mapNotNull { it.getExternalRect() }?.map { it.bottom }?.maxOrNull() ?: 0f
        var minValueLeft = baseView?.imageView?.stickerController?.controllers?.mapNotNull { it?.item }
            ?.mapNotNull { it.getExternalRect() }?.map { it.left }?.minOrNull() ?: 0f
        var minValueRight = baseView?.imageView?.stickerController?.controllers?.mapNotNull { it?.item }
            ?.mapNotNull { it.getExternalRect() }?.map { it.right }?.maxOrNull() ?: 0f


        var dstRect = RectF(minValueLeft, minValueTop, minValueRight, minValueBottom)
        // CENTER scales uniformly so the sticker bounds fit inside the crop area, then centers
        // them. Example: bounds 100x50 into a 200x200 area give a scale of 2 and a 200x100 box
        // shifted down by 50.
        var srcRect = baseView?.cropPresenter?.photoCropView?.cropView?.getCropAreaAtBitmap()
        var matrix = Matrix().apply {
            setRectToRect(dstRect, srcRect, Matrix.ScaleToFit.CENTER)
        };
        // The matrix is post-concatenated onto each sticker's current transform, so repeated calls
        // start from where the last call left them.
        imageView?.stickerController?.controllers?.mapNotNull { it?.item }
            ?.map { it.postConcatMatrix(matrix) };
        imageView?.postInvalidate();
    }

    /**
     * Delegates to the fragment, which decides which panel to show.
     */
    private fun switchToCrop() {
        baseView?.switchToBgMove();
    }

    /**
     * Only deselects the switcher and hides the sub-panel; the PhotoCropView keeps its visibility.
     */
    fun hideCrop() {
        bgMoveSwitcherView?.isSelected = false
        cropSubPanelView?.visibility = View.GONE
    }

    /**
     * baseView and context must be stored before photoCropView is touched below, because its lazy
     * block reads both.
     */
    fun initViews(baseView: BorderViewFragment) {
        this.baseView = baseView;
        context = baseView.context
        bgMoveSwitcherView = baseView.findViewById<View>(R.id.bgMoveSwitcherView)
        cropSubPanelView = baseView.findViewById<View>(R.id.crop_sub_panel)
        imageView = baseView.findViewById<BorderImageView>(R.id.sizeView)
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

        // The free-ratio button is hidden but still gets a listener, and it starts as the selected
        // one.
        proportionFree?.visibility = View.GONE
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


        // This is the first read of photoCropView, so the lazy setup runs here.
        photoCropView?.visibility = View.VISIBLE;
        photoCropView?.cropView?.areaView?.isCornersMoveEnable = false
        imageView?.scaleType = ImageView.ScaleType.MATRIX

        setSelectedRecursive(proportionFree, true);
    }

    /**
     * Buttons are matched against the stored views. Each ratio button selects itself and passes a
     * fixed value to setProportion, and the free button passes 0.
     */
    override fun onClick(v: View) {
        if (!isClickable) {
            return
        }
        Utils.disableTemporary(v)

        if (bgMoveSwitcherView == v) {
            switchToCrop()
        }
        if (proportionFree == v) {
            deselectAllProportionsExceptOne(v)
            setProportion(0f);
        }
        if (proportion1 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(1f);
        }
        if (proportion2 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(0.75f);
        }
        if (proportion3 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(1.3333333333333333f);
        }
        if (proportion4 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(1.7777777777777777f);
        }
        if (proportion5 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(0.5625f);
        }
        if (proportion6 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(0.8f);
        }
        if (proportion7 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(1.25f);
        }
        if (proportion8 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(1.5f);
        }
        if (proportion9 == v) {
            deselectAllProportionsExceptOne(v);
            setProportion(0.6666666666666666f);
        }
    }

    /**
     * Holds the last value given to setProportion and is written nowhere else.
     */
    var currentProportion: Float? = 1f

    /**
     * The listener is registered before setLockedAspectRatio so that it sees the fill animation
     * that call may start. It removes itself on its first call and adds an update listener, so the
     * stickers are refitted on every frame of that one animation.
     */
    fun setProportion(proportion: Float) {
        currentProportion = proportion;

        val currentTimeMillis = System.currentTimeMillis();
        // One-shot listener: follows the next fill animation and keeps the stickers fitted
        photoCropView?.cropView?.onFillAnimationProcessListeners?.add(object : Func1<ValueAnimator?, ValueAnimator?> {
            override fun call(animator: ValueAnimator?): ValueAnimator? {
                photoCropView?.cropView?.onFillAnimationProcessListeners?.remove(this)
                animator?.addUpdateListener { valueAnimator ->
                    moveStickersToCenter(1f);
                }
                return animator
            }
        })

        photoCropView?.cropView?.setLockedAspectRatio(proportion)
    }

    /**
     * Same as showCrop, except that sticker positions are saved here.
     */
    fun showBgMove() {
        bgMoveSwitcherView?.isSelected = true
        imageView?.saveStickerPosition = true;
        photoCropView?.visibility = View.VISIBLE
        imageView?.scaleType = ImageView.ScaleType.MATRIX

        cropSubPanelView?.visibility = View.VISIBLE
        cropSubPanelView?.bringToFront();
        imageView?.invalidate()
    }

    fun showCrop() {
        bgMoveSwitcherView?.isSelected = true
        imageView?.saveStickerPosition = false;
        photoCropView?.visibility = View.VISIBLE
        imageView?.scaleType = ImageView.ScaleType.MATRIX

        cropSubPanelView?.visibility = View.VISIBLE
        cropSubPanelView?.bringToFront();

        imageView?.invalidate()
    }

    /**
     * A new delegate returns the new bitmap, and the crop view is set up again with freeform off
     * and its frame hidden. The selection goes back to the free button, but currentProportion is
     * left as it was.
     */
    fun updateBgBitmap(bitmap: Bitmap) {
        photoCropView?.setDelegate(object : PhotoCropView.PhotoCropViewDelegate {
            override fun getBitmap(): Bitmap {
                return bitmap
            }

        })
        photoCropView?.setBitmap(bitmap, 0, false)
        photoCropView?.onAppear()
        photoCropView?.onAppeared()
        photoCropView?.requestLayout()

        photoCropView?.cropView?.areaView?.setFrameVisibility(false);


        deselectAllProportions()
        setSelectedRecursive(proportionFree, true);

    }
}
