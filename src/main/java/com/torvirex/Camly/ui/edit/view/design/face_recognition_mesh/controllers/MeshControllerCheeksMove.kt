/*
 * Displaces mesh vertices that lie near the detected cheeks of a face, changing the vertex array
 * in place. It first derives an influence radius from the eye-to-cheek landmark distances. It then
 * bounds the cheeks with that radius and converts the bound to mesh cell indices. Each vertex in
 * that bound, within the radius of its nearer cheek, is moved by a vector. The vector fades with
 * distance, is scaled per side and vertically, is rotated by the face's eulerZ, and is scaled by
 * percent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Holds the per-side horizontal factors and the shared vertical factor that scale each cheek's
 * displacement.
 */
class MeshControllerCheeksMove(val moveLeftX : Float, val moveRightX : Float, val moveY : Float) : MeshController() {

    /**
     * Vertices are compared directly with landmark positions, so mVerts is read in the same
     * coordinate space as the face landmarks.
     */
    override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight : Int, percent : Float, face: Face?, rect: Rect) {
        // Without a face nothing is moved.
        if(face == null) return

        // Radius of influence: the smaller eye-to-cheek distance, or a tenth of the bitmap width
        val cheekRadius = listOf(
                face.landmarks?.filter { it.type == Landmark.LEFT_EYE }?.firstOrNull()?.position?.let{ ep ->
                    face.landmarks?.filter { it.type == Landmark.LEFT_CHEEK }?.firstOrNull()?.position?.let{ cp ->
                        sqrt(((ep.x-cp.x).pow(2) + (ep.y-cp.y).pow(2)).toDouble()) * 2
                    }
                },
                face.landmarks?.filter { it.type == Landmark.RIGHT_EYE }?.firstOrNull()?.position?.let{ ep ->
                    face.landmarks?.filter { it.type == Landmark.RIGHT_CHEEK }?.firstOrNull()?.position?.let{ cp ->
                        sqrt(((ep.x-cp.x).pow(2) + (ep.y-cp.y).pow(2)).toDouble()) * 2
                    }
                }
        ).filterNotNull().minOrNull()?.let { (it / 2).toFloat() }?:(1f*bitmapWidth)/10f

        // Either cheek may be missing; each later step handles one, both or neither.
        val leftCheek: PointF? = face.landmarks?.filter { it.type == Landmark.LEFT_CHEEK }?.firstOrNull()?.position
        val rightCheek: PointF? = face.landmarks?.filter { it.type == Landmark.RIGHT_CHEEK }?.firstOrNull()?.position

        // The resulting value is passed to setRotate, which takes degrees, and rotates every
        // displacement vector.
        val eulerZ = Math.toDegrees(face.eulerZ.toDouble()).toFloat()

        val m = Matrix()

        // Area around the cheeks, converted to mesh cell coordinates
        val tmpRect = if(leftCheek==null && rightCheek==null) Rect(0,0,MeshPresenter.WIDTH-1,MeshPresenter.HEIGHT-1)
            else{
                // Each bitmap-space box is mapped to mesh cells with floor on left/top and ceil on
                // right/bottom, so partly covered cells are kept. For example, with bitmapWidth
                // 1000 and WIDTH 20, a left edge of 130 maps to floor(2.6) = 2.
                if(leftCheek == null) {
                    if(rightCheek == null) Rect(0,0,MeshPresenter.WIDTH-1,MeshPresenter.HEIGHT-1)
                    else {
                        Rect(
                                (rightCheek.x - cheekRadius).toInt(),
                                (rightCheek.y - cheekRadius).toInt(),
                                (rightCheek.x + cheekRadius).toInt(),
                                (rightCheek.y + cheekRadius).toInt()
                        ).also{
                            it.left = floor((it.left*1f*MeshPresenter.WIDTH/bitmapWidth)).toInt()
                            it.right = ceil((it.right*1f*MeshPresenter.WIDTH/bitmapWidth)).toInt()
                            it.top = floor((it.top*1f*MeshPresenter.HEIGHT/bitmapHeight)).toInt()
                            it.bottom = ceil((it.bottom*1f*MeshPresenter.HEIGHT/bitmapHeight)).toInt()
                        }
                    }
                } else {
                    if(rightCheek == null) {
                        Rect(
                                (leftCheek.x - cheekRadius).toInt(),
                                (leftCheek.y - cheekRadius).toInt(),
                                (leftCheek.x + cheekRadius).toInt(),
                                (leftCheek.y + cheekRadius).toInt()
                        ).also{
                            it.left = floor((it.left*1f*MeshPresenter.WIDTH/bitmapWidth)).toInt()
                            it.right = ceil((it.right*1f*MeshPresenter.WIDTH/bitmapWidth)).toInt()
                            it.top = floor((it.top*1f*MeshPresenter.HEIGHT/bitmapHeight)).toInt()
                            it.bottom = ceil((it.bottom*1f*MeshPresenter.HEIGHT/bitmapHeight)).toInt()
                        }
                    } else {
                        // With both cheeks, the box spans both cheeks plus the radius on every
                        // side.
                        Rect(
                                min(leftCheek.x, rightCheek.x).let{ it-cheekRadius }.toInt(),
                                min(leftCheek.y, rightCheek.y).let{ it-cheekRadius }.toInt(),
                                max(leftCheek.x, rightCheek.x).let{ it+cheekRadius }.toInt(),
                                max(leftCheek.y, rightCheek.y).let{ it+cheekRadius }.toInt()
                        ).also{
                            it.left = floor((it.left*1f*MeshPresenter.WIDTH/bitmapWidth)).toInt()
                            it.right = ceil((it.right*1f*MeshPresenter.WIDTH/bitmapWidth)).toInt()
                            it.top = floor((it.top*1f*MeshPresenter.HEIGHT/bitmapHeight)).toInt()
                            it.bottom = ceil((it.bottom*1f*MeshPresenter.HEIGHT/bitmapHeight)).toInt()
                        }
                    }
                }
            }

        // One offset buffer is reused for every vertex and reset before each use.
        val offset = floatArrayOf(0f,0f)

        val nmWidth = MeshPresenter.WIDTH
        // Clamping keeps x in 0..WIDTH-1 and y in 0..HEIGHT-1, so the boxes for the "whole mesh"
        // case and the landmark cases are bounded alike.
        tmpRect.left = max(tmpRect.left, 0)
        tmpRect.right = min(tmpRect.right, MeshPresenter.WIDTH-1)
        tmpRect.top = max(tmpRect.top, 0)
        tmpRect.bottom = min(tmpRect.bottom, MeshPresenter.HEIGHT-1)
        for (x in tmpRect.left..tmpRect.right) {
            for (y in tmpRect.top..tmpRect.bottom) {
                // Rows hold WIDTH+1 vertices, each stored as an x,y pair.
                val index = (y * (nmWidth + 1) + x) * 2
                val cx = mVerts[index + 0]
                val cy = mVerts[index + 1]
                var mv = floatArrayOf(0f,0f)
                offset[0] = 0f
                offset[1] = 0f
                if(leftCheek != null || rightCheek != null) {
                    val leftDist = if(leftCheek != null) sqrt(((leftCheek.x - cx).pow(2) + (leftCheek.y - cy).pow(2)).toDouble()) else Double.MAX_VALUE
                    val rightDist = if(rightCheek != null) sqrt(((rightCheek.x - cx).pow(2) + (rightCheek.y - cy).pow(2)).toDouble()) else Double.MAX_VALUE
                    // Both distances are MAX_VALUE only when neither cheek exists, which leaves
                    // the vertex unmoved.
                    if(!(leftDist==Double.MAX_VALUE && rightDist==Double.MAX_VALUE)) {
                        // The nearer cheek controls the vertex; on a tie the right cheek is
                        // chosen.
                        val controlPoint = if(leftDist < rightDist) leftCheek!! else rightCheek!!
                        val dist = sqrt((controlPoint.x - cx).pow(2) + (controlPoint.y - cy).pow(2))
                        // Vertices beyond the radius, or exactly on the cheek point, get a zero
                        // offset.
                        if (!(dist > cheekRadius) && !(dist <= 0)) {
                            // Falloff is 1 - (d/r)^3: at d = r/2 it is 0.875, and it reaches 0 at
                            // the radius edge.
                            val scl = 1f - dist / cheekRadius * dist / cheekRadius * dist / cheekRadius

                            mv[0] = cheekRadius * scl
                            mv[1] = cheekRadius * scl

                            // Only the horizontal factor depends on which cheek was chosen; the
                            // vertical factor is shared.
                            mv[0] *= if(controlPoint == leftCheek) moveLeftX else moveRightX
                            mv[1] *= moveY

                            m.setRotate(eulerZ)
                            m.mapVectors(mv, mv)

                            // This equals -percent/2 * scl, so the falloff is applied twice. With
                            // r = 40, scl = 0.875, factor 1 and percent 1, the x offset before
                            // rotation is 35 * -0.4375 ≈ -15.3.
                            val moveFactor = -sign(percent)*abs(percent/2f)*scl

                            offset[0] = mv[0] * moveFactor
                            offset[1] = moveFactor * mv[1]
                        }
                    }
                }
                // Unaffected vertices are rewritten with a zero offset.
                mVerts[index + 0] = cx+offset[0]
                mVerts[index + 1] = cy+offset[1]
            }
        }
    }
}
