/*
 * Presents a mutable list of sticker controllers as RecyclerView rows and edits that list in place
 * when rows move, so any other holder of the same list sees the new order. A null list acts as
 * empty: the count is zero and moves do nothing. Deletions are handed to the fragment's image view
 * controller instead of being done here.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

class StickersAdapter(val controllers: MutableList<Controller>?, val context: Context, val baseView: BorderViewFragment?) : RecyclerView.Adapter<Holder>() {
    override fun getItemCount(): Int {
        return controllers?.size ?: 0
    }

    /**
     * Refreshes one row found by equality and ignores a null or absent controller.
     */
    fun invalidate(controller: Controller?) {
        if (controller == null) return
        val index = controllers?.indexOf(controller)
        if (index == null || index < 0) return
        notifyItemChanged(index)
    }

    /**
     * Example: with [A, B, C], moving A to C finds indexes 0 and 2, removes A to leave [B, C],
     * then inserts it at 2 to give [B, C, A], which matches notifyItemMoved(0, 2).
     */
    fun moveItem(from: Controller?, to: Controller?) {
        if (from == null || to == null) return
        val fromIndex: Int? = controllers?.indexOf(from)
        val targetIndex: Int? = controllers?.indexOf(to)
        if (fromIndex != null && targetIndex != null && fromIndex >= 0 && targetIndex >= 0) {
            controllers?.add(targetIndex, controllers.removeAt(fromIndex))
            notifyItemMoved(fromIndex, targetIndex)
        }
    }

    /**
     * Both positions must be valid for the list, since removeAt throws on an out-of-range index.
     */
    fun moveItem(fromPosition: Int?, toPosition: Int?) {
        if (fromPosition == null || toPosition == null) return
        controllers?.removeAt(fromPosition)?.let {
            controllers.add(toPosition, it)
            notifyItemMoved(fromPosition, toPosition)
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // getOrNull hands the holder null for a position past the end instead of throwing.
        holder.bind(controllers?.getOrNull(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(context).inflate(R.layout.view_edit_lights_border_recycler_item, parent, false), baseView)
    }

    fun removeItem(item: Controller?) {
        baseView?.imageView?.stickerController?.removeItem(item)
    }
}
