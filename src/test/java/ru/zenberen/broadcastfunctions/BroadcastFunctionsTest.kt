/*
 * Checks that the infix broadcast joins functions so that, once the result is cast back to a
 * function type, the joined functions run in order.
 */
package ru.zenberen.broadcastfunctions

import org.junit.Assert.assertEquals
import org.junit.Test

class BroadcastFunctionsTest {
    @Test
    fun combiningTwoFunctionsGivesOneThatCallsBoth() {
        val calls = mutableListOf<String>()
        val combined: Any = { calls.add("first") } broadcast { calls.add("second") }
        (combined as? () -> Any?)?.invoke()
        assertEquals(listOf("first", "second"), calls)
    }

    @Test
    fun extendingABroadcastAddsTheListenerLast() {
        val calls = mutableListOf<Int>()
        val extended: Any = BroadcastFunction1<Int, Unit>(listOf { calls.add(it) }) broadcast { calls.add(it * 10) }
        (extended as? (Int) -> Any?)?.invoke(2)
        assertEquals(listOf(2, 20), calls)
    }
}
