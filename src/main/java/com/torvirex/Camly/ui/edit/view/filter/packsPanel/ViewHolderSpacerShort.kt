/*
 * A holder that only inflates the short spacer layout; its bind leaves the view untouched.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.view.ViewGroup

import com.torvirex.Camly.R

class ViewHolderSpacerShort(parent: ViewGroup) : ViewHolderBase(R.layout.view_edit_filter_space_short, parent) {

    override fun bind(item: Any?, position: Int) {
    }
}
