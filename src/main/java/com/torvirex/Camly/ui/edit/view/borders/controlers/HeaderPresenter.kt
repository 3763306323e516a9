/*
 * Builds the border editor's header toolbar through HeaderLayoutController and hooks four buttons
 * to toggles: magnet snapping, the layers list, the grid painter and the crop view's move mode.
 * Every button is looked up lazily from the header layout, so initViews must set that layout
 * before any of them is read. The magnet state cycles through four values and is written into
 * static flags on AbstractManager, so every reader of those flags sees it. onCancel takes the
 * header down again.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.adjust.paint.HeaderLayoutController
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.AbstractManager
import com.torvirex.Camly.utils.Utils

import org.telegram.ui.Components.PhotoCropView

class HeaderPresenter(val baseView: BorderViewFragment) {

    val headerLayoutController by lazy {
        HeaderLayoutController(Utils.getEditActivity(baseView))
    }

    val greedViewPainter by lazy {
        baseView.imageView?.greedViewPainter
    }

    /**
     * Looked up from the header layout on first read and cached, including a null result.
     */
    val magnetView by lazy {
        headerLayoutController.headerLayout?.findViewById<ImageView?>(R.id.magnet)
    }

    val greedView by lazy {
        headerLayoutController.headerLayout?.findViewById<ImageView?>(R.id.greedViewHeader)
    }

    val layersView by lazy {
        headerLayoutController.headerLayout?.findViewById<View?>(R.id.layers_switcher)
    }

    val moveMethodView by lazy {
        headerLayoutController.headerLayout?.findViewById<View?>(R.id.move_method)
    }

    /**
     * initViews only sets the icon from this value, and the AbstractManager flags are not written
     * until the first magnet click.
     */
    var magnetLineState = MagnetLineState.ALL

    fun initViews(viewGroup: ViewGroup) {
        // The layout is set first because the lazy button lookups below depend on it.
        headerLayoutController.setHeaderLayout(R.layout.view_edit_lights_border_header)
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
        updateMagnetView()
        updateLayersView()
        // Toggling twice keeps the selection and applies it to the crop view
        switchMoveMethod()
        switchMoveMethod()
    }

    fun onCancel() {
        headerLayoutController.removeFromHeaderLayout()
    }

    fun updateLayersView() {
        layersView?.let { layersView ->
            val presenter = baseView.stickerRecyclePresenter
            val rv = presenter?.layersRecyclerViewLayout
            // Shows as selected only when the presenter and its list both exist and the list is
            // visible.
            layersView.isSelected = presenter != null && rv != null && rv.visibility == View.VISIBLE
        }
    }


    private fun switchLayersView() {
        baseView.stickerRecyclePresenter?.switchStickersRecyclerView()
        updateLayersView()
    }

    private fun switchGreedView() {
        greedViewPainter?.switchSectionsCount()
        baseView.imageView?.invalidate()
        updateGreedView()
    }

    private fun switchMagnetView() {
        // Cycles ALL → VERTICAL → HORIZONTAL → OFF → ALL. VERTICAL turns on X snapping only and
        // HORIZONTAL turns on Y only, while rotate and scale snap only in ALL. Example: a click in
        // HORIZONTAL gives OFF, and all five flags become false.
        magnetLineState = when (magnetLineState) {
            MagnetLineState.ALL -> MagnetLineState.VERTICAL
            MagnetLineState.VERTICAL -> MagnetLineState.HORIZONTAL
            MagnetLineState.HORIZONTAL -> MagnetLineState.OFF
            MagnetLineState.OFF -> MagnetLineState.ALL
        }
        AbstractManager.isMagnetEnable = magnetLineState in arrayOf(MagnetLineState.ALL, MagnetLineState.VERTICAL, MagnetLineState.HORIZONTAL)
        AbstractManager.isMagnetEnableForY = magnetLineState in arrayOf(MagnetLineState.ALL, MagnetLineState.HORIZONTAL)
        AbstractManager.isMagnetEnableForX = magnetLineState in arrayOf(MagnetLineState.ALL, MagnetLineState.VERTICAL)
        AbstractManager.isMagnetEnableForRotate = magnetLineState in arrayOf(MagnetLineState.ALL)
        AbstractManager.isMagnetEnableForScale = magnetLineState in arrayOf(MagnetLineState.ALL)
        updateMagnetView()
    }

    private fun switchMoveMethod() {
        // If the button is missing, the toggle does nothing and the crop view stays enabled
        // through the true fallback. Otherwise the crop view is enabled exactly when the button is
        // selected.
        moveMethodView?.isSelected = !(moveMethodView?.isSelected ?: true)
        baseView.findViewById<PhotoCropView?>(R.id.photo_crop_view)?.cropView?.isEnabled = moveMethodView?.isSelected
                ?: true
        baseView.imageView?.invalidate()
    }

    private fun updateGreedView() {
        // Resource 0 is used when there is no grid painter.
        greedView?.setImageResource(greedViewPainter?.getIconResId() ?: 0)
    }

    private fun updateMagnetView() {
        val magnet = when (magnetLineState) {
            MagnetLineState.ALL -> R.drawable.ic_edit_borders_magnet_selected
            MagnetLineState.VERTICAL -> R.drawable.ic_edit_borders_magnet_vertical
            MagnetLineState.HORIZONTAL -> R.drawable.ic_edit_borders_magnet_horizontal
            MagnetLineState.OFF -> R.drawable.ic_edit_borders_magnet_free
        }
        magnetView?.setImageResource(magnet)
    }

    enum class MagnetLineState {
        ALL, VERTICAL, HORIZONTAL, OFF
    }
}
