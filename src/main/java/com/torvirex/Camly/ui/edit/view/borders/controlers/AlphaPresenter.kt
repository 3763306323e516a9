/*
 * Ties an alpha seek bar to the currently selected sticker item of a border editor and records
 * each drag as an undo/redo action. initViews must run first: it stores the fragment, and the
 * context, image view, sticker controller and current item are all read through it on each access.
 * Seek bar position maps linearly to alpha from 0 to 1, and selection changes or showAlpha copy
 * the item's alpha back onto the bar.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.view.View
import android.widget.SeekBar
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem

open class AlphaPresenter {
    var baseView: BorderViewFragment? = null
    private var toolbar_subpanel_alpha: View? = null
    private var progressBar: SeekBar? = null

    val context: Context?
        get() = baseView?.context
    val stickerController: StickerController?
        get() = imageView?.stickerController
    val imageView: BorderImageView?
        get() = baseView?.imageView
    val currentControllerPng: ControllerItem?
        get() = stickerController?.getCurentController()?.item

    fun initViews(baseView: BorderViewFragment){
        this.baseView = baseView
        toolbar_subpanel_alpha = baseView.findViewById(R.id.toolbar_subpanel_alpha)
        progressBar = baseView.findViewById(R.id.toolbar_subpanel_alpha)

        baseView.findViewById<View>(R.id.switcher_alpha).also {
            it.setOnClickListener{
                baseView.switchToAlpha()
            }
            it.visibility = View.VISIBLE
        }

        // stickerController is read through the baseView assigned above, so the listener is
        // registered only if the fragment already has an image view with a controller.
        stickerController?.addOnCurrentItemChangedListeners {
            updateAlpha()
        }

        // Each drag of the seek bar is recorded as one undoable alpha change
        progressBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Holds the action being built across one drag; start sets undo, stop adds redo and
            // hands it on.
            private var action : UndoRedoModel.UndoRedoItem = UndoRedoModel.UndoRedoItem()
            private var pngItem: ControllerItem? = null

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: max 100, progress 40 gives alpha 0.4.
                    currentControllerPng?.alpha = progress*1.0f/(seekBar?.max?:progress)
                    imageView?.invalidate()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                pngItem = currentControllerPng
                // Local copies keep the lambdas bound to this drag's item and starting alpha even
                // after the field changes.
                val pngItem = pngItem
                val alpha: Float? = pngItem?.alpha
                action = UndoRedoModel.UndoRedoItem(
                    {
                        pngItem?.alpha = alpha ?: 1.0f
                        // The bar moves only if the restored item is still selected.
                        if (currentControllerPng == pngItem) progressBar?.progress = ((progressBar?.max?:0)*(alpha ?: 1.0f)).toInt()
                    },
                    null
                )
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                val pngItem = pngItem
                val alpha: Float? = pngItem?.alpha
                action.also {
                    it.redo = {
                        pngItem?.alpha = alpha ?: 1.0f
                        if (currentControllerPng == pngItem) progressBar?.progress = ((progressBar?.max?:0)*(alpha ?: 1.0f)).toInt()
                    }
                }
                baseView?.undoRedoPresenter?.addAction(action)
                // A fresh empty item keeps the next drag from sharing this one.
                action = UndoRedoModel.UndoRedoItem(null, null)
            }
        })
    }

    fun hideAlpha() {
        toolbar_subpanel_alpha?.visibility = View.GONE
    }
    fun showAlpha() {
        toolbar_subpanel_alpha?.visibility = View.VISIBLE
        updateAlpha()
    }

    private fun updateAlpha(){
        setAlpha(currentControllerPng?.alpha)
    }

    fun setAlpha(value: Float?){
        progressBar?.also {
            // Null alpha counts as fully opaque; for example, max 255 and alpha 0.5 set progress
            // 127.
            it.progress = (it.max * (value ?: 1.0f)).toInt()
        }
    }
}
