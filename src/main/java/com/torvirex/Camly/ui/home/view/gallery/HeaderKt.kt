/*
 * Private Float helpers that clamp a value and raise it to a power.
 */
@file:JvmName("HeaderKt")

package com.torvirex.Camly.ui.home.view.gallery

import kotlin.math.pow

/**
 * If min exceeds max, min wins: min=5, max=1, value 3 gives 5.
 */
private fun Float.clamp(min: Float, max: Float): Float = maxOf(min, minOf(max, this))
/**
 * Computes in Double, then narrows the result to Float.
 */
private fun Float.pow(pow: Float): Float = this.toDouble().pow(pow.toDouble()).toFloat()
