/*
 * Passes the argument to every listener in order and returns the first result. An empty list
 * throws.
 */
package ru.zenberen.broadcastfunctions

class BroadcastFunction1<T0, R>(val listeners: List<(T0) -> R>) : (T0) -> R {
    override fun invoke(p0: T0) = listeners.map { it(p0).also { return@map it } }.first()
}
