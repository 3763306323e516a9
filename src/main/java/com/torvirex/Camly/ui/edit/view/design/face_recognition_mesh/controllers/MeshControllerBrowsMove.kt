/*
 * Shifts face-mesh vertices around each estimated eyebrow centre, with a push that fades to zero
 * at a radius taken from the eye spacing. apply reads the eye and mouth-corner landmarks from the
 * Face and places a brow centre above each eye. It then limits work to a box of mesh cells around
 * the brows and moves each vertex near a brow, editing mVerts in place. The four constructor
 * values set the horizontal and vertical push for each side, and percent sets its strength and
 * sign.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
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
 * Each move value multiplies one axis of the push for one brow, so 0 turns that axis off and a
 * negative value reverses it.
 */
class MeshControllerBrowsMove(
    val moveLeftX: Float,
    val moveRightX: Float,
    val moveLeftY: Float,
    val moveRightY: Float
) : MeshController() {

    override fun apply(
        mVerts: FloatArray,
        bitmapWidth: Int,
        bitmapHeight: Int,
        percent: Float,
        face: Face?,
        rect: Rect
    ) {
        // Without a face the vertices are left unchanged.
        if (face == null) {
            return
        }

        // Distance between the eyes, used to size the affected area
        val distance = face.landmarks?.find { it.type == Landmark.LEFT_EYE }?.position.let { leftEye ->
            face.landmarks?.find { it.type == Landmark.RIGHT_EYE }?.position.let { rightEye ->
                if (leftEye != null && rightEye != null) {
                    sqrt(
                        (leftEye.x - rightEye.x) * (leftEye.x - rightEye.x) +
                                (leftEye.y - rightEye.y) * (leftEye.y - rightEye.y)
                    )
                } else null
            }
        }
        // Half the eye spacing, or a tenth of the bitmap width if either eye is missing: eyes 100
        // px apart give 50, and an 800 px bitmap with no eyes gives 80.
        val radius =
            distance?.let { it / 2 } ?: (bitmapWidth * 1.0f / 10)

        // Brow centers: eye positions shifted away from the mouth corners
        val leftBrow =
            face.landmarks?.find { it.type == Landmark.LEFT_EYE }?.position + ((face.landmarks?.find { it.type == Landmark.LEFT_EYE }?.position - face.landmarks?.find { it.type == Landmark.LEFT_MOUTH }?.position) * 100f / 308f)
        // Each brow centre starts at the eye and moves 100/308 of the mouth-corner-to-eye vector
        // further from the mouth. Either brow may be null, and the branches below handle each
        // case.
        val rightBrow =
            face.landmarks?.find { it.type == Landmark.RIGHT_EYE }?.position + ((face.landmarks?.find { it.type == Landmark.RIGHT_EYE }?.position - face.landmarks?.find { it.type == Landmark.RIGHT_MOUTH }?.position) * 100f / 308f)

        val rotation = Math.toDegrees(face.eulerZ.toDouble()).toFloat()
        val m = Matrix()

        val meshWidth = MeshPresenter.WIDTH
        val meshHeight = MeshPresenter.HEIGHT

        // Scratch vector for the push, reused for every vertex.
        val dv = FloatArray(2)
        // Affected area, converted from bitmap to mesh coordinates
        val rect = when {
            // With no brow at all the whole mesh is scanned, but the loop below moves nothing.
            leftBrow == null && rightBrow == null -> {
                Rect(0, 0, meshWidth - 1, meshHeight - 1)
            }
            leftBrow == null -> {
                if (rightBrow == null) {
                    Rect(0, 0, meshWidth - 1, meshHeight - 1)
                } else {
                    val left = (rightBrow.x - radius).toInt()
                    val right = (rightBrow.x + radius).toInt()
                    val y1 = (rightBrow.y - radius).toInt()
                    val y2 = (rightBrow.y + radius).toInt()
                    Rect(left, y1, right, y2).apply {
                        // Bitmap pixels become mesh cells. Floor on left and top and ceil on right
                        // and bottom keep partly covered cells: with a 40-cell mesh on an 800 px
                        // bitmap, 150 px maps to cell 7.
                        this.left = floor(this.left * 1.0f * meshWidth / bitmapWidth).toInt()
                        this.right = ceil(this.right * 1.0f * meshWidth / bitmapWidth).toInt()
                        top = floor(top * 1.0f * meshHeight / bitmapHeight).toInt()
                        bottom = ceil(bottom * 1.0f * meshHeight / bitmapHeight).toInt()
                    }
                }
            }
            rightBrow == null -> {
                val left = (leftBrow.x - radius).toInt()
                val right = (leftBrow.x + radius).toInt()
                val y1 = (leftBrow.y - radius).toInt()
                val y2 = (leftBrow.y + radius).toInt()
                Rect(left, y1, right, y2).apply {
                    this.left = floor(this.left * 1.0f * meshWidth / bitmapWidth).toInt()
                    this.right = ceil(this.right * 1.0f * meshWidth / bitmapWidth).toInt()
                    top = floor(top * 1.0f * meshHeight / bitmapHeight).toInt()
                    bottom = ceil(bottom * 1.0f * meshHeight / bitmapHeight).toInt()
                }
            }
            else -> {
                // With both brows the box spans both centres plus the radius on every side.
                val calcMinX = min(leftBrow.x, rightBrow.x)
                val calcMaxX = max(leftBrow.x, rightBrow.x)

                val calcMinY = min(leftBrow.y, rightBrow.y)
                val calcMaxY = max(leftBrow.y, rightBrow.y)

                val left = (calcMinX - radius).toInt()
                val right = (calcMaxX + radius).toInt()
                val y1 = (calcMinY - radius).toInt()
                val y2 = (calcMaxY + radius).toInt()

                Rect(left, y1, right, y2).apply {
                    this.left = floor(this.left * 1.0f * meshWidth / bitmapWidth).toInt()
                    this.right = ceil(this.right * 1.0f * meshWidth / bitmapWidth).toInt()
                    top = floor(top * 1.0f * meshHeight / bitmapHeight).toInt()
                    bottom = ceil(bottom * 1.0f * meshHeight / bitmapHeight).toInt()
                }
            }
        }

        val dst = FloatArray(2)
        val rectWidth = meshWidth

        // Clamping keeps the inclusive loop bounds inside the grid even when a brow sits near the
        // image edge.
        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, meshWidth - 1)

        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, meshHeight - 1)

        val startV = rect.left
        val startH = rect.top
        val widthV = rect.right
        val widthH = rect.bottom

        var k = startV
        while (k <= widthV) {
            var m2 = startH
            while (m2 <= widthH) {
                // Each row has meshWidth + 1 vertices with two floats each: with meshWidth 10,
                // column 3 of row 2 starts at (2 * 11 + 3) * 2 = 50.
                val ind = ((m2 * (rectWidth + 1) + k) * 2)
                val xori = mVerts[ind]
                val yori = mVerts[ind + 1]
                dst[0] = 0f
                dst[1] = 0f
                var doTransform = false
                if (leftBrow != null || rightBrow != null) {
                    doTransform = true

                    // A missing brow counts as infinitely far, so the nearest brow is always one
                    // that exists.
                    val distE1 = if (leftBrow != null) {
                        if (leftBrow == null) Double.MAX_VALUE else {
                            sqrt(
                                ((leftBrow.x - xori) * (leftBrow.x - xori) + (leftBrow.y - yori) * (leftBrow.y - yori)).toDouble()
                            )
                        }
                    } else Double.MAX_VALUE

                    val distE2 = if (rightBrow != null) {
                        if (rightBrow == null) Double.MAX_VALUE else {
                            sqrt(
                                ((rightBrow.x - xori) * (rightBrow.x - xori) + (rightBrow.y - yori) * (rightBrow.y - yori)).toDouble()
                            )
                        }
                    } else Double.MAX_VALUE

                    if (distE1 == Double.MAX_VALUE && distE2 == Double.MAX_VALUE) doTransform = false
                    // Nearest brow drives the displacement
                    val fpos = if (distE1 < distE2) leftBrow else rightBrow

                    if (doTransform) {
                        var distRatio = 0.0f
                        // The vertical offset is multiplied by browsYScale before squaring, so the
                        // reach differs between the vertical and horizontal directions.
                        val dist = sqrt((
                                (fpos!!.x - xori) * (fpos.x - xori) +
                                        (fpos.y - yori) * browsYScale * ((fpos.y - yori) * browsYScale)
                                ))
                        var scale: Float

                        // Vertices beyond the radius stay put, and a vertex exactly on the centre
                        // also gets no push because dist is 0.
                        if (dist > radius) doTransform = false
                        else if (dist > 0) {
                            // Cubic falloff, 1 - (dist/radius)^3. Half the radius gives
                            // 0.875, and the edge gives 0, so the push fades out smoothly.
                            distRatio = 1.0f - dist / radius * dist / radius * dist / radius
                            // The raw push is the falloff times the radius, so a bigger face gets
                            // a bigger shift.
                            scale = distRatio * radius
                            dv[0] = scale
                            dv[1] = scale

                            if (fpos == leftBrow) {
                                dv[0] *= moveLeftX
                                dv[1] *= moveLeftY
                            } else {
                                dv[0] *= moveRightX
                                dv[1] *= moveRightY
                            }

                            // The push vector is rotated by the angle derived from face.eulerZ
                            // before it is applied.
                            m.setRotate(rotation)
                            m.mapVectors(dv, dv)
                            scale = distRatio
                            // This equals -percent / 2, so a positive percent pushes against the
                            // move values' direction.
                            val cur = -Math.signum(percent) * Math.abs(percent / 2)
                            // The falloff is applied a second time here, making the total weight
                            // the falloff squared. Example: radius 50, distRatio 0.875, move 1, no
                            // rotation and percent 0.4 give 0.875 × -0.2 × 43.75 ≈ -7.66.
                            dst[0] = scale * cur * dv[0]
                            dst[1] = scale * cur * dv[1]
                        }
                    }
                }
                // dst stays zero for vertices that were not moved, so writing it back always
                // leaves them unchanged.
                mVerts[ind + 0] = xori + dst[0]
                mVerts[ind + 1] = yori + dst[1]
                m2++
            }
            k++
        }
    }
}
