/*
 * Ties a percent slider to the alpha of the sticker item that is currently selected, and records
 * each drag as one undoable action. initViews must run first: it stores the fragment, finds the
 * slider and registers listeners on both the slider and the sticker controller. When a touch
 * starts, the item's alpha is captured into an undo closure. Each change rewrites the redo
 * closure. The debounced callback, or a change of selected item during the drag, hands the action
 * to the undo/redo presenter and clears it.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.view.View
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.ControllerItem
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.utils.view.PercentScroller

class AlphaPresenter {

    var baseView: DoubleExposureViewFragment? = null
    private var toolbar_subpanel_alpha: View? = null
    private var progressBar: PercentScroller? = null

    /**
     * Item that was selected when the current touch started, used to tell whether the selection
     * changed mid-drag.
     */
    private var pngItemOld: ControllerItem? = null

    /**
     * Action for the drag in progress; null once it has been handed over, so it is added at most
     * once.
     */
    private var action: UndoRedoModel.UndoRedoItem? = null

    val context: Context?
        get() = baseView?.getContext()

    val stickerController: StickerController?
        get() = imageView?.stickerController

    val imageView: DoubleExposureImageView?
        get() = baseView?.imageView

    val currentControllerPng: ControllerItem?
        get() = stickerController?.getCurentController()?.item


    fun showAlpha() {
        updateAlpha()
    }

    fun hideAlpha() {

    }

    private fun updateAlpha() {
        setAlpha(currentControllerPng?.getAlpha())
    }

    fun setAlpha(alpha: Float?) {
        // No selected item, or no alpha, shows the slider at full opacity, 1.0.
        progressBar?.setPercent((alpha ?: 1f).toDouble())
    }

    fun initViews(baseView: DoubleExposureViewFragment) {
        this.baseView = baseView

        toolbar_subpanel_alpha = baseView.findViewById<View>(R.id.toolbar_subpanel_alpha)
        // Same view id as toolbar_subpanel_alpha, so both fields hold the same view, seen here as
        // a PercentScroller.
        progressBar = baseView.findViewById<View>(R.id.toolbar_subpanel_alpha) as PercentScroller?

        baseView.findViewById<View>(R.id.switcher_alpha).setOnClickListener(View.OnClickListener {
            baseView.switchToAlpha()
        })

        progressBar?.setFromZero(true)
        progressBar?.setCountItems(10)

        // Moves the slider to the newly selected item's alpha whenever the selection changes.
        stickerController?.addOnCurrentItemChangedListeners {
            updateAlpha()
        }


        progressBar?.setListenerOnChangeDebounced(object : PercentScroller.ListenerOnChangeDebounced {
            override fun onPercentChangeDebounced(percent: Double) {
                if (action != null) {
                    baseView.undoRedoPresenter?.addAction(action!!)
                }
                action = null
            }
        })

        progressBar?.setListener(object : PercentScroller.Listener {
            override fun onStartTouch() {
                pngItemOld = currentControllerPng

                val pngItem = pngItemOld
                val f = pngItem?.getAlpha()
                // Captures the item and its starting alpha, so undo restores that item even if
                // another is selected later; the slider only moves if that item is still current.
                val undo: Function0<Unit> = {
                    pngItem?.setAlpha(f ?: 1f)

                    if (currentControllerPng == pngItem) {
                        progressBar?.setPercent((f ?: 1f).toDouble())
                    }
                }

                // Redo starts equal to undo and is replaced on the first change.
                action = UndoRedoModel.UndoRedoItem(undo, undo)
            }

            override fun onEndTouch() {

            }

            override fun onPercentChanged(percent: Double) {
                currentControllerPng?.setAlpha(percent.toFloat())
                imageView?.postInvalidateSingle()

                if (pngItemOld == currentControllerPng) {
                    val pngItem = pngItemOld

                    // Rebuilt on every change so redo holds the last value, e.g. dragging 0.3 to
                    // 0.7 makes redo set 0.7.
                    action?.redo = {
                        pngItem?.setAlpha(percent.toFloat())

                        if (currentControllerPng == pngItem) {
                            progressBar?.setPercent(percent)
                        }
                    }

                } else {
                    // Selection changed mid-drag: the action is closed early, and later changes in
                    // this drag go unrecorded because action is null.
                    if (action != null) {
                        baseView.undoRedoPresenter?.addAction(action!!)
                    }
                    action = null
                }

            }
        })
    }
}
