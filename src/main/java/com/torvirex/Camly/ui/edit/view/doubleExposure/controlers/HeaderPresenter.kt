/*
 * Puts the double-exposure header bar on screen through a HeaderLayoutController and wires its
 * magnet, layers, grid and move-method buttons. The button views are lazy lookups inside the
 * header layout, so initViews sets that layout before anything reads them. Each tap changes local
 * or shared state and then refreshes the matching icon. The magnet button writes static flags on
 * AbstractManager, which other code reads. onCancel removes the header again.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.AbstractManager
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.view.GreedViewPainter

import org.telegram.ui.Components.PhotoCropView

class HeaderPresenter constructor(val baseView: DoubleExposureViewFragment) {

    /**
     * Built on first access from the edit activity that owns the fragment.
     */
    val headerLayoutController: HeaderLayoutController by lazy {
        val activity = Utils.getEditActivity(baseView)
        HeaderLayoutController(activity)
    }

    /**
     * Starts at ALL, but the AbstractManager flags are written only by a magnet tap, so they keep
     * their existing values until then.
     */
    var magnetLineState = HeaderPresenter.MagnetLineState.ALL

    /**
     * May be null when the fragment's image view or its painter is missing; every use is
     * null-guarded.
     */
    val greedViewPainter: GreedViewPainter? by lazy {
        baseView?.imageView?.greedViewPainter
    }

    val magnetView: ImageView? by lazy {
        headerLayoutController.headerLayout?.findViewById<ImageView>(R.id.magnet)
    }

    val greedView: ImageView? by lazy {
        headerLayoutController.headerLayout?.findViewById<ImageView>(R.id.greedViewHeader)
    }

    val layersView: View? by lazy {
        headerLayoutController.headerLayout?.findViewById<View>(R.id.layers_switcher)
    }

    val moveMethodView: View? by lazy {
        headerLayoutController.headerLayout?.findViewById<View>(R.id.move_method)
    }

    /**
     * Call once per header setup; the order matters, since the first read of a lazy view happens
     * after setHeaderLayout.
     */
    fun initViews(viewGroup: ViewGroup) {
        headerLayoutController.setHeaderLayout(R.layout.view_edit_lights_double_exposure_header)

        magnetView?.setOnClickListener {
            switchMagnetView()
        }

        layersView?.setOnClickListener {
            switchLayersView()
        }

        greedView?.setOnClickListener {
            switchGreedView()
        }

        moveMethodView?.setOnClickListener {
            switchMoveMethod()
        }

        // Only the magnet and layers icons are refreshed here; the grid icon keeps its layout
        // default until the first grid tap.
        updateMagnetView()
        updateLayersView()

        // toggled twice so the crop view picks up the current selection state
        switchMoveMethod()
        switchMoveMethod()
    }

    /**
     * Changes the painter's section count, schedules a redraw of the image and then shows the
     * painter's new icon.
     */
    private fun switchGreedView() {
        greedViewPainter?.switchSectionsCount()
        baseView?.imageView?.postInvalidateSingle()
        updateGreedView()
    }

    private fun switchLayersView() {
        baseView.stickerRecyclePresenter?.switchStickersRecyclerView()
        updateLayersView()
    }

    private fun switchMagnetView() {
        // Cycles ALL, VERTICAL, HORIZONTAL, OFF and back to ALL, one step per tap.
        magnetLineState = when (magnetLineState) {
            HeaderPresenter.MagnetLineState.ALL -> HeaderPresenter.MagnetLineState.VERTICAL
            HeaderPresenter.MagnetLineState.VERTICAL -> HeaderPresenter.MagnetLineState.HORIZONTAL
            HeaderPresenter.MagnetLineState.HORIZONTAL -> HeaderPresenter.MagnetLineState.OFF
            HeaderPresenter.MagnetLineState.OFF -> HeaderPresenter.MagnetLineState.ALL
        }
        // The flags below follow the new state; for example, one tap from ALL gives VERTICAL,
        // which sets isMagnetEnable and the X flag to true and the Y, rotate and scale flags to
        // false.
        AbstractManager.isMagnetEnable = (
                arrayOf(
                        HeaderPresenter.MagnetLineState.ALL,
                        HeaderPresenter.MagnetLineState.VERTICAL,
                        HeaderPresenter.MagnetLineState.HORIZONTAL
                ).contains(magnetLineState)
        )
        // Y snapping is on for HORIZONTAL and X snapping for VERTICAL; ALL turns on both.
        AbstractManager.isMagnetEnableForY = (
                arrayOf(
                        HeaderPresenter.MagnetLineState.ALL,
                        HeaderPresenter.MagnetLineState.HORIZONTAL
                ).contains(magnetLineState)
        )
        AbstractManager.isMagnetEnableForX = (
                arrayOf(
                        HeaderPresenter.MagnetLineState.ALL,
                        HeaderPresenter.MagnetLineState.VERTICAL
                ).contains(magnetLineState)
        )
        // Rotate and scale snapping hold only in ALL.
        AbstractManager.isMagnetEnableForRotate = arrayOf(HeaderPresenter.MagnetLineState.ALL).contains(magnetLineState)
        AbstractManager.isMagnetEnableForScale = arrayOf(HeaderPresenter.MagnetLineState.ALL).contains(magnetLineState)
        updateMagnetView()
    }

    private fun switchMoveMethod() {
        // isSelected is never null, so this flips the selection; the result is null only when the
        // view is missing.
        moveMethodView?.isSelected = moveMethodView?.isSelected?.let { !it } ?: true
        // The crop view is enabled exactly while move-method is selected, and stays enabled if the
        // button view is absent.
        baseView?.findViewById<PhotoCropView>(R.id.photo_crop_view)?.cropView?.isEnabled = moveMethodView?.isSelected ?: true
        baseView?.imageView?.postInvalidateSingle()
    }

    private fun updateGreedView() {
        // Falls back to resource id 0 when there is no painter.
        greedView?.setImageResource(greedViewPainter?.getIconResId() ?: 0)
    }

    private fun updateMagnetView() {
        val magnetResId = when (magnetLineState) {
            HeaderPresenter.MagnetLineState.ALL -> R.drawable.ic_edit_borders_magnet_selected
            HeaderPresenter.MagnetLineState.VERTICAL -> R.drawable.ic_edit_borders_magnet_vertical
            HeaderPresenter.MagnetLineState.HORIZONTAL -> R.drawable.ic_edit_borders_magnet_horizontal
            HeaderPresenter.MagnetLineState.OFF -> R.drawable.ic_edit_borders_magnet_free
        }
        magnetView?.setImageResource(magnetResId)
    }

    fun onCancel() {
        headerLayoutController.removeFromHeaderLayout()
    }

    /**
     * Marks the layers button selected only while the layers list is visible; a missing presenter
     * or layout gives false.
     */
    fun updateLayersView() {
        layersView?.isSelected =
                baseView.stickerRecyclePresenter?.layersRecyclerViewLayout?.run { visibility == View.VISIBLE } ?: false
    }

    /**
     * Order here matches the cycle in switchMagnetView.
     */
    enum class MagnetLineState {
        ALL, VERTICAL, HORIZONTAL, OFF
    }
}
