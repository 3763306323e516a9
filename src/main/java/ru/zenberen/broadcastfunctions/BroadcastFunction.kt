/*
 * Combines several listeners into one no-argument function that calls each of them in list order.
 */
package ru.zenberen.broadcastfunctions

class BroadcastFunction(val listeners: List<() -> Unit>) : () -> Unit {
    override fun invoke() {
        for (listener in listeners) listener()
    }
}
