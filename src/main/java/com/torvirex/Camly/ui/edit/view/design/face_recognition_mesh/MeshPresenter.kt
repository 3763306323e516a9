/*
 * Keeps a grid of (WIDTH + 1) by (HEIGHT + 1) vertices laid over the bitmap in pixel coordinates
 * and deforms it per detected face. Setting bitmap posts updateFaces to the main thread, which
 * resets the grid, restores faces cached in the edit activity's storage unless a collage or mirror
 * action lies between, and starts a FaceSearcher on a new thread. A FaceSearchMerger turns the
 * search results into main-thread changes of model.faces. Slider moves arrive through
 * onPercentChanged, which runs the current controller over the face's cells and folds its offset
 * into modifiedMeshPoints; listeners hear of changes through the callback properties.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import androidx.core.util.forEach

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.UtilsRect
import com.torvirex.Camly.utils.view.PercentScroller
import com.google.android.gms.vision.face.Face

import java.util.Arrays

class MeshPresenter(val context: Context) : PercentScroller.Listener {

    val faceMerger = FaceSearchMerger()
    var faceSearcher = FaceSearcher(context)

    /**
     * Both arrays interleave x and y per vertex, so vertex k sits at indices 2k and 2k+1; with 101
     * by 101 vertices that is 20402 floats. origMeshPoints holds the undeformed grid, and
     * modifiedMeshPoints holds it plus every controller offset.
     */
    val modifiedMeshPoints = FloatArray(COUNT * 2)
    val origMeshPoints = FloatArray(COUNT * 2)

    var model = MeshFacesModel()
    var isCanceled = false

    var onFacesUpdatedListener: (() -> Unit)? = null
    var onMeshesUpdated: (() -> Unit)? = null
    var onNoFacesFound: (() -> Unit)? = null

    var bitmap: Bitmap? = null
        set(value) {
            if (value != field) {
                field = value
                // The face update runs only when a different bitmap is assigned, and it always
                // runs later through the main looper, even when the setter is called on the main
                // thread.
                Handler(Looper.getMainLooper()).post { updateFaces(value) }
            }
        }

    private fun updateFaces(bitmap: Bitmap?) {
        try {
            // Runs before the null check, so with a null bitmap the grid keeps its previous
            // coordinates, because resetVertices does nothing without a bitmap.
            resetVertices()

            if (bitmap == null || bitmap.isRecycled) {
                model = MeshFacesModel()
                return
            }

            // Runs the given code on the main thread unless the presenter was canceled
            val post = { code: () -> Unit ->
                if (!isCanceled) {
                    // isCanceled is checked when posting and again when the code runs, so a cancel
                    // that lands between the two still stops the listeners.
                    Handler(Looper.getMainLooper()).post {
                        if (!isCanceled) {
                            safe {
                                code()
                            }
                        }
                    }
                }
            }

            model = MeshFacesModel()
            model.faces = SparseArray<Face>()
            // Fills the fresh SparseArray with cached faces, already mapped onto the current
            // bitmap, and writes the current crop state back to storage.
            preloadOldCachedFaces(model, bitmap, context)

            if ((model.faces?.size() ?: 0) > 0) post {
                onFacesUpdatedListener?.invoke()
                onMeshesUpdated?.invoke()
            }

            updateMeshesClever()

            // This cancels the searcher of the previous bitmap. The searcher started below is kept
            // in the property, so the next bitmap change cancels it in turn.
            faceSearcher.cancel()

            val faceSearcher = FaceSearcher(context).also { this.faceSearcher = it }

            faceSearcher.onSearchEnd = {
                // Reported only when the search ends with no faces, cached or found. Checked on the
                // main thread, after the faces posted before it were added.
                post {
                    if (!faceSearcher.isCanceled() && (model.faces?.size() ?: 0) <= 0) {
                        onNoFacesFound?.invoke()
                    }
                }
            }

            // The merger starts with the cached faces in faceItems, so the search results are
            // handled with those faces already known.
            val merger = FaceSearchMerger()
            model.faces?.forEach { _, value -> merger.faceItems.add(value) }
            merger.onFaceAdd = { face ->
                Handler(Looper.getMainLooper()).post {
                    if (!faceSearcher.isCanceled()) {
                        // Each put uses the current size as its key, so keys run 0..n-1 in the
                        // order faces arrive.
                        model.faces?.put(model.faces?.size() ?: 0, face)
                        post {
                            onFacesUpdatedListener?.invoke()
                            onMeshesUpdated?.invoke()
                        }
                    }
                }
            }
            merger.onFaceUpdate = { oldFace, newFace ->
                Handler(Looper.getMainLooper()).post {
                    if (!faceSearcher.isCanceled()) {
                        // The position from indexOfValue is reused as a key; this holds because
                        // every put here keeps keys contiguous from 0. A face not found gets the
                        // next free key, so the update adds it.
                        val index = model.faces?.indexOfValue(oldFace)?.takeIf { it >= 0 } ?: model.faces?.size() ?: 0
                        safe {
                            model.faces?.removeAt(index)
                        }
                        model.faces?.put(index, newFace)
                        post {
                            onMeshesUpdated?.invoke()
                        }
                    }
                }
            }
            faceSearcher.onFaceSearch = merger

            // The search runs off the main thread. Its callbacks change model.faces on the main
            // thread, which reads the faces, unless this searcher was cancelled by then; listeners
            // are reached only through post.
            Thread {
                safe { faceSearcher.startSearch(bitmap) }
            }.start()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }


    companion object {
        /**
         * WIDTH and HEIGHT count mesh cells per side, so there is one more vertex than cells in
         * each direction; COUNT is computed once from them (101 × 101 = 10201).
         */
        var WIDTH = 100
            private set
        var HEIGHT = 100
            private set
        var COUNT = (WIDTH + 1) * (HEIGHT + 1)
            private set


        /**
         * Removes the cached faces, crop points and bitmap rect. The cached action is left in
         * storage.
         */
        fun clearSearchedFaces(editActivity: EditActivity?) {
            editActivity?.storage?.remove("MeshFacesModel.Faces")
            editActivity?.storage?.remove("MeshFacesModel.historyPoints")
            editActivity?.storage?.remove("MeshFacesModel.BitmapRect")
        }

        fun preloadOldCachedFaces(model: MeshFacesModel, bitmap: Bitmap, context: Context) {
            val editActivity = Utils.getEditActivity(context)
            val storage = editActivity?.storage
            val oldFaces = storage?.get("MeshFacesModel.Faces") as? SparseArray<Face>
            val oldPoints = storage?.get("MeshFacesModel.historyPoints") as? Array<PointF>
            val oldBitmapRect = storage?.get("MeshFacesModel.BitmapRect") as? RectF
            val oldAction = storage?.get("MeshFacesModel.Action") as? Action

            val newPoints = editActivity?.history?.lastCropData?.copyOf()
            val bitmapRect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())

            val actions = editActivity?.history?.actions
            val action = actions?.lastOrNull()
            val rectF = RectF(0f, 0f, 1f, 1f)

            // Cached faces are dropped when an action between the cached and the current one moves the picture
            var clearActionsExist = false
            safe {
                // indexOf gives -1 for an action that is not in the list. If the cached action is
                // at 2 and the current one at 5, subList(3, 6) checks 3, 4 and 5; the cached
                // action itself is skipped. If both are -1, the range is empty and nothing is
                // cleared.
                val indexOldAction = editActivity?.history?.actionsAll?.indexOf(oldAction) ?: -1
                val indexCurrentAction = editActivity?.history?.actionsAll?.indexOf(action) ?: -1
                val start = Math.min(indexOldAction, indexCurrentAction) + 1
                val endExclusive = Math.max(indexOldAction, indexCurrentAction) + 1
                clearActionsExist = (editActivity?.history?.actionsAll?.subList(start, endExclusive)?.count {
                    isPreviewStopDownAction(it)
                } ?: 0) > 0
            }

            if (clearActionsExist) {
                clearSearchedFaces(Utils.getEditActivity(context))
            } else run {
                if ((oldFaces?.size() ?: 0) > 0 && (oldPoints?.size ?: 0) > 0 && oldBitmapRect != null) {

                    // The cached faces go through three mappings: from the old bitmap's pixels to
                    // the unit square, then through the matrix UtilsRect builds from the current
                    // and cached crop points, then from the unit square to the current bitmap's
                    // pixels.
                    val toCrop = Matrix().also {
                        it.setRectToRect(oldBitmapRect, rectF, Matrix.ScaleToFit.FILL)
                    }
                    val newToOld = UtilsRect.getMatrixPolyToPoly(newPoints, oldPoints)
                    val toOriginal = Matrix().also {
                        it.setRectToRect(rectF, bitmapRect, Matrix.ScaleToFit.FILL)
                    }

                    oldFaces?.toList()
                        ?.map { it.transformFace(toCrop) }
                        ?.map { it.transformFace(newToOld) }
                        ?.map { it.transformFace(toOriginal) }
                        ?.forEach {
                            model.faces?.put(model.faces?.size() ?: 0, it)
                        }
                }
            }

            // The current state is stored whether or not the cache was cleared above, so the next
            // call compares against this bitmap, crop and action.
            storage?.put("MeshFacesModel.Faces", model.faces)
            storage?.put("MeshFacesModel.historyPoints", newPoints?.let { Arrays.copyOf(it, it.size) })
            storage?.put("MeshFacesModel.BitmapRect", bitmapRect)
            storage?.put("MeshFacesModel.Action", action)
        }

        /**
         * True for any collage action, and for an adjust or filter action that mirrors, either by
         * the adjust filter's name or through an effect of type "mirror".
         */
        fun isPreviewStopDownAction(it: Action): Boolean {
            return when {
                it is CollageAction -> true
                it is AdjustAction && it.filter?.name == "mirror" -> true
                it is AdjustAction && (it.filter?.effects?.count { it.type == "mirror" } ?: 0) > 0 -> true
                it is FilterAction && (it.filter?.effects?.count { it.type == "mirror" } ?: 0) > 0 -> true
                else -> false
            }
        }

    }

    fun cancel() {
        isCanceled = true
    }

    fun getEmptyMeshPrototype(): FloatArray {
        // Gives the undeformed grid without touching the presenter's arrays. Without a bitmap,
        // every coordinate stays 0.
        val mesh = FloatArray(COUNT * 2)

        bitmap?.run {
            val w = width.toFloat()
            val h = height.toFloat()
            var k = 0
            for (row in 0..HEIGHT) {
                // For a 1000 × 500 bitmap, the vertex at row 2, column 3 is at x = 3·1000/100 = 30
                // and y = 2·500/100 = 10. Its index is k = 2·101 + 3 = 205.
                val y = row * h / HEIGHT
                for (column in 0..WIDTH) {
                    val x = column * w / WIDTH
                    mesh.setXY(k, x, y)
                    k++
                }
            }
        }

        return mesh
    }

    fun getMesh01(): FloatArray? {
        // Returns null when there is no usable bitmap. Otherwise it returns a copy, so
        // modifiedMeshPoints keeps pixel values.
        return if (modifiedMeshPoints == null || modifiedMeshPoints.size <= 1 || bitmap == null || bitmap!!.isRecycled) null
        else {
            val w = bitmap!!.width.toFloat()
            val h = bitmap!!.height.toFloat()

            modifiedMeshPoints.copyOf().also {
                for (index in 0 until modifiedMeshPoints.size step 2) {
                    // Divides by the bitmap size, so the vertex at x = 30 of a 1000 px wide bitmap
                    // becomes 0.03.
                    it[index + 0] = modifiedMeshPoints[index + 0] / w
                    it[index + 1] = modifiedMeshPoints[index + 1] / h
                }
            }
        }
    }

    /**
     * Overwrites both grids, which drops every offset applied to modifiedMeshPoints. Without a
     * bitmap, nothing changes.
     */
    fun resetVertices() {
        bitmap?.run {
            val w = width.toFloat()
            val h = height.toFloat()
            var k = 0
            for (row in 0..HEIGHT) {
                val y = row * h / HEIGHT
                for (column in 0..WIDTH) {
                    val x = column * w / WIDTH

                    modifiedMeshPoints.setXY(k, x, y)
                    origMeshPoints.setXY(k, x, y)

                    k++
                }
            }
        }
    }

    private fun FloatArray.setXY(k: Int, x: Float, y: Float) {
        this[k * 2 + 0] = x
        this[k * 2 + 1] = y
    }

    fun setControllerType(controllerType: ControllerType) {
        model.currentControllerType = controllerType
    }

    override fun onPercentChanged(percent: Double) {

        val currentFace = model.currentFace
        val range = getVisibleRangeByControllerType(model.currentControllerType)
        // The slider percent goes through Utils.range with the bounds of the visible range for the
        // controller type, and this happens before the face and bitmap checks.
        val value = Utils.range(percent, range.start.toDouble(), range.endInclusive.toDouble())

        if (currentFace == null) return
        if (bitmap == null) return

        // Face bounds converted from bitmap pixels to mesh cells
        val rect = currentFace.rect
        // With a 1000 px wide bitmap, a face from x = 123 to 456 covers cells floor(12.3) = 12 to
        // ceil(45.6) = 46. Rounding outward keeps the whole face inside the cells.
        rect.left = Math.floor((rect.left * WIDTH / bitmap!!.width).toDouble()).toFloat()
        rect.right = Math.ceil((rect.right * WIDTH / bitmap!!.width).toDouble()).toFloat()
        rect.top = Math.floor((rect.top * HEIGHT / bitmap!!.height).toDouble()).toFloat()
        rect.bottom = Math.ceil((rect.bottom * HEIGHT / bitmap!!.height).toDouble()).toFloat()
        val faceRect = rect.toRect()

        model.setCurrentControllerValue(value.toDouble())
        val modifyMeshController = model.currentControllerMesh?.copyOf()
        // The controller is always applied to a fresh copy of the undeformed grid, so its stored
        // mesh holds only its own offset for this value.
        val meshPointsClone = origMeshPoints.copyOf()
        model.currentController?.apply(meshPointsClone, bitmap?.width ?: 0, bitmap?.height ?: 0, value.toFloat(), currentFace, faceRect)
        model.currentControllerMesh = meshPointsClone
        val mesh = modifiedMeshPoints
        val w = WIDTH

        // Cell indices are clamped to 0..WIDTH-1 and 0..HEIGHT-1 before indexing the mesh.
        faceRect.left = Math.max(faceRect.left, 0)
        faceRect.right = Math.min(faceRect.right, WIDTH - 1)
        faceRect.top = Math.max(faceRect.top, 0)
        faceRect.bottom = Math.min(faceRect.bottom, HEIGHT - 1)

        var y = faceRect.left
        // y walks columns and x walks rows, so the vertex index is row·(WIDTH + 1) + column.
        while (y <= faceRect.right) {
            var x = faceRect.top
            while (x <= faceRect.bottom) {
                val point = (w + 1) * x + y
                // Adding the new offset and subtracting the previous one replaces this
                // controller's contribution instead of stacking it. With an original x of 30, a
                // previous controller x of 32 and a mesh x of 32, a new controller x of 35 gives
                // 32 + 5 − 2 = 35.
                mesh[point * 2] += meshPointsClone[point * 2] - origMeshPoints[point * 2]
                mesh[point * 2 + 1] += meshPointsClone[point * 2 + 1] - origMeshPoints[point * 2 + 1]

                // Undo the offset previously applied by the current controller
                if (modifyMeshController != null) {
                    mesh[point * 2] -= modifyMeshController[point * 2] - origMeshPoints[point * 2]
                    mesh[point * 2 + 1] -= modifyMeshController[point * 2 + 1] - origMeshPoints[point * 2 + 1]
                }
                x++
            }
            y++
        }

        onMeshesUpdated?.invoke()
    }

    /**
     * Rebuilds the deformation from scratch by adding each stored controller mesh's offset from
     * the reset grid, for every face. The same offset is applied across the whole mesh.
     */
    fun updateMeshesFast() {
        resetVertices()

        val orig = origMeshPoints.copyOf()
        model.facesList
            .map { Pair(it, model.getFaceControllers(it)) }
            .flatMap { pair -> pair.second.controllersMeshes.entries.map { it.value } }
            .forEach {
                for (i in 0 until it.size) {
                    modifiedMeshPoints[i] += it[i] - orig[i]
                }
            }

        onMeshesUpdated?.invoke()
    }

    /**
     * Only resets the grid and notifies listeners. Stored controller meshes are not applied here.
     */
    fun updateMeshesClever() {
        resetVertices()
        onMeshesUpdated?.invoke()
    }

    override fun onEndTouch() {
        super.onEndTouch()
    }

}
