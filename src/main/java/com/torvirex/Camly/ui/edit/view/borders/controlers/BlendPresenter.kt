/*
 * Connects the nine blend-mode buttons of a border editing screen to the blend setting of the
 * sticker item that is currently selected. initViews must run first: it stores the fragment that
 * every getter reads through, finds the buttons and binds each one to a PorterDuff mode. A click
 * goes to setBlend, which records an undo/redo entry, writes the mode's string into the current
 * item's xfermodeString, requests a redraw and leaves only the clicked button selected. When the
 * sticker controller reports a new current item, updateSelection reads that string back and
 * highlights the matching button.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.view.View

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment

class BlendPresenter {

    /**
     * Set only by initViews, and every derived getter below goes through it, so they all give null
     * before that call.
     */
    var baseView: BorderViewFragment? = null

    var blend_normal: View? = null
    var blend_add: View? = null
    var blend_clear: View? = null
    var blend_darken: View? = null
    var blend_lighten: View? = null
    var blend_multiply: View? = null
    var blend_overlay: View? = null
    var blend_screen: View? = null
    var blend_xor: View? = null

    private var toolbar_subpanel_blends: View? = null



    fun getContext() = baseView?.context

    val imageView
        get() = baseView?.imageView

    val stickerController
        get() = imageView?.stickerController

    /**
     * This is the item that setBlend writes to and updateSelection reads from.
     */
    val currentControllerPng
        get() = stickerController?.getCurentController()?.item


    fun hideBlends() {
        toolbar_subpanel_blends?.visibility = View.GONE
    }

    fun updateBgBitmap(bitmap: Bitmap?) {
    }

    fun initViews(baseView: BorderViewFragment) {
        // This is assigned before the listener is registered, because stickerController is derived
        // from baseView and would still be null otherwise.
        this.baseView = baseView

        toolbar_subpanel_blends = baseView.findViewById(R.id.toolbar_subpanel_blends)

        val switcher_blendings = baseView.findViewById<View>(R.id.switcher_blendings)
        switcher_blendings.setOnClickListener {
            baseView.switchToBlend()
        }
        switcher_blendings.visibility = View.VISIBLE

        // Keeps the highlighted button in step with whichever item becomes current.
        stickerController?.addOnCurrentItemChangedListeners {
            updateSelection()
        }


        blend_normal = baseView.findViewById<View>(R.id.blend_normal)
        blend_add = baseView.findViewById<View>(R.id.blend_add)
        blend_clear = baseView.findViewById<View>(R.id.blend_clear)
        blend_darken = baseView.findViewById<View>(R.id.blend_darken)
        blend_lighten = baseView.findViewById<View>(R.id.blend_lighten)
        blend_multiply = baseView.findViewById<View>(R.id.blend_multiply)
        blend_overlay = baseView.findViewById<View>(R.id.blend_overlay)
        blend_screen = baseView.findViewById<View>(R.id.blend_screen)
        blend_xor = baseView.findViewById<View>(R.id.blend_xor)

        // The "normal" button is bound to DST_OVER, and updateSelection maps DST_OVER back to this
        // same button.
        blend_normal?.setOnClickListener { setBlend(it, PorterDuff.Mode.DST_OVER) }
        blend_add?.setOnClickListener { setBlend(it, PorterDuff.Mode.ADD) }
        blend_clear?.setOnClickListener { setBlend(it, PorterDuff.Mode.CLEAR) }
        blend_darken?.setOnClickListener { setBlend(it, PorterDuff.Mode.DARKEN) }
        blend_lighten?.setOnClickListener { setBlend(it, PorterDuff.Mode.LIGHTEN) }
        blend_multiply?.setOnClickListener { setBlend(it, PorterDuff.Mode.MULTIPLY) }
        blend_overlay?.setOnClickListener { setBlend(it, PorterDuff.Mode.OVERLAY) }
        blend_screen?.setOnClickListener { setBlend(it, PorterDuff.Mode.SCREEN) }
        blend_xor?.setOnClickListener { setBlend(it, PorterDuff.Mode.XOR) }

        // Sets the default highlight before any item's stored mode has been read.
        blend_normal?.isSelected = true
    }

    fun deselectAll() {
        blend_normal?.isSelected = false
        blend_add?.isSelected = false
        blend_clear?.isSelected = false
        blend_darken?.isSelected = false
        blend_lighten?.isSelected = false
        blend_multiply?.isSelected = false
        blend_overlay?.isSelected = false
        blend_screen?.isSelected = false
        blend_xor?.isSelected = false
    }

    fun setBlend(v: View?, mode: PorterDuff.Mode?) {
        val targetItem = currentControllerPng

        // oldValue is captured before the write below, so undo restores the value the item had
        // when the button was clicked. Both closures hold targetItem, so they act on this item
        // even if another item becomes current later.
        val oldValue = targetItem?.xfermodeString
        val newValue = mode?.toString()

        // Record the previous and new blend mode so the change can be undone
        baseView?.also {
            it.undoRedoPresenter?.addAction(UndoRedoModel.UndoRedoItem(undoAction = {
                targetItem?.xfermodeString = oldValue
            }, redoAction = {
                targetItem?.xfermodeString = newValue
            }))
        }

        currentControllerPng?.xfermodeString = mode.toString()
        // postInvalidate can be called from any thread, and the new mode shows on the next draw.
        imageView?.postInvalidate()
        // Clearing all nine buttons first leaves exactly one button highlighted.
        deselectAll()
        v?.isSelected = true
    }

    fun showBlends() {
        toolbar_subpanel_blends?.visibility = View.VISIBLE
    }

    fun updateSelection() {
        deselectAll()
        val blend = currentControllerPng?.xfermodeString
        // The stored string is compared with each mode's toString(). For example, a value equal to
        // MULTIPLY.toString() selects blend_multiply. A null or unmatched value leaves every
        // button deselected.
        when (blend) {
            PorterDuff.Mode.DST_OVER.toString() -> blend_normal?.isSelected = true
            PorterDuff.Mode.ADD.toString() -> blend_add?.isSelected = true
            PorterDuff.Mode.CLEAR.toString() -> blend_clear?.isSelected = true
            PorterDuff.Mode.DARKEN.toString() -> blend_darken?.isSelected = true
            PorterDuff.Mode.LIGHTEN.toString() -> blend_lighten?.isSelected = true
            PorterDuff.Mode.MULTIPLY.toString() -> blend_multiply?.isSelected = true
            PorterDuff.Mode.OVERLAY.toString() -> blend_overlay?.isSelected = true
            PorterDuff.Mode.SCREEN.toString() -> blend_screen?.isSelected = true
            PorterDuff.Mode.XOR.toString() -> blend_xor?.isSelected = true
        }
    }

}
