/*
 * Passes all five arguments to every listener in order and returns only the first listener's
 * result. An empty list throws NoSuchElementException.
 */
package ru.zenberen.broadcastfunctions

class BroadcastFunction5<T0, T1, T2, T3, T4, R>(
    val listeners: List<(T0, T1, T2, T3, T4) -> R>
) : (T0, T1, T2, T3, T4) -> R {
    override fun invoke(p0: T0, p1: T1, p2: T2, p3: T3, p4: T4) =
        listeners.map { it(p0, p1, p2, p3, p4).also { return@map it } }.first()
}
