/*
 * Passes both arguments to every listener in order and returns the first result. An empty list
 * throws.
 */
package ru.zenberen.broadcastfunctions

class BroadcastFunction2<T0, T1, R>(val listeners: List<(T0, T1) -> R>) : (T0, T1) -> R {
    override fun invoke(p0: T0, p1: T1) = listeners.map { it(p0, p1).also { return@map it } }.first()
}
