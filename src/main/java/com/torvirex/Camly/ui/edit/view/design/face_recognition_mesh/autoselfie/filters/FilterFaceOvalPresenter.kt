/*
 * Draws a half-size overlay and feeds it to a blend filter: an oval around the selected face and
 * rectangles around every other detected face. init stores the faces, records the source size,
 * makes the scaled bitmap and selects the first face. updateCurrentFace redraws that same bitmap
 * in place and hands it to the filter. update only changes the blend mix once an overlay has been
 * drawn. onClick01 turns a 0..1 tap position into a face.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.DrawableFaceOval
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.DrawableFaceRect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.ImageViewMesh
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.maxSize
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.google.android.gms.vision.face.Face
import jp.co.cyberagent.android.gpuimage.GPUImageAlphaAntiPremultiplyBlendFilter

class FilterFaceOvalPresenter {

    /**
     * Blends the overlay bitmap over its input; update sets the mix strength.
     */
    var filter = GPUImageAlphaAntiPremultiplyBlendFilter(1f)

    private val drawableFaceRect by lazy { DrawableFaceRect() }
    private val drawableFaceOval by lazy { DrawableFaceOval() }


    private var bitmapSrc : Bitmap? = null
    private var bitmapScaled : Bitmap? = null
    private var faceOvals : Bitmap? = null
    private var bitmapSize : Pair<Int, Int>? = null
    private var faces : List<Face?>? = null
    private var faceCurrent: Face? = null

    /**
     * Face geometry is in source pixels, so the canvas is scaled by this factor to land on the
     * half-size bitmap.
     */
    private val scaleDown = .5f

    fun init(bitmapSrc: Bitmap?, faces : List<Face?>?, context: Context) {
        this.faces = faces
        if (bitmapSrc == null || bitmapSrc.isRecycled) {
            return
        }

        this.bitmapSrc = bitmapSrc
        this.bitmapSize = bitmapSrc.run { width to height }

        this.bitmapScaled = bitmapSrc.run { Bitmap.createScaledBitmap(this, (width * scaleDown).toInt(), (height * scaleDown).toInt(), true) }

        // firstOrNull gives null for an empty or null list, and updateCurrentFace then leaves the
        // current face unchanged.
        faces?.firstOrNull().run { updateCurrentFace(this) }
    }


    fun onClick01(x01Rect: Float, y01Rect: Float) : Face? {
        // Scales the 0..1 input by the source size. For example, (0.25, 0.5) on a 1000x800 source
        // becomes (250, 400), which is tested against each face rect.
        bitmapSize?.run {
            val x = x01Rect * first
            val y = y01Rect * second

            return faces
                    ?.filterNotNull()
                    ?.filter {
                        val rect = it.rect
                        rect.contains(x, y)
                    }
                    ?.firstOrNull()
        }
        return null
    }

    fun update(percentage: Float) {
        // Before the first overlay is drawn, the mix is ignored.
        if (faceOvals == null) return
        filter.setMix(percentage)
    }

    fun updateCurrentFace(face: Face?) {
        face ?: return
        faceCurrent = face
        // The face is stored even when init never got a usable bitmap, but nothing is drawn then.
        bitmapSize ?: return

        run {
            val bitmap = bitmapScaled ?: return@run
            if (bitmap.isRecycled) return@run

            // The stroke is 0.4% of the scaled bitmap's larger side, so a 1000 px side gives 4.
            val bw = .004f * bitmap.maxSize
            val canvas = Canvas(bitmap)

            // Clears the previous overlay, because the same bitmap is reused on each call.
            canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)

            canvas.concat(Matrix().apply {
                postScale(scaleDown, scaleDown)
            })


            faceCurrent?.run {
                canvas.save()
                val matrix = ImageViewMesh.countOvalMatrix(drawableFaceOval, this)

                // The oval is drawn through its own matrix, so the stroke width is mapped through
                // the inverse matrix to offset that matrix's scale.
                drawableFaceOval.strokeWidth = matrix.invert().mapRadius(bw)

                canvas.concat(matrix)
                drawableFaceOval.bounds = Rect(0, 0, drawableFaceOval.intrinsicWidth, drawableFaceOval.intrinsicHeight)
                drawableFaceOval.draw(canvas)
                canvas.restore()
            }

            // Skips the face just selected so it gets only the oval.
            faces
                    ?.filter { it != face }.orEmpty()
                    .filterNotNull()
                    .forEach {
                        val left = it.position.x
                        val top = it.position.y
                        val right = it.position.x + it.width
                        val bottom = it.position.y + it.height

                        val rect = RectF(left, top, right, bottom) .toRect()

                        drawableFaceRect.bounds = rect
                        drawableFaceRect.strokeWidth = bw
                        drawableFaceRect.draw(canvas)
                    }

            // Passes the same bitmap object again on each redraw.
            filter.setBitmap(bitmap, false)
            faceOvals = bitmap
        }
    }

}
