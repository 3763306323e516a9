/*
 * Binds the header entry of the Vincent pack. A tap passes the pack to onClick, and raw touches go
 * to the shared hoverListener. The label, colour and paid badge follow the same scheme as the
 * filter entries.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.view.View
import android.view.ViewGroup

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment

class ViewHolderVincentPacks(parent: ViewGroup) : ViewHolderBase(R.layout.view_edit_filter_pack_tensor_paint, parent) {

    override fun bind(item: Any?, position: Int) {
        val item = item as? VincentPack

        itemView.setOnClickListener { onClick(item) }
        itemView.setOnTouchListener(FilterApplayViewFragment.hoverListener)

        paidView?.visibility = View.GONE

        textView?.text = context.resources.getString(R.string.filters_tensor_paint_button)
        textView?.setBackgroundColor(PacksAdapter.VINCENT_COLOR)

        paidView?.visibility = if (isSubscriptionPurchased()) View.GONE else View.VISIBLE

        // The splitter shows unless the pack is known to be expanded, so a null item also shows
        // it.
        collapseSplitter?.visibility =
            if (item?.collapsed == false) View.GONE else View.VISIBLE

        collapseSplitter?.setColorFilter(PacksAdapter.VINCENT_COLOR)
    }
}
