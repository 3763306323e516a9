/*
 * Runs the blend-mode toolbar of the double-exposure editor. It builds one tappable preview tile
 * per PorterDuff mode, highlights the mode used by the current layer, and applies a chosen mode to
 * every layer with an undo entry. initViews must run first, because it stores the fragment that
 * every getter reads through and inflates the tiles into the subpanel layout. Which tiles are
 * highlighted is held in each BlendUiData's isSelected, which deselectAll, updateSelection and
 * setBlend rewrite. Each tile's drawable renders the background and all layers with that tile's
 * mode into a cached bitmap.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItemDrawable
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.Utils

class BlendPresenter {

    /**
     * Stays null until initViews assigns it, and while it is null every derived getter below also
     * yields null.
     */
    var baseView: DoubleExposureViewFragment? = null

    val context: Context?
        get() = baseView?.context

    val imageView: DoubleExposureImageView?
        get() = baseView?.imageView

    val stickerController: StickerController?
        get() = imageView?.stickerController

    /**
     * The item of the controller currently selected in the sticker controller; updateSelection
     * compares its xfermodeString with the tiles' modes.
     */
    val currentControllerPng: ControllerItem?
        get() = stickerController?.getCurentController()?.item

    var switcher_blendings: View? = null

    private var toolbarSubpanelBlends: View? = null
    private var toolbarSubpanelBlendsLayout: View? = null

    /**
     * List order is the order in which tiles are added to the layout; the first entry, SRC_OVER,
     * is the one highlighted after initViews.
     */
    private val blendModes =
        listOf(
            BlendUiData(
                PorterDuff.Mode.SRC_OVER,
                R.string.double_exposure_blend_mode_src_over
            ),
            BlendUiData(
                PorterDuff.Mode.ADD,
                R.string.double_exposure_blend_mode_add
            ),
            BlendUiData(
                PorterDuff.Mode.LIGHTEN,
                R.string.double_exposure_blend_mode_lighten
            ),
            BlendUiData(
                PorterDuff.Mode.DARKEN,
                R.string.double_exposure_blend_mode_darken
            ),
            BlendUiData(
                PorterDuff.Mode.MULTIPLY,
                R.string.double_exposure_blend_mode_multiply
            ),
            BlendUiData(
                PorterDuff.Mode.OVERLAY,
                R.string.double_exposure_blend_mode_overlay
            )
        )

    fun initViews(baseView: DoubleExposureViewFragment) {

        // Must come before the stickerController use further down, since that getter resolves
        // through this field.
        this.baseView = baseView

        toolbarSubpanelBlends = baseView.findViewById(R.id.toolbar_subpanel_blends)
        toolbarSubpanelBlendsLayout =
            baseView.findViewById(R.id.toolbar_subpanel_blends_layout)


        switcher_blendings = baseView.findViewById(R.id.switcher_blendings)

        switcher_blendings?.let {

            it.setOnClickListener {

                // Blending needs at least two layers, a bottom one and one drawn over it; with
                // fewer, the user is asked to add an image instead.
                if ((stickerController?.controllers?.size ?: 0) >= 2) {
                    baseView.switchToBlend()
                } else {
                    baseView.showAddImageDialog()
                }
            }
            it.visibility = View.VISIBLE
        }


        // The listener is only registered if the sticker controller already exists at this point;
        // otherwise the highlight does not follow later item changes.
        stickerController?.addOnCurrentItemChangedListeners {
            updateSelection()
        }


        // Each tile is inflated into the subpanel, and its click passes the tile's own view and
        // mode to setBlend; if the layout was not a ViewGroup, view stays null and no listener is
        // set.
        blendModes.forEach {
            it.createView(toolbarSubpanelBlendsLayout, baseView)
            it.view?.setOnClickListener { viewBlend ->
                setBlend(viewBlend, it.mode)
            }
        }

        // This highlight ignores the current item's stored mode until updateSelection runs.
        blendModes.firstOrNull()?.let {
            it.isSelected = true
        }
    }

    fun updateSelection() {

        deselectAll()

        // Matches by the enum's string form, for example "MULTIPLY"; if the item has no
        // xfermodeString, no tile ends up highlighted.
        blendModes.filter { it.mode?.toString() == currentControllerPng?.xfermodeString }.forEach {
            it.isSelected = true
        }
    }

    fun setBlend(viewBlend: View?, mode: PorterDuff.Mode?) {

        // Same two-layer rule as the switcher button.
        if ((stickerController?.controllers?.size ?: 0) < 2) {
            baseView?.showAddImageDialog()
            return
        }

        // Captures the item references and both mode strings now, so the undo and redo lambdas
        // replay fixed values. Undo writes the mode the current item had back onto every captured
        // item.
        val oldItems = stickerController?.controllers?.map { it.item }
        val oldXfermode = currentControllerPng?.xfermodeString
        val newXfermode = mode?.toString()

        // The action is only recorded here; the change itself is applied directly below, not by
        // running the redo lambda.
        baseView?.undoRedoPresenter?.addAction(
            UndoRedoModel.UndoRedoItem(
                {
                    oldItems?.forEach {
                        it?.xfermodeString = oldXfermode
                    }
                },
                {
                    oldItems?.forEach {
                        it?.xfermodeString = newXfermode
                    }

                }
            )
        )

        oldItems?.forEach {
            it?.xfermodeString = newXfermode
        }

        // The main image is redrawn so that the new xfermode strings take effect.
        imageView?.postInvalidate()

        deselectAll()
        // Highlights by view identity, so only the tapped tile is marked.
        blendModes.filter { it.view == viewBlend }.forEach {
            it.isSelected = true
        }
    }

    fun deselectAll() {
        blendModes.forEach {
            it.isSelected = false
        }
    }

    /**
     * The switcher's selected state mirrors whether the blend subpanel is visible.
     */
    fun showBlends() {
        switcher_blendings?.isSelected = true
        toolbarSubpanelBlends?.visibility = View.VISIBLE
    }

    fun hideBlends() {
        switcher_blendings?.isSelected = false
        toolbarSubpanelBlends?.visibility = View.GONE
    }

    fun updateBgBitmap(newBitmap: Bitmap?) {
    }

    /**
     * One tile per blend mode. equals and hashCode use only mode and titleRes, so the inflated
     * views and cached bitmap never affect equality.
     */
    private data class BlendUiData(
        val mode: PorterDuff.Mode?,

        val titleRes: Int
    ) {

        var view: View? = null
        var image: ImageView? = null
        var text: TextView? = null
        var baseView: DoubleExposureViewFragment? = null

        /**
         * Reused across draws and replaced only when the canvas size changes.
         */
        var bitmapCache: Bitmap? = null

        val paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
        }

        fun createView(layout: View?, baseView: DoubleExposureViewFragment?) {

            this.baseView = baseView

            (layout as? ViewGroup)?.let { viewGroup ->

                view = LayoutInflater.from(viewGroup.context)
                    .inflate(
                        R.layout.view_edit_lights_double_exposure_blend_item,
                        viewGroup,
                        false
                    )

                image = view?.findViewById(R.id.blend_mode_icon)
                text = view?.findViewById(R.id.blend_mode_text)

                viewGroup.addView(view)

                image?.setImageDrawable(blendDrawable)

                // Each tile registers its own listener, so its preview is redrawn whenever the
                // current layer changes.
                baseView?.imageView?.stickerController?.addOnCurrentItemChangedListeners() {
                    image?.invalidate()
                }

                text?.setText(titleRes)
            }
        }

        /**
         * Pushes the state to both the icon and the label; the foreground overlay is only set on
         * API 23 (M) and up, where View.foreground exists.
         */
        var isSelected = false
            set(value) {
                field = value
                image?.isSelected = value
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    image?.foreground =
                        if (value == false) null else image?.context?.resources?.getDrawable(R.drawable.shape_edit_double_exposure_blend_foregroung)
                }

                text?.isSelected = value
            }

        // Preview of all layers drawn with this blend mode over the background
        var blendDrawable: Drawable =
            object : Drawable() {

                // Draws a gray fill and the background bitmap directly on the canvas, then
                // composites all layers into the cache bitmap and draws that cache on top with the
                // default paint.
                override fun draw(canvas: Canvas) {

                    // A missing cache, or one whose size differs from the canvas, is recycled and
                    // rebuilt; for example, a 200×200 cache is replaced on a 240×240 canvas.
                    if (bitmapCache == null || bitmapCache?.width != canvas.width || bitmapCache?.height != canvas.height) {
                        bitmapCache?.recycleSafe()
                        bitmapCache = null
                    }

                    val cache = bitmapCache
                        ?: Bitmap.createBitmap(
                            canvas.width,
                            canvas.height,
                            Bitmap.Config.ARGB_8888
                        )
                    bitmapCache = cache
                    // The reused cache still holds the previous frame, so it is cleared before the
                    // layers are drawn.
                    cache.eraseColor(Color.TRANSPARENT)

                    val rectFull =
                        RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat())

                    canvas.drawColor(Color.GRAY)

                    // The background bitmap is scaled into the rectangle Utils.getOuterRect2
                    // derives from the canvas and bitmap sizes.
                    baseView?.imageView?.backgroundController?.bgBitmap?.let {

                        canvas.drawBitmap(
                            it,
                            null,
                            Utils.getOuterRect2(rectFull, RectF(0f, 0f, it.width.toFloat(), it.height.toFloat())),
                            paint
                        )
                    }


                    // Layers go into the separate transparent cache, so each mode combines a layer
                    // only with the layers beneath it, not with the gray fill or the background.
                    Canvas(cache).apply {

                        var currentController = baseView?.imageView?.stickerController?.getCurentController()

                        baseView?.imageView?.stickerController?.controllers?.map { it.item }
                            ?.forEachIndexed { index, item ->

                                val drawable: Drawable? = when (item) {
                                    is PngItem -> item.drawable
                                    is SvgItem -> PictureDrawable(item.picture)
                                    is TextControllerItem -> TextControllerItemDrawable(item)
                                    else -> null
                                }

                                // Each layer is fitted into the canvas with Utils.getInnerRect
                                // using its intrinsic size; a size of 1 is used only when there is
                                // no drawable.
                                val rectIn = Utils.getInnerRect(
                                    rectFull,
                                    RectF(
                                        0f, 0f,
                                        drawable?.intrinsicWidth?.toFloat() ?: 1f, drawable?.intrinsicHeight?.toFloat() ?: 1f
                                    )
                                )

                                val oldBounds = Rect(drawable?.bounds)

                                // Only BitmapDrawable layers receive the xfermode, so SVG and text
                                // layers are always drawn with their own paint.
                                val bitIt = (drawable as? BitmapDrawable)

                                // The drawable can be the item's own instance, so its paint's
                                // xfermode is restored after drawing; otherwise the preview mode
                                // would stay on the layer.
                                val paintBackup = bitIt?.paint?.xfermode

                                // The bottom layer is drawn as is, the others with this blend mode
                                if (index == 0) {
                                    bitIt?.paint?.xfermode = null
                                } else {
                                    // A null mode clears the xfermode, which draws the layer
                                    // normally.
                                    bitIt?.paint?.xfermode = mode?.let { PorterDuffXfermode(it) }
                                }
                                drawable?.let {

                                    // Bounds are changed only for this preview draw and restored
                                    // right after, for the same reason as the paint.
                                    it.setBounds(
                                        rectIn.left.toInt(), rectIn.top.toInt(), rectIn.right.toInt(), rectIn.bottom.toInt()
                                    )
                                    it.draw(this)

                                    it.bounds = oldBounds
                                }
                                bitIt?.paint?.xfermode = paintBackup
                            }
                    }

                    canvas.drawBitmap(
                        cache,
                        0f, 0f, paint
                    )
                }

                override fun setAlpha(alpha: Int) {}

                override fun setColorFilter(colorFilter: ColorFilter?) {}

                override fun getOpacity() = 0
            }

        /**
         * Compares only the constructor values, as the generated data-class equals would.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is BlendUiData) return false
            if (mode != other.mode) return false
            if (titleRes != other.titleRes) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mode?.hashCode() ?: 0
            result = 31 * result + titleRes
            return result
        }

        /**
         * Prints only the constructor values; views, paint and cache are left out.
         */
        override fun toString(): String {
            return "BlendUiData(mode=$mode, titleRes=$titleRes)"
        }
    }
}
