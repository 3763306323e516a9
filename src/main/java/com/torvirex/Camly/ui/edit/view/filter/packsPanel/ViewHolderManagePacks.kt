/*
 * Binds the manage-packs cell: a click passes the bound item to onClick, and touches go to the
 * shared hover listener.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.view.ViewGroup
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment

class ViewHolderManagePacks(parent: ViewGroup): ViewHolderBase(
        R.layout.view_edit_filter_pack_manage,
        parent
) {
    override fun bind(item: Any?, position: Int) {
        itemView.setOnClickListener{
            onClick(item)
        }
        itemView.setOnTouchListener(FilterApplayViewFragment.hoverListener)
    }
}
