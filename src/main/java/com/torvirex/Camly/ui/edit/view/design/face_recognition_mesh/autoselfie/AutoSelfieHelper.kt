/*
 * Bitmap helpers for building and combining masks: a half-size mask whose alpha comes from red,
 * alpha blurring, Porter-Duff or opacity blending, and fitting into a box. The blending helpers
 * stretch the source over the whole target, so a source of another size is scaled, not cropped. A
 * null input ends in null or a no-op rather than an exception.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import kotlin.math.max

/**
 * Output is half the width and height by integer division (1001x600 gives 500x300), so the source
 * must be at least 2x2. With the red-to-alpha matrix, black becomes fully transparent and white
 * opaque.
 */
fun Bitmap?.blackToAlpha(): Bitmap? = if (this != null) {
    val resultPreBitmap = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888).apply { setHasAlpha(true) }
    val preClear = Canvas(resultPreBitmap)
    // Keeps RGB and takes the alpha from the red channel
    val matrixGS = ColorMatrix()
    matrixGS.set(floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f))
    val filter = ColorMatrixColorFilter(matrixGS)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        colorFilter = filter
        color = Color.RED
    }
    preClear.drawBitmap(this, Rect(0, 0, width, height), Rect(0, 0, resultPreBitmap.width, resultPreBitmap.height), paint)
    // Comes only after the draw above, which still reads the receiver.
    recycleSafe()

    resultPreBitmap.apply { setHasAlpha(true) }
} else null

fun Bitmap?.blendPorterDufMode(bitmap: Bitmap?, porterDuffMode: PorterDuff.Mode) {
    if (this == null || isRecycled) return
    if (bitmap == null || bitmap.isRecycled) return
    val canvas = Canvas(this)

    val maskPaint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        xfermode = PorterDuffXfermode(porterDuffMode)
    }
    val sourceRect = Rect(0, 0, bitmap.width, bitmap.height)
    val desRect = Rect(0, 0, canvas.width, canvas.height)
    // With DST_OUT, as exclude uses, the receiver is cleared wherever the stretched argument is
    // opaque.
    canvas.drawBitmap(bitmap, sourceRect, desRect, maskPaint)
}

/**
 * The result is a new ALPHA_8 bitmap of the same size holding only blurred alpha. Colour is
 * dropped, and the receiver itself is marked as having alpha.
 */
fun Bitmap?.blurAlpha(radius: Float, style: BlurMaskFilter.Blur): Bitmap? {
    if (this == null || isRecycled) return null
    setHasAlpha(true)
    val bitmapResult = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8).apply {
        setHasAlpha(true)
    }
    val canvas = Canvas(bitmapResult)
    val paint = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        // BlurMaskFilter rejects radii of zero or less, so they are raised to 1.
        maskFilter = BlurMaskFilter(max(radius, 1f), style)
    }
    canvas.drawBitmap(this, 0f, 0f, paint)
    return bitmapResult
}

fun Bitmap.drawBitmapWithAlpha(bitmapIn: Bitmap?, alpha01: Float?) {
    if (bitmapIn == null) return
    if (alpha01 == null) return
    val canvas = Canvas(this)
    val p = Paint().apply {
        isAntiAlias = true
        isFilterBitmap = true
        alpha = (alpha01.toDouble() * 255.0).toInt()
    }
    canvas.drawBitmap(bitmapIn, Rect(0, 0, bitmapIn.width, bitmapIn.height), Rect(0, 0, width, height), p)

}

fun Bitmap?.exclude(bitmap: Bitmap?): Unit? = this?.blendPorterDufMode(bitmap, PorterDuff.Mode.DST_OUT)

fun Bitmap?.recycleSafeNotEq(bitmap: Bitmap?) {
    // The same instance means it is still the one in use, so it is kept. Errors from recycle are
    // printed, not thrown.
    if (this === bitmap) return
    try {
        if (this != null && !isRecycled) recycle()
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}

fun Bitmap?.scaleInRect(sizeX: Int, sizeY: Int, filter: Boolean = true): Bitmap? = if (this == null || isRecycled) null else {
    // The smaller ratio keeps the aspect: 4000x3000 into 1000x1000 gives 0.25, so 1000x750. A
    // 500x250 source gives 2 and is enlarged to 1000x500.
    val scale = minOf(sizeX * 1f / width, sizeY * 1f / height)
    Bitmap.createScaledBitmap(this, (width * scale).toInt(), (height * scale).toInt(), filter)
}

fun Bitmap?.scaleInRect(maxSize: Int, filter: Boolean = true): Bitmap? = scaleInRect(maxSize, maxSize, filter)

/**
 * Scales a copy about the origin, so offsets shrink too: (10,20,30,40) times 0.5 is (5,10,15,20).
 */
internal operator fun RectF.times(scaleDown: Float): RectF = RectF(this).apply {
    left *= scaleDown
    right *= scaleDown
    top *= scaleDown
    bottom *= scaleDown
}
