/*
 * Connects the paint toolbar of a double exposure fragment to the PaintController reached through
 * that fragment's image view. initViews must run first: it stores the fragment, which every
 * derived getter reads, and it attaches a click listener to each button. Each listener either
 * changes the controller's mode or runs an action such as clear or inverse. It then calls
 * updateSelection, which copies the controller state back onto the buttons' selected flags.
 * showPaint and hidePaint open or close the subpanel and switch the mode between paint and none.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment

class PaintPresenter {
    var switcher_paint: View? = null
    private var toolbar_subpanel_paint: View? = null

    var baseView: DoubleExposureViewFragment? = null

    /**
     * These getters are resolved again on every access through baseView. They stay null until
     * initViews runs, and they follow whatever image view the fragment holds at that moment.
     */
    val context: Context? get() = baseView?.context

    val imageView: DoubleExposureImageView?
        get() = baseView?.imageView

    val stickerController: StickerController?
        get() = imageView?.stickerController

    val paintController: PaintController?
        get() = imageView?.paintController

    /**
     * Null if any link in the chain is null.
     */
    val currentControllerPng: ControllerItem?
        get() = stickerController?.getCurentController()?.item

    var paint_draw: View? = null
    var paint_wand: View? = null
    var paint_wand_erase: View? = null
    var paint_draw_none: View? = null
    var paint_erase: View? = null
    var paint_clear: View? = null
    var paint_inverse: View? = null
    var paint_area_visibility: View? = null
    var paint_settings: View? = null


    /**
     * Ids not found leave their fields null, and the safe calls then skip those listeners without
     * failing.
     */
    fun initViews(baseView: DoubleExposureViewFragment) {
        this.baseView = baseView

        toolbar_subpanel_paint = baseView.findViewById(R.id.toolbar_subpanel_paint)
        switcher_paint = baseView.findViewById(R.id.switcher_paint)
        switcher_paint?.setOnClickListener {
            baseView.switchToPaint()
        }
        switcher_paint?.visibility = View.VISIBLE


        // The listener is registered only if the image view and its sticker controller already
        // exist at this point.
        stickerController?.addOnCurrentItemChangedListeners {
            onControllerSwiched()
        }
        paint_draw = baseView.findViewById(R.id.paint_draw)
        paint_wand = baseView.findViewById(R.id.paint_wand)
        paint_wand_erase  = baseView.findViewById(R.id.paint_wand_erase)
        paint_draw_none = baseView.findViewById(R.id.paint_draw_none)
        paint_erase = baseView.findViewById(R.id.paint_erase)
        paint_clear = baseView.findViewById(R.id.paint_clear)
        paint_inverse = baseView.findViewById(R.id.paint_inverse)
        paint_settings = baseView.findViewById(R.id.paint_settings)
        paint_area_visibility = baseView.findViewById(R.id.paint_area_visibility)

        // Each mode button toggles its mode. Tapping the button of the active mode returns to
        // none, so paint becomes none, while erase becomes paint.
        paint_draw?.setOnClickListener {
            paintController?.apply {
                mode = if (mode == PaintController.Mode.paint) {
                    PaintController.Mode.none
                } else PaintController.Mode.paint
            }
            updateSelection()
        }
        paint_wand?.setOnClickListener {
            paintController?.apply {
                mode = if (mode == PaintController.Mode.wand) PaintController.Mode.none
                    else PaintController.Mode.wand
            }
            updateSelection()
        }
        paint_wand_erase?.setOnClickListener {
            paintController?.apply {
                mode = if (mode == PaintController.Mode.wand_erase) PaintController.Mode.none
                else PaintController.Mode.wand_erase
            }
            updateSelection()
        }
        // Sets none unconditionally, unlike the toggling buttons.
        paint_draw_none?.setOnClickListener { paintController?.mode = PaintController.Mode.none
            updateSelection()
        }
        paint_erase?.setOnClickListener {
            paintController?.apply {
                mode = if (mode == PaintController.Mode.erase) PaintController.Mode.none
                else PaintController.Mode.erase
            }
            updateSelection()
        }
        paint_clear?.setOnClickListener {
            // The redraw request is needed so that the cleared paint disappears from the screen.
            paintController?.clearPaint()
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
            // Flips the flag: true becomes false, and false or null becomes true. With no
            // controller, the assignment is skipped.
            paintController?.pointAreaVisibility = paintController?.pointAreaVisibility != true
            updateSelection()
            imageView?.postInvalidateSingle()
        }
    }

    /**
     * Shares the clear button's pattern: act, redraw, then refresh the button states.
     */
    private fun inverse(){
        paintController?.inverse()
        imageView?.postInvalidate()
        updateSelection()
    }

    /**
     * Mode holds a single value, so at most one of the five mode buttons is selected at a time.
     * Clear and inverse are actions and are always shown unselected. With no controller, every
     * flag here is false.
     */
    fun updateSelection(){
        paint_draw_none?.isSelected = paintController?.mode == PaintController.Mode.none
        paint_draw?.isSelected = paintController?.mode == PaintController.Mode.paint
        paint_wand?.isSelected = paintController?.mode == PaintController.Mode.wand
        paint_wand_erase?.isSelected = paintController?.mode == PaintController.Mode.wand_erase
        paint_erase?.isSelected = paintController?.mode == PaintController.Mode.erase
        paint_clear?.isSelected = false
        paint_inverse?.isSelected = false
        paint_area_visibility?.isSelected = paintController?.pointAreaVisibility == true
    }

    /**
     * Resetting the mode to none keeps the view from taking paint input while the panel is hidden.
     */
    fun hidePaint() {
        switcher_paint?.isSelected = false
        toolbar_subpanel_paint?.visibility = View.GONE
        paintController?.mode = PaintController.Mode.none
        updateSelection()
    }

    /**
     * Opening the panel always starts in paint mode, whatever mode was active before.
     */
    fun showPaint() {
        switcher_paint?.isSelected = true
        stickerController?.lastTouchUpdate()
        toolbar_subpanel_paint?.visibility = View.VISIBLE
        paintController?.mode = PaintController.Mode.paint
        updateSelection()
    }

    fun onControllerSwiched() {
    }

}
