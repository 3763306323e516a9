/*
 * Immutable three-value holder; out variance lets subtype tuples stand for supertypes.
 */
package ru.zenberen.multidata

data class NTuple3<out T1, out T2, out T3>(
        val t1: T1,
        val t2: T2,
        val t3: T3
)
