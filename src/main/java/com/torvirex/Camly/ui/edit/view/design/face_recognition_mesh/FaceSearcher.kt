/*
 * Finds faces in an image by running a detector first on the bitmap as shown and then on the
 * uncropped source image drawn at sixteen angles, and reports each batch through onFaceSearch. The
 * rotated passes load the source from the edit History, draw it onto a square canvas and detect
 * there. Each face is then mapped back through the inverse rotation, a crop-derived matrix and a
 * scale to the current bitmap's size. Every reported face is rebuilt by transformFace and
 * createFace, which map rect, landmarks and contours, recompute the roll angle and widen the rect.
 * A shared cancel flag is checked between steps, and onSearchEnd fires only when the run was not
 * cancelled.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF

import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.UtilsRect
import com.google.android.gms.vision.face.Face
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import android.graphics.PointF
import android.util.SparseArray
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.minus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.plus
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Landmark
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Searches for faces on the current image and on rotated copies of the original image,
 * passing every found set of faces to [onFaceSearch].
 */
class FaceSearcher (val context: Context,
                    val history: History? = (Utils.getEditActivity(context)?.history),
                    detectorType: Int = FaceDetectorFactory.DETECTOR_TYPE_COMBO) {
    /**
     * Built lazily by FaceDetectorFactory on first use; when it is null, every detection yields
     * null instead of a list.
     */
    private val detector: IFaceDetector? by lazy { FaceDetectorFactory().build(detectorType) }

    /**
     * Checked around each detection and on every rotation step. Nothing here resets it, so a
     * cancelled searcher does no work until setCanceled(false) is called.
     */
    private var isCanceled: Boolean = false

    var onSearchEnd: (() -> Unit)? = null
    /**
     * Called once with the unrotated result and once per angle, so up to 17 times per startSearch.
     * The list is null when the detector is missing or returns null.
     */
    var onFaceSearch: ((List<Face>?) -> Unit)? = FaceSearchMerger()

    /**
     * Returns null for a null or recycled bitmap, so the detector is not called on released
     * pixels; faces stay in the bitmap's coordinates.
     */
    private fun searchByImage(bitmap: Bitmap?): List<Face>? {
        if ((bitmap == null) || (bitmap.isRecycled)) return null
        return detector?.detect(bitmap)?.toList()
    }

    private fun searchWithRotate(currentBitmap: Bitmap?) {
        // Without a History there is no source to rotate, so only the unrotated search contributes
        // faces.
        if ((currentBitmap == null) || (currentBitmap.isRecycled) || (history == null)) return
        if (isCanceled) return

        val imageMaxSize = Utils.getImageMaxSize(context)
        val size = ImageSize(imageMaxSize, imageMaxSize)

        // Prefers the preview URI of the first action accepted by
        // MeshPresenter.isPreviewStopDownAction, else the last original URL used for cropping; a
        // failed load ends the rotated search.
        val originalSrc = history.actions?.firstOrNull { MeshPresenter.isPreviewStopDownAction(it) }?.previewUri ?: history.lastOriginalUrlForCrop
        val originalSrcBitmap = ImageLoader.getInstance().loadImageSync(originalSrc, size) ?: return

        // The square's side is the source's longer side. For example, a 1000x600 source gets a
        // 1000x1000 canvas and covers 600x1000 of it at 90 degrees; at diagonal angles, parts fall
        // outside the square and are not drawn.
        val bitmap = Bitmap.createBitmap(kotlin.math.max(originalSrcBitmap.width, originalSrcBitmap.height), kotlin.math.max(originalSrcBitmap.width, originalSrcBitmap.height), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val cropData = history.lastCropData
        val matrixForDraw = UtilsRect.getMatrixForDraw(cropData, originalSrcBitmap.width.toDouble(), originalSrcBitmap.height)
        val originalSrcBitmapCropped = UtilsRect.cropBitmap(cropData, originalSrcBitmap)

        // Scales the cropped size onto the current bitmap: a 2000x1500 crop shown at 1000x750 maps
        // by 0.5, and FILL allows different x and y factors.
        val matrixForRestore = Matrix().apply {
            setRectToRect(
                    RectF(0f, 0f, originalSrcBitmapCropped.width.toFloat(), originalSrcBitmapCropped.height.toFloat()),
                    RectF(0f, 0f, currentBitmap.width.toFloat(), currentBitmap.height.toFloat()), Matrix.ScaleToFit.FILL)
        }

        // Only the cropped copy's dimensions were needed, so it is released at once when
        // cropBitmap returned a new bitmap.
        if (originalSrcBitmap != originalSrcBitmapCropped) originalSrcBitmapCropped.recycleSafe()

        try {
        if (isCanceled) return

        // Full turn in steps of 22.5 degrees
        for (i in 0 until 16) {
            if (isCanceled) return

            // Angles run 0, 22.5 … 337.5; angle 0 repeats the search on the uncropped source.
            val angle = i * 22.5f
            if (currentBitmap.isRecycled) return

            if ((originalSrcBitmap == null) || (originalSrcBitmap.isRecycled) || (bitmap == null) || (bitmap.isRecycled)) return
            // Moves the source centre to the origin, rotates, then moves it to the canvas centre:
            // for a 1000x600 source, (500, 300) lands at (500, 500).
            val matrixForRotate = Matrix().apply {
                postTranslate(-originalSrcBitmap.width / 2.0f, -originalSrcBitmap.height / 2.0f)
                postRotate(angle)
                postTranslate(bitmap.width / 2.0f, bitmap.height / 2.0f)
            }
            // White clears the previous angle's drawing and fills uncovered corners.
            canvas.drawColor(Color.WHITE)
            canvas.drawBitmap(originalSrcBitmap, matrixForRotate, null)

            if (isCanceled) return
            // Faces are mapped back in a fixed order: inverse rotation into source coordinates,
            // then the crop-derived draw matrix, then the scale to the current bitmap. Null faces
            // are dropped last.
            val localFaces = detector?.detect(bitmap)?.toList()?.map { it.transformFace(matrixForRotate.invert()) }?.map { it?.transformFace(matrixForDraw) }?.map { it?.transformFace(matrixForRestore) }?.filterNotNull()
            if (isCanceled) return
            onFaceSearch?.invoke(localFaces)
        }
        } finally {
        // Each working bitmap is released unless it is the caller's, including on early returns
        // from the loop.
        if ((currentBitmap != bitmap) && (bitmap != null)) { bitmap.recycleSafe() }
        if ((currentBitmap != originalSrcBitmap) && (originalSrcBitmap != null)) { originalSrcBitmap.recycleSafe() }
        if (currentBitmap != originalSrcBitmapCropped) originalSrcBitmapCropped.recycleSafe()
        }
    }

    fun cancel() { isCanceled = true }

    fun isCanceled(): Boolean { return isCanceled }

    fun setCanceled(isCanceled: Boolean) { this.isCanceled = isCanceled }

    fun startSearch(currentBitmap: Bitmap) {
        if (isCanceled) return

        // The identity matrix has angle 0 and moves nothing, but faces still pass through
        // transformFace and createFace, so roll and rect are recomputed as for rotated results.
        onFaceSearch?.invoke(searchByImage(currentBitmap)?.mapNotNull { it.transformFace(Matrix()) })

        if (isCanceled) return

        searchWithRotate(currentBitmap)

        if (isCanceled) return

        onSearchEnd?.invoke()
    }
}

/**
 * Rebuilds a face. It keeps the detector's landmarks or derives up to ten from fixed contour
 * indices, and it sets the rect to the bounds of all contour points, detector landmarks and the
 * old rect, grown by half the eye distance.
 */
fun createFace(
    faceMl: Face
):com.google.android.gms.vision.face.Face{

    // Without detected landmarks, derive them from the contour points
    val landmarks = if((faceMl.landmarks?.size ?: 0)>0) {
        (faceMl.landmarks).toMutableList()
    }else{
        // With neither landmarks nor contours, landmarks stays null and the face gets an empty
        // landmark array.
        if ((faceMl.contours?.size ?: 0)>0){

            // Returns null when the contour point is unavailable, so a missing contour drops that
            // landmark.
            fun createLandmark(type: Int,point: PointF?): Landmark? {
                if (point!=null) {
                    return Landmark(
                        PointF(
                            point.x , point.y
                        ),
                        type
                    )
                } else return null
            }

            mutableListOf<Landmark?>().apply {
                // Indices are fixed, so any present contour must be long enough: point 10 of the
                // upper lip top, 8 of each eye and 28 of the face contour.
                add(createLandmark(Landmark.BOTTOM_MOUTH, faceMl.getContour(Contour.LOWER_LIP_BOTTOM)?.positions?.get(4)))
                add(createLandmark(Landmark.RIGHT_MOUTH, faceMl.getContour(Contour.UPPER_LIP_TOP)?.positions?.get(10)))
                add(createLandmark(Landmark.LEFT_MOUTH, faceMl.getContour(Contour.UPPER_LIP_TOP)?.positions?.get(0)))
                add(createLandmark(Landmark.RIGHT_EYE, (faceMl.getContour(Contour.RIGHT_EYE)?.positions?.get(0)+faceMl.getContour(Contour.RIGHT_EYE)?.positions?.get(8))/2f))
                add(createLandmark(Landmark.LEFT_EYE, (faceMl.getContour(Contour.LEFT_EYE)?.positions?.get(0)+faceMl.getContour(Contour.LEFT_EYE)?.positions?.get(8))/2f))
                add(createLandmark(Landmark.RIGHT_EAR, faceMl.getContour(Contour.FACE)?.positions?.get(8)))
                add(createLandmark(Landmark.LEFT_EAR, faceMl.getContour(Contour.FACE)?.positions?.get(28)))
                add(createLandmark(Landmark.RIGHT_CHEEK,(faceMl.getContour(Contour.FACE)?.positions?.get(8)+faceMl.getContour(Contour.NOSE_BOTTOM)?.positions?.get(2))/2f))
                add(createLandmark(Landmark.LEFT_CHEEK, (faceMl.getContour(Contour.FACE)?.positions?.get(28)+faceMl.getContour(Contour.NOSE_BOTTOM)?.positions?.get(0))/2f))
                add(createLandmark(Landmark.NOSE_BASE, faceMl.getContour(Contour.NOSE_BRIDGE)?.positions?.get(1)))
            }.filterNotNull()
        }else null
    }
    var rect: RectF = faceMl.rect ?: RectF()

    // Derived landmarks are not added, but they are contour points or midpoints of them, so they
    // lie within these bounds.
    val boundsPoints = mutableListOf<PointF>().apply {
        addAll(
            faceMl.contours?.flatMap {
                it.positions?.toList() ?: emptyList()
            } ?: emptyList()
        )
        addAll(
            faceMl.landmarks?.map {
                it.position
            } ?: emptyList()
        )
    }

    // Zero when either eye landmark is absent, which means no margin. For example, eyes at (100,
    // 200) and (160, 200) give 60 and a margin of 30.
    val widthFaceEyes = faceMl.landmarks?.firstOrNull { it.type==Landmark.LEFT_EYE }?.position?.let { leftEye ->
        faceMl.landmarks?.firstOrNull { it.type==Landmark.RIGHT_EYE }?.position?.let { rightEye ->
            val dx = leftEye.x - rightEye.x
            val dy = leftEye.y - rightEye.y
            return@let sqrt((dx * dx + dy * dy).toDouble())
        }
    } ?: 0.0
    // Margin around the face: half the distance between the eyes
    val differenceEye = widthFaceEyes.toFloat()/2f



    // Corners are pulled inward by the margin and the bounds are later grown by the same margin,
    // so the result always contains the old rect: left 50 with margin 30 becomes 80, then 50
    // again.
    faceMl.rect?.let { rect ->

        boundsPoints.add(
            PointF(
                rect.left+differenceEye,
                rect.top+differenceEye
            )
        )
        boundsPoints.add(
            PointF(
                rect.left+differenceEye,
                rect.bottom-differenceEye
            )
        )
        boundsPoints.add(
            PointF(
                rect.right-differenceEye,
                rect.top+differenceEye
            )
        )
        boundsPoints.add(
            PointF(
                rect.right-differenceEye,
                rect.bottom-differenceEye
            )
        )
    }



    // Bounds enclosing all collected points, widened by the margin
    boundsPoints.minByOrNull { it.x }?.x?.minus(
       other = differenceEye
    ).let { leftX ->
        boundsPoints.minByOrNull { it.y }?.y?.minus(
            other = differenceEye
        ).let { topY ->
            boundsPoints.maxByOrNull { it.x }?.x?.plus(
                other = differenceEye
            ).let { rightX ->
                boundsPoints.maxByOrNull { it.y }?.y?.plus(
                    other = differenceEye
                ).let { bottomY ->
                    rect.set(
                        leftX ?: 0f,
                        topY ?: 0f,
                        rightX ?: 0f,
                        bottomY ?: 0f,
                    )
                }
            }
        }
    }



    return createFace(
        id = faceMl.id,
        rect = rect,

        eulerY = faceMl.eulerY,
        eulerZ = faceMl.eulerZ,

        leftEyeOpenProbability = faceMl.isLeftEyeOpenProbability,
        rightEyeOpenProbability = faceMl.isRightEyeOpenProbability,
        smilingProbability = faceMl.isSmilingProbability,

        landmarks = landmarks,
        contour = faceMl.contours
    )
}

/**
 * Passes the rect's centre, width and height; the two 0f literals fill constructor parameters this
 * helper does not expose, and null lists become empty arrays.
 */
fun createFace(
    id: Int,
    rect: RectF,
    eulerY: Float,
    eulerZ: Float,

    landmarks: List<Landmark>?,
    contour: List<Contour>?,

    leftEyeOpenProbability: Float,
    rightEyeOpenProbability: Float,
    smilingProbability: Float
): Face =
    Face(
        id,
        rect.center,
        rect.width(),
        rect.height(),
        eulerY,
        eulerZ,
        0f,
        landmarks?.toTypedArray() ?: emptyArray(),
        contour?.toTypedArray() ?: emptyArray(),
        leftEyeOpenProbability,
        rightEyeOpenProbability,
        smilingProbability,
        0f
    )


fun createContour(positions: Array<PointF>, type: Int): Contour =
    Contour(positions, type)

fun createLandmark(position: PointF, type: Int): Landmark =
    Landmark(position, type)






// Rotation the matrix applies to the (0, 1) vector
fun Matrix.getAngleAtRadians():Double{
    // mapVectors ignores translation, so only rotation remains. A 90 degree postRotate maps (0, 1)
    // to (-1, 0), atan2 gives pi, and subtracting pi/2 leaves pi/2 radians.
    val src = floatArrayOf(0f, 1f)
    val dst = floatArrayOf(0f, 1f)
    mapVectors(dst, src)
    return atan2(dst[1].toDouble(), dst[0].toDouble()) - atan2(src[1].toDouble(), src[0].toDouble())
}

fun Face?.getContour(type: Int): Contour? {

    return this?.contours?.firstOrNull { it.type == type }
}

/**
 * Copies values in index order, which is ascending key order for SparseArray; keys are dropped.
 */
fun <T> SparseArray<T>.toList(): List<T> =
    mutableListOf<T>().apply {
        for (i in 0 until size()) {
            keyAt(i)
            add(valueAt(i))
        }
    }

/**
 * Returns a new face built from mapped copies, or null for null input.
 */
fun Face?.transformFace(matrix: Matrix):Face?{

    if (this != null) {

        val matrixFace = RectF(
            position.x,
            position.y,
            position.x + width,
            position.y + height
        )

        // mapRect gives axis-aligned bounds, so rotation enlarges the rect: a 100x100 face turned
        // 45 degrees becomes about 141x141.
        matrix.mapRect(matrixFace)

        val angle = matrix.getAngleAtRadians().toFloat()

        // The first non-null of the eye midpoint, nose base, cheek midpoint or mouth-corner
        // midpoint, taken from unmapped landmarks; endPoint likewise falls back from mouth bottom
        // to nose base.
        val startPoint =
            (this.landmarks?.firstOrNull{
                it.type == Landmark.LEFT_EYE
            }?.position + this.landmarks?.firstOrNull{
                it.type == Landmark.RIGHT_EYE
            }?.position) / 2f
            ?:
            this.landmarks?.firstOrNull{
                it.type == Landmark.NOSE_BASE
            }?.position
            ?:
            (this.landmarks?.firstOrNull{
                it.type == Landmark.LEFT_CHEEK
            }?.position + this.landmarks?.firstOrNull{
                it.type == Landmark.RIGHT_CHEEK
            }?.position) / 2f
            ?:
            (this.landmarks?.firstOrNull{
                it.type == Landmark.LEFT_MOUTH
            }?.position + this.landmarks?.firstOrNull{
                it.type == Landmark.RIGHT_MOUTH
            }?.position) / 2f

        val endPoint =
            this.landmarks?.firstOrNull{
                it.type == Landmark.BOTTOM_MOUTH
            }?.position
            ?:
            (this.landmarks?.firstOrNull{
                it.type == Landmark.LEFT_MOUTH
            }?.position + this.landmarks?.firstOrNull{
                it.type == Landmark.RIGHT_MOUTH
            }?.position) / 2f
            ?:
            this.landmarks?.firstOrNull{
                it.type == Landmark.NOSE_BASE
            }?.position

        // Roll: matrix rotation plus the angle of the upper-face to mouth axis
        val direction = endPoint - startPoint
        // Roll in radians is the matrix rotation plus the turn of the start-to-end axis from
        // straight down. For example, eyes at (100, 100) over a mouth at (100, 200) give
        // atan2(100, 0) - pi/2 = 0. Without an axis, the old eulerZ is kept.
        val eulerZ = angle + (if (direction != null && direction.length() > 0) {

            atan2(direction.y, direction.x) - (PI / 2).toFloat()

        } else this.eulerZ)

        val newLandmarks = this.landmarks.map { it.transformLandmark(matrix) }.filterNotNull()

        val newContours = this.contours.map { it.transformContour(matrix) }.filterNotNull()

        // The outer createFace rebuilds the bounds from the mapped points, so the returned rect
        // contains the mapRect result plus the eye margin.
        return createFace(
            createFace(
                id = this.id,
                rect = matrixFace,

                eulerY = this.eulerY,
                eulerZ = eulerZ,

                landmarks = newLandmarks,
                contour = newContours,

                leftEyeOpenProbability = this.isLeftEyeOpenProbability,
                rightEyeOpenProbability = this.isRightEyeOpenProbability,
                smilingProbability = this.isSmilingProbability
            )
        )
    }

    return null
}

fun Contour?.transformContour(matrix: Matrix):Contour?{
    return if (this!=null){
        // Maps each point into a new array of the same length and keeps the type; null stays null.
        createContour(
            positions = MutableList(this.positions.size) {
                matrix.mapPoint(this.positions[it]) }.toTypedArray(),
            type = this.type
        )
    }else{
        null
    }
}

fun Landmark?.transformLandmark(matrix: Matrix):Landmark?{
    return if (this!=null){
        createLandmark(
            position = matrix.mapPoint(this.position),
            type = this.type
        )
    }else{
        null
    }
}
