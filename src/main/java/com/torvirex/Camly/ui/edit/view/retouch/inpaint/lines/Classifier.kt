/*
 * Clusters a list by a caller-supplied distance. Groups grow through repeated sweeps, and a new
 * group is seeded from the first leftover element only after a sweep adds nothing.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint.lines

/**
 * Groups the elements so that each element closer than [maxDistance] to an existing group
 * joins the nearest group; otherwise a new group is started.
 */
fun <T> List<T>.classify(maxDistance: Double, distance: (T, T) -> Double): List<List<T>> {

    fun pointDistance(p1: T, p2: T) = distance(p1, p2)
    fun groupDistance(group: List<T>, p2: T) = group.map { pointDistance(it, p2) }.minOrNull()!!
    fun classificationDistance(c: List<List<T>>, p: T) = c.map { groupDistance(it, p) }.minOrNull()!!
    fun List<List<T>>.flatten() = flatMap { it }
    fun addNew(classification: MutableList<MutableList<T>>, p: T) = classification.add(mutableListOf(p))
    fun addToNearest(classification: MutableList<MutableList<T>>, p: T) =
        classification.minByOrNull { groupDistance(it, p) }!!.add(p)

    val notClassified = toMutableList()
    val classification = mutableListOf<MutableList<T>>()

    while (notClassified.size > 0) {
        // Elements that joined a group in the previous sweep are dropped here; if none were
        // dropped, the groups stopped growing. For example, 0, 1, 5 with maxDistance 2 gives [[0,
        // 1], [5]].
        if (! notClassified.removeAll(classification.flatten()))
            addNew(classification, notClassified.removeAt(0))

        for (point in notClassified) {
            if (classificationDistance(classification, point) < maxDistance)
                addToNearest(classification, point)
        }
    }

    return classification
}
