/*
 * A single group that holds one filter of each of the three types and starts collapsed unless told
 * otherwise.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

class VincentPack(var collapsed: Boolean = true) {
    var filters: MutableList<VincentFilter> = mutableListOf(
        VincentFilter(VincentFilter.TYPE_1),
        VincentFilter(VincentFilter.TYPE_2),
        VincentFilter(VincentFilter.TYPE_3)
    )

    /**
     * Any two packs are equal, whatever their state.
     */
    override fun equals(other: Any?): Boolean {
        return other is VincentPack
    }
}
