/*
 * Calls every listener in order and returns the first one's result. An empty list throws.
 */
package ru.zenberen.broadcastfunctions

class BroadcastFunction0<R>(val listeners: List<() -> R>) : () -> R {
    override fun invoke() = listeners.map { it().also { return@map it } }.first()
}
