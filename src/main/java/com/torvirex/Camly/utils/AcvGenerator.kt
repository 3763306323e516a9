/*
 * Builds a curves byte stream from up to four point lists (rgb, red, green, blue), each a set of
 * 0..1 points. A missing list falls back to the identity line (0,0)-(1,1). All numbers are written
 * as big-endian 16-bit values: a header of 4 and the curve count 5, then one block per curve, then
 * a fixed fifth curve. The stream lives only inside createAcv, so each call returns independent
 * bytes.
 */
package com.torvirex.Camly.utils

import android.content.Context
import android.graphics.Point
import android.graphics.PointF

import java.io.ByteArrayOutputStream

class AcvGenerator(val context: Context) {

    /**
     * High byte first, then low byte. ByteArrayOutputStream.write keeps only the low 8 bits, so
     * values above 0xFFFF lose their top bits; 300 becomes 1, 44.
     */
    private fun writeShort(stream: ByteArrayOutputStream, value: Int) {
        stream.write(value shr 8)
        stream.write(value and 0xFF)
    }

    /**
     * Scales by 255 and truncates, so 0.5 becomes 127. For a repeated x, the first point in input
     * order wins, and the count covers only the points that survive.
     */
    private fun writeCurve(stream: ByteArrayOutputStream, points: Array<PointF>) {
        val pointList = points.map { point ->
            Point((255f * point.x).toInt(), (255f * point.y).toInt())
        }
        // The count is the number of distinct x values written.
        writeShort(stream, pointList.distinctBy { it.x }.size)
        // Only the first point for each x value is written
        pointList.distinctBy { it.x }.forEach { point ->
            writeShort(stream, point.y)
            // Each point is stored y first, then x.
            writeShort(stream, point.x)
        }
    }

    private fun writeShortArray(stream: ByteArrayOutputStream, array: IntArray) {
        for (i in array) {
            writeShort(stream, i)
        }
    }

    private fun writeByteArray(stream: ByteArrayOutputStream, array: IntArray) {
        for (i in array) {
            stream.write(i)
        }
    }

    private fun writeByte(stream: ByteArrayOutputStream, b: Int) {
        stream.write(b)
    }

    fun createAcv(
        rgb: Array<PointF>?,
        red: Array<PointF>?,
        green: Array<PointF>?,
        blue: Array<PointF>?
    ): ByteArray {
        val stream = ByteArrayOutputStream()
        // The count includes the fifth curve appended at the end, not only the four input curves.
        val curveCountCorrect = 5

        val rgbCurve = rgb ?: arrayOf(
            PointF(0f, 0f),
            PointF(1f, 1f),
        )
        val redCurve = red ?: arrayOf(
            PointF(0f, 0f),
            PointF(1f, 1f),
        )
        val greenCurve = green ?: arrayOf(
            PointF(0f, 0f),
            PointF(1f, 1f),
        )
        val blueCurve = blue ?: arrayOf(
            PointF(0f, 0f),
            PointF(1f, 1f),
        )

        writeShort(stream, 4)
        writeShort(stream, curveCountCorrect)

        writeCurve(stream, rgbCurve)
        writeCurve(stream, redCurve)
        writeCurve(stream, greenCurve)
        writeCurve(stream, blueCurve)

        // The fifth curve is a count of 2 followed by the points (0,0) and (255,255), laid out as
        // writeCurve would write an identity curve.
        writeShortArray(stream, intArrayOf(2, 0, 0, 255, 255))

        return stream.toByteArray()
    }
}
