/*
 * PaintPresenter connects the paint sub-toolbar of a BorderViewFragment to the PaintController of
 * that fragment's BorderImageView. initViews stores the fragment, finds the buttons and attaches
 * click handlers. Each handler changes controller state and then calls updateSelection, which
 * copies the mode and area visibility back into the buttons' isSelected flags. The controllers are
 * looked up again through baseView.imageView on every access, so a null fragment or image view
 * turns every action into a no-op. showPaint and hidePaint open or close the sub-toolbar and set
 * the mode to match.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.view.View
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem

open class PaintPresenter {
    var baseView: BorderViewFragment? = null
    private var toolbar_subpanel_paint: View? = null

    var paint_draw: View? = null
    var paint_erase: View? = null
    var paint_clear: View? = null
    var paint_inverse: View? = null
    var paint_settings: View? = null
    var paint_area_visibility: View? = null

    /**
     * Must run before the other methods do anything, because every controller lookup starts from
     * the baseView stored here.
     */
    fun initViews(baseView: BorderViewFragment) {
        this.baseView = baseView

        this.toolbar_subpanel_paint = baseView.findViewById(R.id.toolbar_subpanel_paint)
        val switcher_paint = baseView.findViewById<View>(R.id.switcher_paint)
        switcher_paint.setOnClickListener {
            baseView.switchToPaint()
        }
        switcher_paint.visibility = View.VISIBLE;

        // Registered only if the image view already has a sticker controller at this point;
        // otherwise no listener is added.
        stickerController?.addOnCurrentItemChangedListeners {
            onControllerSwiched()
        }

        paint_draw = baseView.findViewById(R.id.paint_draw)
        paint_erase = baseView.findViewById(R.id.paint_erase)
        paint_clear = baseView.findViewById(R.id.paint_clear)
        paint_inverse = baseView.findViewById(R.id.paint_inverse)
        paint_settings = baseView.findViewById(R.id.paint_settings)
        paint_area_visibility = baseView.findViewById(R.id.paint_area_visibility)

        paint_draw?.setOnClickListener {
            paintController?.let {
                // Toggle between paint and none: from paint it goes to none, and from erase or
                // none it goes to paint.
                it.mode = when (it.mode) {
                    PaintController.Mode.paint -> {
                        PaintController.Mode.none
                    }
                    else -> {
                        PaintController.Mode.paint
                    }
                }
            }
            updateSelection()
        }

        paint_erase?.setOnClickListener {
            paintController?.let {
                // Same toggle as for drawing, but for erase, so the two buttons can never both be
                // active.
                it.mode = when (it.mode) {
                    PaintController.Mode.erase -> {
                        PaintController.Mode.none
                    }
                    else -> {
                        PaintController.Mode.erase
                    }
                }
            }
            updateSelection()
        }

        paint_clear?.setOnClickListener {
            paintController?.clearPaint()
            // postInvalidate asks the image view to redraw so the cleared paint disappears from
            // the screen.
            imageView?.postInvalidate()
            updateSelection()
        }

        paint_inverse?.setOnClickListener {
            inverse()
        }

        paint_settings?.setOnClickListener {
            paintController?.showSettings()
            updateSelection()
        }

        paint_area_visibility?.setOnClickListener {
            paintController?.let {
                // Flips the flag that updateSelection copies into paint_area_visibility's selected
                // state.
                it.pointAreaVisibility = !it.pointAreaVisibility
            }
            updateSelection()
        }
    }

    fun onControllerSwiched() {

    }

    private fun inverse() {
        paintController?.inverse()
        imageView?.postInvalidate()
        updateSelection()
    }

    /**
     * With a null controller the mode is null, so both mode buttons end up unselected and the area
     * button shows false.
     */
    fun updateSelection() {
        paint_draw?.isSelected = when (paintController?.mode) {
            PaintController.Mode.paint -> {
                true
            }
            else -> {
                false
            }
        }

        paint_erase?.isSelected = when (paintController?.mode) {
            PaintController.Mode.erase -> {
                true
            }
            else -> {
                false
            }
        }

        // Clear and inverse are one-shot actions, so they are always shown as unselected.
        paint_clear?.isSelected = false
        paint_inverse?.isSelected = false

        paint_area_visibility?.isSelected = paintController?.pointAreaVisibility == true
    }

    fun showPaint() {
        imageView?.stickerController?.lastTouchUpdate()
        toolbar_subpanel_paint?.visibility = View.VISIBLE;
        // Opening the panel always starts in paint mode, so the draw button appears selected right
        // away.
        paintController?.mode = PaintController.Mode.paint
        updateSelection()
    }

    fun hidePaint() {
        toolbar_subpanel_paint?.visibility = View.GONE;
        paintController?.mode = PaintController.Mode.none
        updateSelection()
    }

    fun getContext(): Context? {
        return baseView?.context
    }

    /**
     * Read through imageView on every access rather than cached, so it always follows the
     * fragment's current image view.
     */
    val paintController: PaintController?
        get() = imageView?.paintController

    val stickerController: StickerController?
        get() = imageView?.stickerController

    fun getCurrentControllerPng(): ControllerItem? {
        return stickerController?.getCurentController()?.item
    }

    val imageView: BorderImageView?
        get() = this.baseView?.imageView
}
