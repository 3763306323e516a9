/*
 * Tells DiffUtil how two nullable lists of any element type differ. A null list counts as empty,
 * and the elements' own equals decides both whether two entries are the same item and whether
 * their contents match.
 */
package com.torvirex.Camly.ui.home.view.studio

import androidx.recyclerview.widget.DiffUtil

class MyDiffCallback<T>(
    val oldPersons: List<T>?,
    val newPersons: List<T>?
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldPersons?.size ?: 0

    override fun getNewListSize() = newPersons?.size ?: 0

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldPersons?.get(oldItemPosition) == newPersons?.get(newItemPosition)
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldPersons?.get(oldItemPosition)?.let {
            it == newPersons?.get(newItemPosition)
        } ?: false
    }

}
