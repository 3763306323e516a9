/*
 * Presents the sticker controllers in reverse order, so the last controller is the top row. Row
 * positions are turned back into controller indices by looking up the same objects in the sticker
 * controller's own list before a move. On the first bind that finds a sticker controller, one
 * listener is registered that refreshes the rows of the previous and the new current controller.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment

class StickersAdapter(val controllersIn: List<Controller>?,
                      val context: Context,
                      val baseView: DoubleExposureViewFragment?) : RecyclerView.Adapter<Holder>() {
    /**
     * A new reversed copy on every read; for controllers [A, B, C], row 0 is C.
     */
    val controllersInverted: List<Controller>?
        get() = controllersIn?.reversed()

    override fun getItemCount(): Int {
        return controllersInverted?.size ?: 0
    }

    fun invalidate(controller: Controller?) {
        controller?.let {
            // A missing controller or a null list gives -1, and then no row is notified.
            val index = controllersInverted?.indexOf(it) ?: -1
            if (index < 0) return
            notifyItemChanged(index)
        }
    }

    /**
     * With controllers [A, B, C] shown as [C, B, A], moving row 0 to row 1 looks up C and B, finds
     * indices 2 and 1, and moves 2 to 1; a position outside the list throws in get.
     */
    fun moveItem(fromPosition: Int?, toPosition: Int?) {
        val finalControllers = controllersInverted
        if (fromPosition != null && toPosition != null) {
            val actualControllers = baseView?.imageView?.stickerController?.controllers
            val from = actualControllers?.indexOf(finalControllers?.get(fromPosition))
            val to = actualControllers?.indexOf(finalControllers?.get(toPosition))
            if (from != null && to != null) {
                baseView?.imageView?.stickerController?.moveItem(from, to)
                notifyItemMoved(fromPosition, toPosition)
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Tried on every bind because the sticker controller may not exist yet; the flag keeps it
        // to a single registration.
        tryRegisterToOnCurrentItemChangedListeners()
        holder.bind(controllersInverted?.getOrNull(position))

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(context)
            .inflate(R.layout.view_edit_lights_double_exposure_recycler_item, parent, false)
        return Holder(v, baseView)
    }

    /**
     * The removal goes to the sticker controller only; this method sends no row notification
     * itself.
     */
    fun removeItem(item: Controller?) {
        baseView?.imageView?.stickerController?.removeItem(item)
    }

    var isRegisterToOnCurrentItemChangedListeners = false

    var previousSelectedController: Controller? = null
    fun tryRegisterToOnCurrentItemChangedListeners() {
        if (isRegisterToOnCurrentItemChangedListeners) return
        val stickerController = baseView?.imageView?.stickerController ?: return
        // The flag is set only once a sticker controller is found, so later binds retry while it
        // is missing.
        isRegisterToOnCurrentItemChangedListeners = true
        stickerController.addOnCurrentItemChangedListeners {
            val controllers = controllersInverted
            // A previous controller that is null or no longer listed gives -1 and is skipped.
            controllers?.indexOf(previousSelectedController)?.let { prevIndex ->
                if (prevIndex >= 0) notifyItemChanged(prevIndex)
            }
            previousSelectedController = stickerController.getCurentController()
            controllers?.indexOf(stickerController.getCurentController())?.let { newIndex ->
                if (newIndex >= 0) notifyItemChanged(newIndex)
            }
        }
    }
}
