/*
 * Immutable pair of values, covariant in both types, with data-class equality.
 */
package ru.zenberen.multidata

data class NTuple2<out T1, out T2>(
        val t1: T1,
        val t2: T2
)
