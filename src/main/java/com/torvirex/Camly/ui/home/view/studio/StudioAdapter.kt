/*
 * Holds the studio items shown in a RecyclerView, loaded from StudioManager in reverse of the
 * returned order, both on construction and on each updateItems call. updateItems swaps the list
 * contents and lets DiffUtil with MyDiffCallback send granular change events based on
 * StudioItem.equals.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class StudioAdapter(
    context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val items: MutableList<StudioItem> = mutableListOf()

    init {
        updateItems(context)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? StudioViewHolder)?.bind(items[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = StudioViewHolder(parent)

    fun updateItems(context: Context) {
        // The copy is taken before items is cleared, because the same list object is refilled in
        // place.
        val prevData = ArrayList(items)
        val newData = StudioManager(context).getStudioItems()?.reversed()

        if(prevData == newData) return

        items.clear()
        items.addAll(newData!!)

        DiffUtil.calculateDiff(MyDiffCallback(prevData, newData))
            .dispatchUpdatesTo(this)
    }

}
