/*
 * Immutable one-value holder; data class supplies equality, copy and component1.
 */
package ru.zenberen.multidata

data class NTuple1<out T1>(
        val t1: T1
)
