/*
 * View holder for the divider shown with a collapsed pack. Binding tints the root ImageView with
 * the divider's pack colour, and any other item is ignored.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.view.ViewGroup
import android.widget.ImageView

import com.torvirex.Camly.R

class ViewHolderCollapsePackDivider
    (parent: ViewGroup)
    : ViewHolderBase(R.layout.view_edit_filter_collapse_pack_divider, parent) {

    override fun bind(item: Any?, position: Int) {
        (item as? CollapsePackDivider)?.let { collapsePackDivider ->
            val packColor = collapsePackDivider.color

            (itemView as? ImageView)?.setColorFilter(packColor)
        }
    }

}
