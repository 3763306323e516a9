/*
 * Warps a face mesh around the jaw outline. Each mesh vertex inside the padded bounding box of the
 * FACE contour is shifted along the line to the midpoint of the mouth corners, by an amount that
 * fades with its distance to the nearest contour point. The effect radius comes from the eye
 * landmarks. mVerts is changed in place, so repeated calls add up.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.PointF
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Displaces mesh vertices near the face contour along the line to the midpoint of the mouth
 * corners.
 */
class MeshControllerJawScale(val scale: Float) :
    MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: android.graphics.Rect
    ) {
        if (face == null) {
            return
        }
        val leftEye = face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position
        val rightEye =
            face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position
        // The effect radius is half the distance between the eyes. Without both, a tenth
        // of the bitmap width is used, e.g. 100 for a 1000 px bitmap.
        val r = if (leftEye != null && rightEye != null) {
            sqrt(((leftEye.x - rightEye.x) * (leftEye.x - rightEye.x) + (leftEye.y - rightEye.y) * (leftEye.y - rightEye.y)).toDouble()) / 2.0
        } else {
            null
        }
        val effectR = (r ?: (bitmapWidth.toFloat() * 1f / 10f)).toFloat()

        val leftMouth = face.landmarks?.filter { it.type == Landmark.LEFT_MOUTH }?.getOrNull(0)?.position
        val rightMouth = face.landmarks?.filter { it.type == Landmark.RIGHT_MOUTH }?.getOrNull(0)?.position
        // The mouth-corner midpoint is the target of every shift; if this expression yields null,
        // the method returns and no vertex moves.
        val centerPos =
            (leftMouth + rightMouth)/2f ?: return
        val contourPoints =
            face.contours?.filter { it.type == Contour.FACE }?.map { it.positions?.toList() ?: emptyList() }?.flatMap { it }
                ?.toMutableList()?.filterNotNull()

        // Only points of the FACE contour are used. With none, the mesh is left untouched.
        contourPoints?.takeIf { it.size > 0 }?.let { points ->
            val faceWidth = 2 * effectR
            val rect = if (points.filterNotNull().isEmpty()) {
                android.graphics.Rect(0, 0, MeshPresenter.WIDTH - 1, MeshPresenter.HEIGHT - 1)
            }
            else {
                // Bounding box of the contour points, padded by faceWidth on every side in bitmap
                // pixels, then mapped to mesh grid cells. Left and top round down and right and
                // bottom round up, so cells that are only partly covered are included. For
                // example, left 250 px on a 1000 px bitmap with WIDTH 40 gives cell 10.
                android.graphics.Rect(
                    ((points.minBy { it!!.x }?.x ?: 0f) - faceWidth).toInt(),
                    ((points.minBy { it!!.y }?.y ?: 0f) - faceWidth).toInt(),
                    ((points.maxBy { it!!.x }?.x ?: bitmapWidth.toFloat()) + faceWidth).toInt(),
                    ((points.maxBy { it!!.y }?.y ?: bitmapHeight.toFloat()) + faceWidth).toInt()
                ).apply {
                    this.left =
                        floor((this.left.toFloat() * MeshPresenter.WIDTH.toFloat()) / bitmapWidth.toFloat()).toInt()
                    this.right = ceil((this.right.toFloat() * MeshPresenter.WIDTH.toFloat()) / bitmapWidth.toFloat()).toInt()
                    this.top =
                        floor((this.top.toFloat() * MeshPresenter.HEIGHT.toFloat()) / bitmapHeight.toFloat()).toInt()
                    this.bottom = ceil((this.bottom.toFloat() * MeshPresenter.HEIGHT.toFloat()) / bitmapHeight.toFloat()).toInt()
                }
            }

            // pull mesh vertices near the face contour towards the mouth center
            val d = FloatArray(2) { 0f }
            val w: Int = MeshPresenter.WIDTH
            // The range is clamped to the grid, so padding that runs past the image edge cannot
            // index outside mVerts.
            for (x in rect.left.coerceAtLeast(0)..rect.right.coerceAtMost(
                MeshPresenter.WIDTH - 1
            )) {
                for (y in rect.top.coerceAtLeast(0)..rect.bottom.coerceAtMost(
                    MeshPresenter.HEIGHT - 1
                )) {
                    // Each row holds WIDTH + 1 vertices of two floats each, so x = 3, y = 2 with
                    // WIDTH = 10 gives 2 * (3 + 22) = 50.
                    val index = 2 * (x + y * (w + 1))
                    val X = mVerts[index + 0]
                    val Y = mVerts[index + 1]
                    var dx: Float
                    var dy: Float
                    d[0] = 0f
                    d[1] = 0f
                    if (points.size > 0) {
                        // Searches every contour point for the one nearest this vertex; its
                        // distance decides whether the vertex moves and how far.
                        val closest = points.minBy { contour ->
                            contour?.let {
                                sqrt(((it.x - X) * (it.x - X) + (it.y - Y) * (it.y - Y)).toDouble())
                            } ?: Double.MAX_VALUE
                        }
                        val radius = closest?.let { sqrt(((closest.x - X) * (closest.x - X) + (closest.y - Y) * (closest.y - Y)).toDouble()).toFloat() }
                            ?: 0f
                        // Only vertices at a distance in (0, effectR] move. The falloff s = 1 -
                        // (radius/effectR)^3 is 1 at the contour and 0 at the edge; for example,
                        // radius 25 with effectR 50 gives s = 0.875.
                        if (!(radius > effectR) && !(radius <= 0)) {
                            val s = 1.0f - radius / effectR * radius / effectR * radius / effectR
                            val dv = PointF().apply { set(centerPos.x - X, centerPos.y - Y) }
                            // A unit vector toward the mouth center, scaled by s * effectR, so s
                            // enters the final shift twice.
                            val dv1 = (dv / dv.length())!!.times(s)!!.times(effectR)!!

                            // A positive percent pushes the vertex away from the mouth center.
                            // With percent 1, effectR 50 and s 0.875, the shift is 0.875 * 50 *
                            // 0.5 * 0.875, about 19.1.
                            val amount =
                                -sign(percent) * abs(percent / 2f) * s
                            dx = dv1.x * amount
                            dy = dv1.y * amount
                            d[0] = dx
                            d[1] = dy
                        }
                    }
                    mVerts[index + 0] += d[0]
                    mVerts[index + 1] += d[1]
                }
            }
        }
    }
}
