/*
 * Passes all three arguments to every listener in order and returns the first listener's result.
 * An empty list throws.
 */
package ru.zenberen.broadcastfunctions

class BroadcastFunction3<T0, T1, T2, R>(
    val listeners: List<(T0, T1, T2) -> R>
) : (T0, T1, T2) -> R {
    override fun invoke(p0: T0, p1: T1, p2: T2) =
        listeners.map { it(p0, p1, p2).also { return@map it } }.first()
}
