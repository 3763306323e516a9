/*
 * Builds a separate displacement layer for each of five facial effects (smile, nose, mouth, eye,
 * lens) on a 101 by 101 grid in bitmap pixels, then sums them into one mesh for
 * GPUImageMeshFilter. init must run first; it sets the bitmap, which builds every layer, and the
 * face list. Each updateX call walks the faces and sets currentFace for each one. update computes
 * that face's fresh warp from the unwarped grid, merge adds its offset to the layer, and
 * updateResult rewrites the summed mesh inside that face's rectangle and hands it to the filter.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Bitmap
import android.graphics.Rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshController
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerEyeScale2
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerLense
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthScale2
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthSmile
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerNoseScale
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerNoseScale2
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.torvirex.Camly.utils.Utils
import com.google.android.gms.vision.face.Face
import jp.co.cyberagent.android.gpuimage.GPUImageMeshFilter
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class FilterMeshPresenter_old {

    /**
     * Receives the summed mesh at the end of each updateResult.
     */
    val filter = GPUImageMeshFilter()

    var currentFace: Face? = null
    /**
     * Each updateX call walks this list and reassigns currentFace per face, so afterwards
     * currentFace holds the last face.
     */
    var faces: List<Face>? = null
    var bitmap: Bitmap? = null
        set(value) {
            field = value
            // Every layer starts as a copy of the unwarped grid, so all offsets are zero until an
            // updateX call runs.
            if (value != null) {
                meshAtBitmapOrig = createMesh(value.width, value.height, 101, 101)
                meshAtBitmapSmile = meshAtBitmapOrig?.copyOf()
                meshAtBitmapNose = meshAtBitmapOrig?.copyOf()
                meshAtBitmapMouth = meshAtBitmapOrig?.copyOf()
                meshAtBitmapEye = meshAtBitmapOrig?.copyOf()
                meshAtBitmapLense = meshAtBitmapOrig?.copyOf()
                meshAtBitmapResult = meshAtBitmapOrig?.copyOf()
            }
        }
    /**
     * Reference grid; the offset of every layer is its difference from this array.
     */
    private var meshAtBitmapOrig: FloatArray? = null
    private var meshAtBitmapSmile: FloatArray? = null
    private var meshAtBitmapNose: FloatArray? = null
    private var meshAtBitmapMouth: FloatArray? = null
    private var meshAtBitmapEye: FloatArray? = null
    private var meshAtBitmapLense: FloatArray? = null
    private var meshAtBitmapResult: FloatArray? = null


    /**
     * Points here are in bitmap pixels: with imageWidth 800 and 101 points per row, point 50 sits
     * at x 400.
     */
    private fun createMesh(imageWidth: Int, imageHeight: Int,  widthPointsCount: Int, heightPointsCount: Int): FloatArray {
        val sizeFloat = 2 // meshPoints[] = { X1, Y1,  X2, Y2,  X3, Y3, ..., XN, YN }

        val countPoints = widthPointsCount * heightPointsCount;
        val meshPoints = FloatArray(countPoints * sizeFloat)

        for (j in 0 until heightPointsCount) {
            for (i in 0 until widthPointsCount) {

                val index = (j * widthPointsCount + i) * sizeFloat

                meshPoints[index + 0] = i * 1.0f / (widthPointsCount - 1) * imageWidth
                meshPoints[index + 1] = j * 1.0f / (heightPointsCount - 1) * imageHeight
            }
        }
        return meshPoints;
    }


    /**
     * Mutates currentFace.rect from pixels into grid cells, using floor on left and top and ceil
     * on right and bottom. bitmap must be non-null whenever currentFace is, or the !! throws.
     */
    private fun getRect(): Rect? {
        return currentFace?.rect?.let {
            it.left = floor(MeshPresenter.WIDTH * it.left / bitmap!!.width).toFloat()
            it.right = ceil(MeshPresenter.WIDTH * it.right / bitmap!!.width).toFloat()
            it.top = floor(MeshPresenter.HEIGHT * it.top / bitmap!!.height).toFloat()
            it.bottom = ceil(MeshPresenter.HEIGHT * it.bottom / bitmap!!.height).toFloat()
            it.toRect()
        }
    }

    private fun update(percentage: Float, controller: MeshController): FloatArray? {
        // When the face, bitmap or rect is missing, the unwarped grid itself is returned, and
        // merge then adds a zero offset for that face onto an existing layer.
        val face = currentFace ?: return meshAtBitmapOrig
        val bitmap = bitmap ?: return meshAtBitmapOrig
        val meshAtBitmapOrig: FloatArray = meshAtBitmapOrig ?: return null
        val rect: Rect = getRect() ?: return meshAtBitmapOrig

        // Each face's warp starts from the unwarped grid, not from a layer, so the controller
        // never sees offsets from earlier faces.
        val temp1: FloatArray = meshAtBitmapOrig.copyOf()

        controller.apply(temp1, bitmap.width, bitmap.height, percentage, face, rect)

        return temp1
    }

    private fun updateResult() {
        val rect: Rect = getRect() ?: return
        val bitmap = this.bitmap ?: return

        val meshAtBitmapResult: FloatArray = meshAtBitmapResult ?: return
        val meshAtBitmapSmile: FloatArray = meshAtBitmapSmile ?: return
        val meshAtBitmapOrig: FloatArray = meshAtBitmapOrig ?: return
        val meshAtBitmapNose: FloatArray = meshAtBitmapNose ?: return
        val meshAtBitmapMouth: FloatArray = meshAtBitmapMouth ?: return
        val meshAtBitmapEye: FloatArray = meshAtBitmapEye ?: return
        val meshAtBitmapLense: FloatArray = meshAtBitmapLense ?: return


        // Only cells inside the current face's clamped rect are rewritten; the rest of
        // meshAtBitmapResult keeps what earlier calls wrote there.
        rect.left = max(rect.left, 0)
        rect.right = min(rect.right, MeshPresenter.WIDTH - 1)
        rect.top = max(rect.top, 0)
        rect.bottom = min(rect.bottom, MeshPresenter.HEIGHT - 1)

        for (x in rect.left .. rect.right) {
            for (y in rect.top..rect.bottom) {

                val index = (y * (MeshPresenter.WIDTH + 1) + x) * 2

                // The result is orig plus the offsets of all five layers: with orig 400, smile
                // 404, eye 397 and the other layers at 400, the point becomes 400 + 4 - 3 = 401.
                meshAtBitmapResult[index] = meshAtBitmapOrig[index] +
                        meshAtBitmapSmile[index] - meshAtBitmapOrig[index] +
                        meshAtBitmapNose[index] - meshAtBitmapOrig[index] +
                        meshAtBitmapMouth[index] - meshAtBitmapOrig[index] +
                        meshAtBitmapEye[index] - meshAtBitmapOrig[index] +
                        meshAtBitmapLense[index] - meshAtBitmapOrig[index]


                meshAtBitmapResult[index + 1] = meshAtBitmapOrig[index + 1] +
                        meshAtBitmapSmile[index + 1] - meshAtBitmapOrig[index + 1] +
                        meshAtBitmapNose[index + 1] - meshAtBitmapOrig[index + 1] +
                        meshAtBitmapMouth[index + 1] - meshAtBitmapOrig[index + 1] +
                        meshAtBitmapEye[index + 1] - meshAtBitmapOrig[index + 1] +
                        meshAtBitmapLense[index + 1] - meshAtBitmapOrig[index + 1]
            }
        }

        // Passes the same 101 by 101 grid size that the bitmap setter builds.
        filter.setMesh(meshAtBitmapResult, bitmap.width, bitmap.height, 101, 101)
    }

    private fun merge(prev: FloatArray?, next: FloatArray?): FloatArray? {
        // Adds next's offset onto prev: with orig 400, prev 410 and next 395, the result is 410 -
        // 5 = 405. A null orig or prev returns next unchanged.
        val orig = meshAtBitmapOrig ?: return next
        if (prev == null || next == null) return next
        return FloatArray(next.size) { prev[it] + next[it] - orig[it] }
    }

    fun init(bitmapSrc: Bitmap?, faces: List<Face>?) {
        this.bitmap = bitmapSrc
        this.faces = faces
        // Must be called before any updateX; currentFace starts at the first face.
        this.currentFace = faces?.firstOrNull()
    }

    fun updateEye(percentage: Float) {
        // updateResult must run inside the loop. Each pass adds this face's deformation to
        // meshAtBitmapEye, and the result keeps the earlier faces' rects.
        faces?.filterNotNull()?.forEachIndexed { i, face ->
            currentFace = face
            // Passing null for the first face restarts the layer from that face's fresh warp, so a
            // later call with a new percentage replaces the eye warp instead of stacking it on the
            // previous call's.
            meshAtBitmapEye = merge(if (i == 0) null else meshAtBitmapEye, update(percentage, MeshControllerEyeScale2(0.0f, 0.3f)))
            updateResult()
        }
    }

    fun updateLense(percentage: Float) {
        var percentage2 = percentage

        // Strength scaling uses currentFace, which is the first face after init and the last face
        // after any update loop, and the result applies to every face below. A null face, or a
        // missing or recycled bitmap, leaves percentage unchanged.
        currentFace?.let { currentFace ->
            bitmap?.takeIf { !it.isRecycled }?.let { bm ->
                val current = (1.0f * currentFace.width) / bm.width
                if (current < LENSE_MIN_FACE_PERCENT) {
                    percentage2 *= 0f
                } else if (current < LENSE_MAX_FACE_PERCENT) {
                    // Between the thresholds, the factor comes from Utils.range, which maps
                    // current from the LENSE_MIN..LENSE_MAX span onto 0..1.
                    percentage2 *= Utils.range(current.toDouble(),
                        LENSE_MIN_FACE_PERCENT.toDouble(),
                        LENSE_MAX_FACE_PERCENT.toDouble(),
                        0.0, 1.0).toFloat()
                } else {
                    percentage2 *= 1f
                }
            }
        }

        faces?.filterNotNull()?.forEachIndexed { i, face ->
            currentFace = face
            meshAtBitmapLense = merge(if (i == 0) null else meshAtBitmapLense, update(percentage2, MeshControllerLense()))
            updateResult()
        }
    }

    fun updateMouth(percentage: Float) {
        faces?.filterNotNull()?.forEachIndexed { i, face ->
            currentFace = face
            meshAtBitmapMouth = merge(if (i == 0) null else meshAtBitmapMouth, update(percentage, MeshControllerMouthScale2(0.0f, 0.4f)))
            updateResult()
        }
    }

    fun updateNose(percentage: Float) {
        faces?.filterNotNull()?.forEachIndexed { i, face ->
            currentFace = face
            // Negates percentage and runs two controllers on the same copy: NoseScale2 first, then
            // NoseScale at 60 percent of that negated strength.
            meshAtBitmapNose = merge(if (i == 0) null else meshAtBitmapNose, update(-percentage, object : MeshController() {
                override fun apply(mVerts: FloatArray, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect) {
                    MeshControllerNoseScale2(-0.4f, 0.0f).apply(mVerts, bitmapWidth, bitmapHeight, percent, face, rect)
                    MeshControllerNoseScale().apply(mVerts, bitmapWidth, bitmapHeight, percent * 0.6f, face, rect)
                }
            }))
            updateResult()
        }
    }

    fun updateSmile(percentage: Float) {
        faces?.filterNotNull()?.forEachIndexed { i, face ->
            currentFace = face
            // The smile warp runs at half the given strength.
            meshAtBitmapSmile = merge(if (i == 0) null else meshAtBitmapSmile, update(0.5f * percentage, MeshControllerMouthSmile()))
            updateResult()
        }
    }

    companion object {
        /**
         * Fractions of bitmap width, measured on the face width, that bound the lens strength
         * scaling in updateLense.
         */
        val LENSE_MIN_FACE_PERCENT = 0.3f
        val LENSE_MAX_FACE_PERCENT = 0.5f
    }
}
