/*
 * Uses the view_edit_filter_space layout and binds nothing, attaching no listeners or data.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.view.ViewGroup
import com.torvirex.Camly.R

class ViewHolderSpacer(parent: ViewGroup): ViewHolderBase(
        R.layout.view_edit_filter_space,
        parent
) {
    override fun bind(item: Any?, position: Int) {
    }
}
