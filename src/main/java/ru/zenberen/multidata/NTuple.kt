/*
 * Builds tuples by chaining infix calls and converts them to and from lists and the standard Pair
 * and Triple. `a then b then c` starts an NTuple2 and grows it by one element per call, up to
 * NTuple6. The `to` chain starts from the standard Pair and goes through Triple before NTuple4.
 * toList is defined only for receivers whose type arguments are all the same T.
 */
package ru.zenberen.multidata

infix fun <T1, T2> T1.then(t2: T2): NTuple2<T1, T2> = NTuple2(this, t2)
infix fun <T1, T2, T3> NTuple2<T1, T2>.then(t3: T3): NTuple3<T1, T2, T3> = NTuple3(t1, t2, t3)
infix fun <T1, T2, T3, T4> NTuple3<T1, T2, T3>.then(t4: T4): NTuple4<T1, T2, T3, T4> = NTuple4(t1, t2, t3, t4)
infix fun <T1, T2, T3, T4, T5> NTuple4<T1, T2, T3, T4>.then(t5: T5): NTuple5<T1, T2, T3, T4, T5> = NTuple5(t1, t2, t3, t4, t5)
infix fun <T1, T2, T3, T4, T5, T6> NTuple5<T1, T2, T3, T4, T5>.then(t6: T6): NTuple6<T1, T2, T3, T4, T5, T6> = NTuple6(t1, t2, t3, t4, t5, t6)

/**
 * The standard `a to b` already yields a Pair, so this overload makes `1 to 2 to 3` give Triple(1,
 * 2, 3).
 */
infix fun <T1, T2, T3> Pair<T1, T2>.to(t3: T3): Triple<T1, T2, T3> = Triple(first, second, t3)
infix fun <T1, T2, T3, T4> Triple<T1, T2, T3>.to(t4: T4): NTuple4<T1, T2, T3, T4> = NTuple4(first, second, third, t4)
infix fun <T1, T2, T3, T4, T5> NTuple4<T1, T2, T3, T4>.to(t5: T5): NTuple5<T1, T2, T3, T4, T5> = NTuple5(t1, t2, t3, t4, t5)
infix fun <T1, T2, T3, T4, T5, T6> NTuple5<T1, T2, T3, T4, T5>.to(t6: T6): NTuple6<T1, T2, T3, T4, T5, T6> = NTuple6(t1, t2, t3, t4, t5, t6)

/**
 * The result is typed List<Nothing>, so it fits any List<T> target.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun NTuple0.toList(): List<Nothing> = emptyList()

fun <T> NTuple1<T>.toList(): List<T> = listOf(t1)
fun <T> NTuple2<T, T>.toList(): List<T> = listOf(t1, t2)
fun <T> NTuple3<T, T, T>.toList(): List<T> = listOf(t1, t2, t3)
fun <T> NTuple4<T, T, T, T>.toList(): List<T> = listOf(t1, t2, t3, t4)
fun <T> NTuple5<T, T, T, T, T>.toList(): List<T> = listOf(t1, t2, t3, t4, t5)

inline fun <T1, T2> Pair<T1, T2>.toNTuple2(): NTuple2<T1, T2> = NTuple2(first, second)
inline fun <T1, T2, T3> Triple<T1, T2, T3>.toNTuple3(): NTuple3<T1, T2, T3> = NTuple3(first, second, third)
inline fun <T1, T2> NTuple2<T1, T2>.toPair(): Pair<T1, T2> = Pair(t1, t2)
inline fun <T1, T2, T3> NTuple3<T1, T2, T3>.toTriple(): Triple<T1, T2, T3> = Triple(t1, t2, t3)
