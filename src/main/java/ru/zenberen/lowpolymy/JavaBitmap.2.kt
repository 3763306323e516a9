package ru.zenberen.lowpolymy

import android.graphics.Color
import android.graphics.Rect

/**
 * Throws when min > max, so callers must pass the bounds in order.
 */
fun Int.clamp(min: Int, max: Int): Int {
    if (min > max) throw IllegalArgumentException("min must be <= max")
    if (this < min) return min
    return if (this > max) max else this
}

infix fun Rect.clamp(rect: Rect): Rect {
    return Rect(
        left.clamp(rect.left, rect.right),
        top.clamp(rect.top, rect.bottom),
        right.clamp(rect.left, rect.right),
        bottom.clamp(rect.top, rect.bottom)
    )
}

/**
 * Both right and bottom are visited; x is the outer loop, so columns run top to bottom.
 */
inline fun Rect.forEachPixel(block: (x: Int, y: Int) -> Unit) {
    for (x in left..right)
        for (y in top..bottom)
            block.invoke(x, y)
}

/**
 * Drops the first element whose running sum fails and everything after it. Example: [3, 4, 5] with
 * sum < 8 gives [3, 4] (sums 3, 7, 12).
 */
inline fun List<Long>.takeWhileSum(predicate: (sum: Long) -> Boolean): List<Long> {
    var sum = 0L
    return takeWhile {
        sum += it
        predicate(sum)
    }
}

inline fun LongArray.takeWhileSum(predicate: (sum: Long) -> Boolean): List<Long> {
    var sum = 0L
    return takeWhile {
        sum += it
        predicate(sum)
    }
}

val Int.red: Int
    get() = and(0xff0000) shr 16

val Int.green: Int
    get() = and(0xff00) shr 8

val Int.blue: Int
    get() = and(0xff)

/**
 * ushr keeps alpha in 0..255 even though the top bit is the sign bit.
 */
val Int.alpha: Int
    get() = and(0xff000000.toInt()) ushr 24

fun toColor(red: Int, green: Int, blue: Int) = Color.rgb(red, green, blue)

/**
 * Example: 5 from (0, 10) to (0, 100) gives 50.
 */
fun remap(value: Int, fromRange: Pair<Int, Int>, toRange: Pair<Int, Int>): Int {
    val clamped = value.clamp(fromRange.first, fromRange.second) - fromRange.first
    val range = fromRange.second - fromRange.first
    val toRanged = toRange.first + clamped * 1.0 / range * (toRange.second - toRange.first)
    return toRanged.toInt().clamp(toRange.first, toRange.second)
}

val Pair<Int, Int>.x: Int
    get() = first

val Pair<Int, Int>.y: Int
    get() = second
