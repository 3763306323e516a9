package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.UtilsRect
import com.google.android.gms.vision.face.Face
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize

/**
 * Searches for faces on the current image and on rotated copies of the original image,
 * passing every found set of faces to [onFaceSearch].
 */
class FaceSearcher (val context: Context,
                    val history: History? = ((Utils.getEditActivity(context) as? EditActivity)?.history),
                    detectorType: Int = FaceDetectorFactory.DETECTOR_TYPE_COMBO) {
    /**
     * Created on first use, so a searcher that is cancelled before searching never builds a
     * detector.
     */
    private val detector: IFaceDetector? by lazy { FaceDetectorFactory().build(detectorType) }

    /**
     * Checked between every stage. Once set, later stages and onSearchEnd are skipped until
     * setCanceled(false).
     */
    private var isCanceled: Boolean = false

    var onSearchEnd: (() -> Unit)? = null
    var onFaceSearch: ((List<Face>?) -> Unit)? = FaceSearchMerger()

    private fun searchByImage(bitmap: Bitmap?): List<Face>? {
        if ((bitmap == null) || (bitmap.isRecycled)) return null
        return detector?.detect(bitmap)?.toList()
    }

    private fun searchWithRotate(currentBitmap: Bitmap?) {
        if ((currentBitmap == null) || (currentBitmap.isRecycled) || (history == null)) return
        if (isCanceled) return

        val imageMaxSize = Utils.getImageMaxSize(context)
        val size = ImageSize(imageMaxSize, imageMaxSize)

        val originalSrc = history.actions?.firstOrNull { MeshPresenter.isPreviewStopDownAction(it) }?.previewUri ?: history.lastOriginalUrlForCrop
        val originalSrcBitmap = ImageLoader.getInstance().loadImageSync(originalSrc, size)

        // The canvas is square with side max(width, height), e.g. 4000x3000 gives 4000x4000.
        val bitmap = Bitmap.createBitmap(kotlin.math.max(originalSrcBitmap.width, originalSrcBitmap.height), kotlin.math.max(originalSrcBitmap.width, originalSrcBitmap.height), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val cropData = history.lastCropData
        val matrixForDraw = UtilsRect.getMatrixForDraw(cropData, originalSrcBitmap.width.toDouble(), originalSrcBitmap.height)
        val originalSrcBitmapCropped = UtilsRect.cropBitmap(cropData, originalSrcBitmap)

        // Maps cropped-original coordinates onto currentBitmap. FILL scales x and y independently.
        val matrixForRestore = Matrix().apply {
            setRectToRect(
                    RectF(0f, 0f, originalSrcBitmapCropped.width.toFloat(), originalSrcBitmapCropped.height.toFloat()),
                    RectF(0f, 0f, currentBitmap.width.toFloat(), currentBitmap.height.toFloat()), Matrix.ScaleToFit.FILL)
        }

        // Only the cropped size was needed, so a separate cropped copy is released here.
        if (originalSrcBitmap != originalSrcBitmapCropped) originalSrcBitmapCropped.recycleSafe()

        if (isCanceled) return

        // Full turn in steps of 22.5 degrees
        for (i in 0 until 16) {
            if (isCanceled) return

            val angle = i * 22.5f
            if (currentBitmap.isRecycled) return

            if ((originalSrcBitmap == null) || (originalSrcBitmap.isRecycled) || (bitmap == null) || (bitmap.isRecycled)) return
            val matrixForRotate = Matrix().apply {
                // Rotates about the original's centre, then centres the result in the square
                // canvas.
                postTranslate(-originalSrcBitmap.width / 2.0f, -originalSrcBitmap.height / 2.0f)
                postRotate(angle)
                postTranslate(bitmap.width / 2.0f, bitmap.height / 2.0f)
            }
            // Clears the pixels left by the previous angle.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(originalSrcBitmap, matrixForRotate, null)

            if (isCanceled) return
            // The order matters: undo the rotation to reach original coordinates, then apply the
            // crop, then scale to currentBitmap.
            val localFaces = detector?.detect(bitmap)?.toList()?.map { it.transformFace(matrixForRotate.invert()) }?.map { it?.transformFace(matrixForDraw) }?.map { it?.transformFace(matrixForRestore) }?.filterNotNull()
            // Results found after cancellation are dropped, not delivered.
            if (isCanceled) return
            onFaceSearch?.invoke(localFaces)
        }

        if ((currentBitmap != bitmap) && (bitmap != null)) { bitmap.recycleSafe() }
        if ((currentBitmap != originalSrcBitmap) && (originalSrcBitmap != null)) { originalSrcBitmap.recycleSafe() }
        if (currentBitmap != originalSrcBitmapCropped) originalSrcBitmapCropped.recycleSafe()
    }

    fun cancel() { isCanceled = true }

    fun isCanceled(): Boolean { return isCanceled }

    fun setCanceled(isCanceled: Boolean) { this.isCanceled = isCanceled }

    fun startSearch(currentBitmap: Bitmap) {
        if (isCanceled) return

        // The identity transform sends unrotated results through the same transformFace path, so
        // they keep currentBitmap coordinates.
        onFaceSearch?.invoke(searchByImage(currentBitmap)?.map { it.transformFace(Matrix()) })

        if (isCanceled) return

        searchWithRotate(currentBitmap)

        if (isCanceled) return

        // Only reached when no cancellation happened.
        onSearchEnd?.invoke()
    }
}
