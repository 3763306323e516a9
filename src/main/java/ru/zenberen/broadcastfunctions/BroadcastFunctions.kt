/*
 * Lets function values of the same arity and result type be joined with the infix broadcast into a
 * BroadcastFunction0 to BroadcastFunction5, which holds them as an ordered listeners list. The
 * overloads on plain function types start a two-element list. The overloads on a
 * BroadcastFunctionN build a new list from its listeners plus one more function, so a chain grows
 * one step at a time and the shown code never modifies an earlier object.
 */
package ru.zenberen.broadcastfunctions

/**
 * The receiver comes first, so f broadcast g gives listeners [f, g]; every arity below keeps this
 * order.
 */
infix fun <R> (() -> R).broadcast(t: () -> R): BroadcastFunction0<R> {
    return BroadcastFunction0(listOf(this, t))
}

infix fun <T0, R> ((T0) -> R).broadcast(t: (T0) -> R): BroadcastFunction1<T0, R> {
    return BroadcastFunction1(listOf(this, t))
}

infix fun <T0, T1, R> ((T0, T1) -> R).broadcast(t: (T0, T1) -> R): BroadcastFunction2<T0, T1, R> {
    return BroadcastFunction2(listOf(this, t))
}

infix fun <T0, T1, T2, R> ((T0, T1, T2) -> R).broadcast(t: (T0, T1, T2) -> R): BroadcastFunction3<T0, T1, T2, R> {
    return BroadcastFunction3(listOf(this, t))
}

infix fun <T0, T1, T2, T3, R> ((T0, T1, T2, T3) -> R).broadcast(t: (T0, T1, T2, T3) -> R): BroadcastFunction4<T0, T1, T2, T3, R> {
    return BroadcastFunction4(listOf(this, t))
}

infix fun <T0, T1, T2, T3, T4, R> ((T0, T1, T2, T3, T4) -> R).broadcast(t: (T0, T1, T2, T3, T4) -> R): BroadcastFunction5<T0, T1, T2, T3, T4, R> {
    return BroadcastFunction5(listOf(this, t))
}

infix fun <R> BroadcastFunction0<R>.broadcast(t: () -> R): BroadcastFunction0<R> {
    // Spreads the current listeners into a fresh list and appends t last; infix calls group left
    // to right, so f broadcast g broadcast h yields [f, g, h].
    return BroadcastFunction0(listOf(*listeners.toTypedArray(), t))
}

infix fun <T0, R> BroadcastFunction1<T0, R>.broadcast(t: (T0) -> R): BroadcastFunction1<T0, R> {
    return BroadcastFunction1(listOf(*listeners.toTypedArray(), t))
}

infix fun <T0, T1, R> BroadcastFunction2<T0, T1, R>.broadcast(t: (T0, T1) -> R): BroadcastFunction2<T0, T1, R> {
    return BroadcastFunction2(listOf(*listeners.toTypedArray(), t))
}

infix fun <T0, T1, T2, R> BroadcastFunction3<T0, T1, T2, R>.broadcast(t: (T0, T1, T2) -> R): BroadcastFunction3<T0, T1, T2, R> {
    return BroadcastFunction3(listOf(*listeners.toTypedArray(), t))
}

infix fun <T0, T1, T2, T3, R> BroadcastFunction4<T0, T1, T2, T3, R>.broadcast(t: (T0, T1, T2, T3) -> R): BroadcastFunction4<T0, T1, T2, T3, R> {
    return BroadcastFunction4(listOf(*listeners.toTypedArray(), t))
}

infix fun <T0, T1, T2, T3, T4, R> BroadcastFunction5<T0, T1, T2, T3, T4, R>.broadcast(t: (T0, T1, T2, T3, T4) -> R): BroadcastFunction5<T0, T1, T2, T3, T4, R> {
    return BroadcastFunction5(listOf(*listeners.toTypedArray(), t))
}
