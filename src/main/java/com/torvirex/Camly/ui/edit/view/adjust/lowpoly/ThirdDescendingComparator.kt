/*
 * Orders Triple values by their third Int, largest first, by swapping compareValues arguments.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lowpoly

class ThirdDescendingComparator<T> : java.util.Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues(
            (o1 as Triple<*, *, Int>).third,
            (o as Triple<*, *, Int>).third
        )
    }
}
