/*
 * Turns face landmark positions, given in bitmap pixels, into rectangles on the grid of
 * MeshPresenter, and measures eye-to-cheek spans on a detected Face. Each convertRectToMesh
 * overload takes one point, two points or a list of points and builds a box around them, padded by
 * distance on every side. It then scales the box by MeshPresenter.WIDTH/bitmapWidth and
 * MeshPresenter.HEIGHT/bitmapHeight. When no point is given, it returns the whole mesh. The Face
 * extensions return null when a needed landmark is absent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Builds a square of side 2*distance centred on point1. The result is not clamped, so a point near
 * an edge can give a negative left or top, or a right or bottom past the mesh size.
 */
fun convertRectToMesh(distance: Float, bitmapWidth: Int, bitmapHeight: Int, point1: PointF?) : Rect {
    return if (point1 == null) {
        // The full-mesh box uses the last index, WIDTH-1 and HEIGHT-1, as its right and bottom
        // edges.
        Rect(0,0,MeshPresenter.WIDTH-1,MeshPresenter.HEIGHT-1)
    } else {
        val innerRect = Rect(
            (point1.x - distance).toInt(),
            (point1.y - distance).toInt(),
            (point1.x + distance).toInt(),
            (point1.y + distance).toInt()
        )

        // The 1f factor makes the division happen in floats. Left and top are floored and right
        // and bottom are ceiled, so the scaled edges round outward. For example, with a
        // 400-pixel-wide bitmap, a pixel left of 80 becomes floor(WIDTH/5).
        innerRect.left = floor(1f * innerRect.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
        innerRect.right = ceil(1f * innerRect.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
        innerRect.top = floor(1f * innerRect.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
        innerRect.bottom = ceil(1f * innerRect.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()

        innerRect
    }
}
/**
 * Pads the bounding box of both points. If only one point is present, it hands off to the
 * single-point overload.
 */
fun convertRectToMesh(distance: Float, bitmapWidth: Int, bitmapHeight: Int, point1: PointF?, point2: PointF?) : Rect {
    return if (point1 == null && point2 == null) {
        Rect(0,0,MeshPresenter.WIDTH-1,MeshPresenter.HEIGHT-1)
    } else if (point1 == null) {
        if (point2 == null) Rect(0,0,MeshPresenter.WIDTH-1,MeshPresenter.HEIGHT-1)
        else convertRectToMesh(distance, bitmapWidth, bitmapHeight, point2)
    } else if (point2 == null) {
        convertRectToMesh(distance, bitmapWidth, bitmapHeight, point1)
    } else {
        val maxX = max(point1.x, point2.x)
        val minX = min(point1.x, point2.x)
        val maxY = max(point1.y, point2.y)
        val minY = min(point1.y, point2.y)
        val innerRect = Rect(
            (minX - distance).toInt(),
            (minY - distance).toInt(),
            (maxX + distance).toInt(),
            (maxY + distance).toInt()
        )

        innerRect.left = floor(1f * innerRect.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
        innerRect.right = ceil(1f * innerRect.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
        innerRect.top = floor(1f * innerRect.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
        innerRect.bottom = ceil(1f * innerRect.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()

        innerRect
    }
}
/**
 * A null list, an empty list or a list holding only nulls each yield the whole mesh.
 */
fun convertRectToMesh(distance: Float, bitmapWidth: Int, bitmapHeight: Int, points: List<PointF?>?) : Rect {
    return if ((points?.filterNotNull()?.size ?: 0) <= 0) {
        Rect(0,0,MeshPresenter.WIDTH-1,MeshPresenter.HEIGHT-1)
    } else {
        // For the max, a null entry is keyed as 0, and for the min it is keyed as bitmapWidth, so
        // a real point inside the bitmap wins over it. The elvis fallbacks take effect only when a
        // null entry is picked.
        val maxX = points?.maxByOrNull { it?.x ?: 0f }?.x ?: bitmapWidth.toFloat()
        val minX = points?.minByOrNull { it?.x ?: bitmapWidth.toFloat() }?.x ?: 0f
        val maxY = points?.maxByOrNull { it?.y ?: 0f }?.y ?: bitmapHeight.toFloat()
        val minY = points?.minByOrNull { it?.y ?: bitmapHeight.toFloat() }?.y ?: 0f

        val innerRect = Rect((minX - distance).toInt(), (minY - distance).toInt(), (maxX + distance).toInt(), (maxY + distance).toInt())

        innerRect.left = floor(1f * innerRect.left * MeshPresenter.WIDTH / bitmapWidth).toInt()
        innerRect.right = ceil(1f * innerRect.right * MeshPresenter.WIDTH / bitmapWidth).toInt()
        innerRect.top = floor(1f * innerRect.top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
        innerRect.bottom = ceil(1f * innerRect.bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()

        innerRect
    }
}
/**
 * Changes the given Rect in place and returns that same instance. It adds no padding.
 */
fun convertRectToMesh(innerRect: Rect, bitmapWidth: Int, bitmapHeight: Int) = innerRect.apply {
    left = floor(1f * left * MeshPresenter.WIDTH / bitmapWidth).toInt()
    right = ceil(1f * right * MeshPresenter.WIDTH / bitmapWidth).toInt()
    top = floor(1f * top * MeshPresenter.HEIGHT / bitmapHeight).toInt()
    bottom = ceil(1f * bottom * MeshPresenter.HEIGHT / bitmapHeight).toInt()
}

// Smaller of the two doubled eye-to-cheek distances
val Face?.checkHeight: Double?
    get() {
        // Uses the first landmark of each type. The span is the Euclidean eye-to-cheek distance
        // times 2.
        val leftEye = this?.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
        val leftCheek = this?.landmarks?.filter { it.type == Landmark.LEFT_CHEEK }?.firstOrNull()?.position
        val l = if (leftCheek != null && leftEye != null) {
             sqrt(((leftEye.x - leftCheek.x) * (leftEye.x - leftCheek.x) + (leftEye.y - leftCheek.y) * (leftEye.y - leftCheek.y)).toDouble()) * 2
        } else {
            null
        }

        val rightEye = this?.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position
        val rightCheek = this?.landmarks?.filter { it.type == Landmark.RIGHT_CHEEK }?.firstOrNull()?.position
        val r = if (rightCheek != null && rightEye != null) {
            sqrt(((rightEye.x - rightCheek.x) * (rightEye.x - rightCheek.x) + (rightEye.y - rightCheek.y) * (rightEye.y - rightCheek.y)).toDouble()) * 2
        } else {
            null
        }

        // Keeps whichever sides are present. For example, with eye-to-cheek distances of 30 and
        // 40, the doubled values are 60 and 80, and the result is 60. If neither side is present,
        // the result is null.
        return listOf(l, r).filterNotNull().minOrNull()
    }

/**
 * Gives the same value as the left term inside checkHeight.
 */
val Face?.checkHeightLeft: Double?
    get() {
        val leftEye = this?.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
        val leftCheek = this?.landmarks?.filter { it.type == Landmark.LEFT_CHEEK }?.firstOrNull()?.position
        return if (leftCheek != null && leftEye != null) {
            sqrt(((leftEye.x - leftCheek.x) * (leftEye.x - leftCheek.x) + (leftEye.y - leftCheek.y) * (leftEye.y - leftCheek.y)).toDouble()) * 2
        } else {
            null
        }
    }

/**
 * Mirrors checkHeightLeft, using the right eye and the right cheek.
 */
val Face?.checkHeightRight: Double?
    get() {
        val rightEye = this?.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position
        val rightCheek = this?.landmarks?.filter { it.type == Landmark.RIGHT_CHEEK }?.firstOrNull()?.position
        return if (rightCheek != null && rightEye != null) {
            sqrt(((rightEye.x - rightCheek.x) * (rightEye.x - rightCheek.x) + (rightEye.y - rightCheek.y) * (rightEye.y - rightCheek.y)).toDouble()) * 2
        } else {
            null
        }
    }
