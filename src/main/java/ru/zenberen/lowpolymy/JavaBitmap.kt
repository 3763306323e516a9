/*
 * Holds an image as a flat array of packed ARGB ints and runs in-place filters on it: auto levels,
 * blur, grey conversion, colour reduction, Laplacian edges, plus histograms and per-cell
 * brightest-point picks. A JavaBitmap is built from an Android Bitmap or a copy, transformed by
 * calls that overwrite its pixels, and turned back with toBitmap. Filters that read red alone
 * (colorDownMono, laplacian, dots) expect the grey image mono writes. Shared helpers below unpack
 * channels, clamp ints and rectangles, and remap ranges.
 */
package ru.zenberen.lowpolymy

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect

/**
 * Pixel (x, y) sits at pixels[x + y * width], one row after another; every filter overwrites
 * pixels rather than returning a new image.
 */
class JavaBitmap {
    var width: Int
    var height: Int
    /**
     * Its size must equal width * height; each constructor sets it so, and laplacian swaps in an
     * array of the same size.
     */
    var pixels = IntArray(0)

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
        pixels = IntArray(this.width * this.height)
    }

    /**
     * Bitmap.getPixels with stride width fills the array row by row, which matches the indexing
     * used by every method here.
     */
    constructor(bitmap: Bitmap) {
        width = bitmap.width
        height = bitmap.height
        pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    }

    /**
     * The pixel array is copied, so later filters on either object leave the other unchanged.
     */
    constructor(copy: JavaBitmap) {
        width = copy.width
        height = copy.height
        pixels = copy.pixels.copyOf()
    }

    /**
     * Inverse of toIndex for in-range indices: with width 10, index 23 gives (3, 2).
     */
    private fun indexToXY(index: Int): Pair<Int, Int> {
        return Pair(index % width, index / width)
    }

    /**
     * Coordinates outside the image are clamped to the nearest edge, so reads past a border repeat
     * the border pixel: with width 10, (-3, 2) becomes (0, 2), index 20.
     */
    private fun toIndex(x: Int, y: Int): Int {
        val xSafe: Int = when {
            x < 0 -> 0
            x >= width -> width - 1
            else -> x
        }
        val ySafe: Int = when {
            y < 0 -> 0
            y >= height -> height - 1
            else -> y
        }
        return xSafe + (ySafe * width)
    }

    /**
     * Stretches each channel on its own so that about percent of the counted pixels at each end
     * fall outside the new range and clip to 0 or 255; alpha is kept.
     */
    fun autoLevelsRGB(percent: Float) {
        if (percent >= 0.5) throw IllegalArgumentException("percent must be <0.5")
        val (hR, hG, hB) = histogram()

        // The limit counts only the pixels the histogram holds, so transparent ones are left out.
        // For example, 0.01 on a fully opaque 100x100 image gives 100 per tail.
        val sumLimitBottom = percent * hR.sum()

        // Index of the last bin whose running total is still under the limit; if the first bin
        // alone reaches it, the prefix is empty and the result is -1.
        val getMinIndex: (LongArray) -> Int = { histogram ->
            histogram.takeWhileSum { it < sumLimitBottom }.lastIndex
        }

        // Same search from bin 255 downward: a prefix of three bins from the top gives 255 - 2 =
        // 253.
        val getMaxIndex: (LongArray) -> Int = { histogram ->
            val fromTop = histogram.reversed().takeWhileSum { it < sumLimitBottom }
            255 - fromTop.lastIndex
        }

        val rangeR = Pair(getMinIndex(hR), getMaxIndex(hR))
        val rangeG = Pair(getMinIndex(hG), getMaxIndex(hG))
        val rangeB = Pair(getMinIndex(hB), getMaxIndex(hB))
        val outRange = Pair(0, 255)

        // Every pixel is remapped, counted or not; with rangeR (20, 230), red 125 gives 105 / 210
        // * 255 = 127.5, truncated to 127.
        pixels.forEachIndexed { index, color ->
            val r = color.getRed().remap(rangeR, outRange)
            val g = color.getGreen().remap(rangeG, outRange)
            val b = color.getBlue().remap(rangeB, outRange)
            pixels[index] = Color.argb(Color.alpha(color), r, g, b)
        }
    }

    /**
     * Blurs with triangle weights radius+1-|i| over 2*radius+1 neighbours, first along rows into
     * r, g, b, then along columns back into pixels; a radius below 1 leaves the image as it is.
     */
    fun blur(radius: Int) {
        if (radius < 1) return

        val w = this.width
        val h = this.height
        val pix: IntArray = this.pixels
        val widthMinus1 = w - 1
        val heightMinus1 = h - 1
        val size = w * h
        // Window length: radius 2 gives 5 taps weighted 1, 2, 3, 2, 1.
        val div = radius + radius + 1

        val r = IntArray(size)
        val g = IntArray(size)
        val b = IntArray(size)
        var index = 0

        // Caches clamped source offsets, sized for the longer side because the column pass reuses
        // it.
        val vmin = IntArray(Math.max(w, h))

        // divSum is radius+1 and the weights add up to divSum squared, so dvT[s] divides a
        // weighted sum by the total weight; radius 1 gives weight 4 and 1024 entries, enough for
        // 255 * 4. The table grows with the square of radius.
        val divSum = (div + 1) shr 1
        val tableSize = divSum * divSum * 256
        val dvT = IntArray(tableSize) { i -> i / (divSum * divSum) }

        // Ring buffer with the channel values of the pixels now inside the window.
        val stack = Array(div) { IntArray(3) }
        val radiusPlusOne = radius + 1

        for (y in 0 until h) {
            var rs = 0
            var gs = 0
            var bs = 0
            var r_in_sum = 0
            var g_in_sum = 0
            var b_in_sum = 0
            var rs_out_sum = 0
            var gs_out_sum = 0
            var bs_out_sum = 0

            // Primes the window for x = 0, repeating the first pixel for taps left of the row; the
            // out sums hold the left half with the centre, the in sums the right half.
            for (i in -radius..radius) {
                val p = pix[index + Math.min(widthMinus1, Math.max(i, 0))]
                val sir = stack[i + radius]
                sir[0] = (p and 0xff0000) shr 16
                sir[1] = (p and 0x00ff00) shr 8
                sir[2] = (p and 0x0000ff)

                val rbs = radiusPlusOne - Math.abs(i)
                rs += sir[0] * rbs
                gs += sir[1] * rbs
                bs += sir[2] * rbs
                if (i > 0) {
                    r_in_sum += sir[0]
                    g_in_sum += sir[1]
                    b_in_sum += sir[2]
                } else {
                    rs_out_sum += sir[0]
                    gs_out_sum += sir[1]
                    bs_out_sum += sir[2]
                }
            }

            var stackpointer = radius

            // Each step writes the current average, then slides the window one pixel right by
            // updating the weighted sum from the two half sums.
            for (x in 0 until w) {

                r[index] = dvT[rs]
                g[index] = dvT[gs]
                b[index] = dvT[bs]

                rs -= rs_out_sum
                gs -= gs_out_sum
                bs -= bs_out_sum

                // Slot of the pixel leaving on the left; it is reused for the pixel entering on
                // the right.
                val stackstart = stackpointer - radius + div
                var sir = stack[stackstart % div]

                rs_out_sum -= sir[0]
                gs_out_sum -= sir[1]
                bs_out_sum -= sir[2]

                // The entering column depends only on x, so it is computed on the first row and
                // read back on later rows.
                if (y == 0) {
                    vmin[x] = Math.min(x + radius + 1, widthMinus1)
                }
                val p = pix[y*w + vmin[x]]

                sir[0] = (p and 0xff0000) shr 16
                sir[1] = (p and 0x00ff00) shr 8
                sir[2] = (p and 0x0000ff)

                r_in_sum += sir[0]
                g_in_sum += sir[1]
                b_in_sum += sir[2]

                rs += r_in_sum
                gs += g_in_sum
                bs += b_in_sum

                // The new centre moves from the incoming half to the outgoing half.
                stackpointer = (stackpointer + 1) % div
                sir = stack[stackpointer]

                rs_out_sum += sir[0]
                gs_out_sum += sir[1]
                bs_out_sum += sir[2]

                r_in_sum -= sir[0]
                g_in_sum -= sir[1]
                b_in_sum -= sir[2]

                index++
            }
        }

        //  vertical pass
        var y: Int
        // Column pass over the row-blurred channels; reading from r, g, b while writing pixels
        // keeps results from feeding back.
        run {
            var x = 0
            while (x < w) {
                run {
                    var rs = 0
                    var gs = 0
                    var bs = 0
                    var r_out_sum: Int
                    var g_out_sum: Int
                    var b_out_sum: Int
                    var r_in_sum: Int
                    var g_in_sum: Int
                    var b_in_sum: Int
                    r_out_sum = 0
                    g_out_sum = 0
                    b_out_sum = 0
                    r_in_sum = 0
                    g_in_sum = 0
                    b_in_sum = 0
                    // yp walks row offsets from -radius; max(0, yp) repeats row 0 above the top,
                    // and stopping the increment at row heightMinus1 repeats the bottom row.
                    var yp = -radius * w
                    var i = -radius
                    while (i <= radius) {
                        y = Math.max(0, yp) + x
                        val sir = stack[i + radius]
                        sir[0] = r[y]
                        sir[1] = g[y]
                        sir[2] = b[y]
                        val rbs = radiusPlusOne - Math.abs(i)
                        rs += r[y] * rbs
                        gs += g[y] * rbs
                        bs += b[y] * rbs
                        if (i > 0) {
                            r_in_sum += sir[0]
                            g_in_sum += sir[1]
                            b_in_sum += sir[2]
                        } else {
                            r_out_sum += sir[0]
                            g_out_sum += sir[1]
                            b_out_sum += sir[2]
                        }
                        if (i < heightMinus1) {
                            yp += w
                        }
                        i++
                    }
                    var yi = x
                    var stackpointer = radius
                    y = 0
                    // Here y is the row index again; yi steps down column x one row at a time.
                    while (y < h) {
                        // Preserve alpha channel: ( 0xff000000 & pix[yi] )
                        pix[yi] = -0x1000000 and pix[yi] or
                                (dvT[rs] shl 16) or
                                (dvT[gs] shl 8) or
                                dvT[bs]
                        rs -= r_out_sum
                        gs -= g_out_sum
                        bs -= b_out_sum
                        val stackstart = stackpointer - radius + div
                        var sir = stack[stackstart % div]
                        r_out_sum -= sir[0]
                        g_out_sum -= sir[1]
                        b_out_sum -= sir[2]
                        // vmin now holds row offsets, filled during column 0 and reused by the
                        // other columns.
                        if (x == 0) {
                            vmin[y] = Math.min(y + radiusPlusOne, heightMinus1) * w
                        }
                        val p = x + vmin[y]
                        sir[0] = r[p]
                        sir[1] = g[p]
                        sir[2] = b[p]
                        r_in_sum += sir[0]
                        g_in_sum += sir[1]
                        b_in_sum += sir[2]
                        rs += r_in_sum
                        gs += g_in_sum
                        bs += b_in_sum
                        stackpointer = (stackpointer + 1) % div
                        sir = stack[stackpointer]
                        r_out_sum += sir[0]
                        g_out_sum += sir[1]
                        b_out_sum += sir[2]
                        r_in_sum -= sir[0]
                        g_in_sum -= sir[1]
                        b_in_sum -= sir[2]
                        yi += w
                        y++
                    }
                }
                x++
            }
        }
    }

    /**
     * Quantises the red channel into steps of 256 / colors and writes opaque grey; colors 4 gives
     * steps of 64, so red 200 becomes 192. colors must be 1 to 256, else the step or the division
     * is zero and an ArithmeticException is thrown.
     */
    fun colorDownMono(colors: Int, minColor: Int, maxColor: Int) {
        val part = 256 / colors
        pixels.forEachIndexed { index, color ->
            val c = (Color.red(color) / part) * part
            pixels[index] = toColor(c, c, c)
        }
    }

    /**
     * Splits the image into section-sized cells and returns, per cell, the position of its pixel
     * with the highest red above 0. With width 100 and section 30 there are 4 cells per row, so
     * (65, 40) lands in cell 2 + 1 * 4 = 6.
     */
    fun dots(section: Int): List<Pair<Int, Int>> {
        val dots = arrayOfNulls<Triple<Int, Int, Int>>(
            ((width / section) + 1) * ((height / section) + 1))
        forEachXY { x,y, color ->
            val foundIn = x / section + (y / section) * ((width / section) + 1)
            val value = color.getRed()
            // Only a strictly higher red replaces the kept pixel, so ties keep the first in
            // row-major order; cells with no red above 0 yield no point.
            if (value > 0) {
                dots[foundIn] =
                    dots[foundIn]?.run { if (third.getRed() < value) Triple(x,y,color) else this } ?:
                    Triple(x,y,color)
            }
        }
        return dots.filterNotNull().map { Pair(it.first, it.second) }
    }

    /**
     * Visits pixels in row-major order, matching the pixels layout.
     */
    fun forEachXY(function: (x: Int, y: Int, color: Int) -> Unit) {
        pixels.forEachIndexed { index, color -> function(indexToXY(index).first, indexToXY(index).second, color) }
    }

    /**
     * Clamps the rectangle into the image and visits it column by column, both right and bottom
     * inclusive; a rectangle fully outside shrinks onto the nearest edge pixels.
     */
    fun forRectXY(rect: Rect, function: (x: Int, y: Int, color: Int) -> Unit) {
        val clamped = rect.clamp(Rect(0,0,width-1,height-1))
        for (x in clamped.left..clamped.right) {
            for (y in clamped.top..clamped.bottom) {
                function(x, y, this[x,y])
            }
        }
    }

    /**
     * Out-of-range coordinates read the nearest edge pixel.
     */
    operator fun get(x: Int, y: Int): Int {
        return pixels[toIndex(x, y)]
    }

    /**
     * Fully transparent pixels are skipped, so bin totals can be less than width * height.
     */
    fun histogram() = run{
        val histoR = LongArray(256) {0}
        val histoG = LongArray(256) {0}
        val histoB = LongArray(256) {0}
        forEachXY { _, _, color ->
            if (Color.alpha(color) > 0) {
                histoR[Color.red(color)]++
                histoG[Color.green(color)]++
                histoB[Color.blue(color)]++
            }
        }
        Triple(histoR,histoG,histoB)
    }

    /**
     * Divides all three histograms by one shared maximum so the tallest bin becomes 1 and channels
     * keep their proportions; with no counted pixels every value is 0/0, which is NaN.
     */
    fun histogramFloat() = run{
        val (hR, hG, hB) = histogram()

        var maxValue = 0f
        hR.forEach { maxValue = maxOf(maxValue, it.toFloat())}
        hG.forEach { maxValue = maxOf(maxValue, it.toFloat())}
        hB.forEach { maxValue = maxOf(maxValue, it.toFloat())}

        val normalizeArray: (LongArray) -> FloatArray = { hist ->
            hist.map {it * 1f / maxValue}.toFloatArray()
        }
        Triple(normalizeArray(hR), normalizeArray(hG), normalizeArray(hB))
    }

    /**
     * Eight-neighbour Laplacian of the red channel, as an absolute value capped at 255, written as
     * opaque grey; borders reuse edge pixels through toIndex. Red 100 everywhere but one neighbour
     * at 200 gives 900 - 800 = 100.
     */
    fun laplacian() {
        // Results go to a copy so every neighbour read sees the original values.
        val linear = pixels.copyOf()
        forEachXY { x, y, color ->
            var sum=
                this[x-1,y].getRed() +
                this[x+1,y].getRed() +
                this[x,y-1].getRed() +
                this[x,y+1].getRed()
            sum += this[x-1,y-1].getRed() +
                    this[x+1,y-1].getRed() +
                    this[x-1,y+1].getRed() +
                    this[x+1,y+1].getRed()
            sum -= 8*color.getRed()
            if (sum<0) sum*=-1
            if (sum>255) sum=255
            linear[toIndex(x,y)] = toColor(sum, sum, sum)
        }
        pixels = linear
    }

    /**
     * Converts to grey with 0.299/0.587/0.114 weights, truncated, keeping alpha.
     */
    fun mono() : Pair<Int, Int>{
        var min = 255
        var max = 0
        pixels.forEachIndexed { index, color ->
            val rW = 0.299
            val gW = 0.587
            val bW = 0.114
            val avr = (rW*color.getRed()+gW*color.getGreen()+bW*color.getBlue()).toInt()
            min = minOf(min, avr)
            max = maxOf(max, avr)
            pixels[index] = Color.argb(Color.alpha(color), avr, avr, avr)
        }
        // The larger value comes first; with no pixels the pair stays (0, 255).
        return Pair(max, min)
    }

    /**
     * Out-of-range coordinates overwrite the nearest edge pixel instead of failing.
     */
    operator fun set(x: Int, y: Int, color: Int) {
        pixels[toIndex(x, y)] = color
    }

    /**
     * Builds a new ARGB_8888 bitmap on each call from the current pixels.
     */
    fun toBitmap(): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}

/**
 * Throws when the bounds are reversed; otherwise returns the nearest value inside min..max.
 */
fun Int.clamp(min: Int, max: Int): Int {
    if (min > max) throw IllegalArgumentException("min must be <= max")
    if (this < min) return min
    return if (this > max) max else this
}

/**
 * Clamps each edge on its own, so the result can be an empty or single-line rectangle on the
 * border.
 */
infix fun Rect.clamp(rect: Rect): Rect {
    return Rect(
        left.clamp(rect.left, rect.right),
        top.clamp(rect.top, rect.bottom),
        right.clamp(rect.left, rect.right),
        bottom.clamp(rect.top, rect.bottom)
    )
}

/**
 * Both right and bottom are inclusive, with x in the outer loop.
 */
inline fun Rect.forEachPixel(block: (x: Int, y: Int) -> Unit) {
    for (x in left..right)
        for (y in top..bottom)
            block.invoke(x, y)
}

/**
 * The running sum includes the current element, and the first element that fails the test is left
 * out: [3, 4, 5] with sum < 8 gives [3, 4].
 */
inline fun List<Long>.takeWhileSum(predicate: (sum: Long) -> Boolean): List<Long> {
    var sum = 0L
    return takeWhile {
        sum += it
        predicate(sum)
    }
}

/**
 * Same as the List version; LongArray.reversed() returns a List, which is why getMaxIndex uses
 * that overload.
 */
inline fun LongArray.takeWhileSum(predicate: (sum: Long) -> Boolean): List<Long> {
    var sum = 0L
    return takeWhile {
        sum += it
        predicate(sum)
    }
}

/**
 * Masks skip alpha, so the result is 0 to 255 whatever the alpha byte holds.
 */
fun Int.getRed(): Int = and(0xff0000) shr 16

fun Int.getGreen(): Int = and(0xff00) shr 8

fun Int.getBlue(): Int = and(0xff)

/**
 * ushr keeps the value unsigned, so an alpha byte of 0xff gives 255 rather than -1.
 */
val Int.alpha: Int
    get() = and(0xff000000.toInt()) ushr 24

/**
 * Color.rgb sets alpha to 255, so callers drop any transparency.
 */
fun toColor(red: Int, green: Int, blue: Int) = Color.rgb(red, green, blue)

/**
 * Example: 5.remap(0 to 10, 0 to 100) gives 50.
 */
fun Int.remap(fromRange: Pair<Int, Int>, toRange: Pair<Int, Int>): Int {
    // The input is clamped into fromRange first, and the truncated result clamped into toRange;
    // fromRange must not be reversed, or clamp throws.
    val clamped = clamp(fromRange.first, fromRange.second) - fromRange.first
    val range = fromRange.second - fromRange.first
    val toRanged = toRange.first + clamped * 1.0 / range * (toRange.second - toRange.first)
    return toRanged.toInt().clamp(toRange.first, toRange.second)
}

/**
 * Reads a Pair as a point, first as x and second as y.
 */
val Pair<Int, Int>.x: Int
    get() = first

val Pair<Int, Int>.y: Int
    get() = second
