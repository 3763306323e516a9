/*
 * Shows the edited bitmap warped by the MeshPresenter's mesh and, in image coordinates, overlays
 * the selected face's oval, other faces' outlines, landmarks, contours and extrapolated guide
 * points. onDraw reads the presenter's model each frame, and the presenter requests redraws
 * through onMeshesUpdated. A tap selects a face, a long press shows the unwarped mesh until
 * release, and a landmark can be dragged when enabled. Touch points reach image coordinates
 * through the inverted view matrices, using the Matrix, RectF and Face extensions at the top.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.google.android.gms.vision.face.Face
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.minus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.plus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.toRect
import com.torvirex.Camly.utils.Utils
import com.torvirex.Camly.utils.UtilsRect
import com.torvirex.Camly.utils.view.ImageViewTouchScaled
import com.google.android.gms.vision.face.Landmark
import it.sephiroth.android.library.imagezoom.ImageViewTouch
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Matrix.invert leaves the target untouched when there is no inverse, so the result is then the
 * identity.
 */
fun Matrix.invert(): Matrix = Matrix().also { invert(it) }

fun Matrix.mapPoint(x: Float, y: Float): PointF {
    val floatPairSrc = floatArrayOf(x, y)
    val floatPairDest = floatArrayOf(x, y)
    mapPoints(floatPairDest, floatPairSrc)
    return PointF(floatPairDest[0], floatPairDest[1])
}

fun Matrix.mapPoint(xy: PointF) = mapPoint(xy.x, xy.y)

/**
 * Allows writing point in rect.
 */
operator fun RectF.contains(xy: PointF) = this.contains(xy.x, xy.y)

val RectF.center: PointF get() { return PointF(this.centerX(), this.centerY()) }

/**
 * Treats position as the top-left corner.
 */
val Face.rect get() = RectF(position.x, position.y, position.x + width, position.y + height)

fun Face.distanceTo(x: Float, y: Float): Double? = distanceTo(PointF(x, y))

/**
 * Distance from the rect centre: a 100x100 face at (0, 0) is 50 from (50, 100).
 */
fun Face.distanceTo(xy: PointF): Double? = rect.center?.let { Math.sqrt(((it.x - xy.x) * (it.x - xy.x) + (it.y - xy.y) * (it.y - xy.y)).toDouble()) }

open class ImageViewMesh(context: Context, attrs: AttributeSet) : ImageViewTouchScaled(context, attrs), View.OnLongClickListener {

    /**
     * Points the presenter's onMeshesUpdated at invalidate, replacing any callback it already had.
     */
    var meshPresenter: MeshPresenter? = null
        set(value) {
            field = value
            field?.onMeshesUpdated = {
                invalidate()
            }
        }

    var isDrawLandMarks: Boolean = true
    var isDrawFaceOval: Boolean = true

    val drawableFaceRect: DrawableFaceRect? by lazy { DrawableFaceRect() }
    val drawableFaceOval: DrawableFaceOval? by lazy { DrawableFaceOval() }
    /**
     * Marker and hit radius in image pixels, recomputed each onDraw; drag hit-testing uses the
     * last drawn frame's value.
     */
    private var landmarkAreaSize: Float = 10f

    private var paint: Paint? = null
    var isEulerAngelsDraw: Boolean = false

    /**
     * Chooses original mesh points over modified ones; set by long press, cleared when the last
     * pointer lifts.
     */
    protected var isShowOriginal: Boolean = false
    var isFaceSelection: Boolean = false

    var isLandmarkDragEnabled: Boolean = false
    var faceSwitchListener: (() -> Unit)? = null

    init {
        paint = Paint().apply {
            isAntiAlias = true
            isFilterBitmap = true
            color = 0x4600FF00
            style = Paint.Style.STROKE
            strokeWidth = 2.0f
        }
        setOnLongClickListener(this)
        isFaceSelection = true
    }

    /**
     * drawBitmapMesh needs (WIDTH + 1) * (HEIGHT + 1) point pairs in the chosen array, and the
     * presenter must be non-null, which onDraw checks first.
     */
    protected open fun drawBitmapMeshed(canvas: Canvas, bitmap: Bitmap) = with(canvas) {
        val meshWidth = MeshPresenter.WIDTH
        val meshHeight = MeshPresenter.HEIGHT

        val points = if (isShowOriginal) {
            meshPresenter!!.origMeshPoints
        } else {
            meshPresenter!!.modifiedMeshPoints
        }
        drawBitmapMesh(
                bitmap,
                meshWidth,
                meshHeight,
                points,
                0,
                null,
                0,
                Paint().apply {
                    isAntiAlias = true
                    isFilterBitmap = true
                }
        )
    }

    /**
     * Falls back to the EditActivity's bitmap only when the drawable is neither kind and the
     * context is that activity.
     */
    val bitmap: Bitmap?
        get() {
            if (drawable is BitmapDrawable) {
                return (drawable as BitmapDrawable).bitmap
            }
            return if (drawable is FastBitmapDrawable) {
                (drawable as FastBitmapDrawable).bitmap
            } else {
                if (context is EditActivity) {
                    val editActivity = Utils.getEditActivity(context)
                    return editActivity?.bitmap
                }
                return null
            }
        }


    override fun onDraw(canvas: Canvas): Unit = with(canvas) {
        drawColor(0xFF232323.toInt())
        val imageMatrix: Matrix? = imageMatrix
        if (imageMatrix == null) {
            return
        }

        // For example, 8 dp at 3x density is 24 px, and with the image shown at 2x this becomes a
        // radius of 12 image pixels.
        landmarkAreaSize = imageMatrix.invert().mapRadius(Utils.dpToPx(8f, context))

        val bitmap = bitmap
        if (bitmap == null) {
            return
        }
        if (bitmap.isRecycled) return

        // After concat, drawing is in bitmap pixels clipped to the bitmap; each early return
        // restores first to keep saves balanced.
        save()

        concat(imageMatrix)

        clipRect(0, 0, bitmap.width, bitmap.height)

        val mMeshPresenter = meshPresenter ?: run {
            restore()
            return
        }

        drawBitmapMeshed(this, bitmap)

        // Stroke proportional to the image: 0.004 times bitmap.maxSize, e.g. 8 for 2000.
        val mSize = bitmap.maxSize * 0.004f


        val faceCurrent = mMeshPresenter.model.currentFace
        if (faceCurrent != null && isDrawFaceOval && drawableFaceOval != null) {
            save()
            // The stroke goes back through the inverse matrix so it appears as mSize once the
            // drawable is scaled onto the face.
            val matrix = countOvalMatrix(drawableFaceOval, faceCurrent)
            drawableFaceOval?.strokeWidth = matrix.invert().mapRadius(mSize)
            concat(matrix)
            val rect = Rect(0, 0, drawableFaceOval!!.intrinsicWidth, drawableFaceOval!!.intrinsicHeight)
            drawableFaceOval?.bounds = rect
            drawableFaceOval?.draw(this)
            restore()
        }

        val faces = mMeshPresenter.model.faces ?: run {
            restore()
            return
        }

        for (i in 0 until faces.size()) {
            val face = faces[i] ?: continue

            // Draws a ray from the centre at eulerZ, read as radians, with length half the
            // diagonal; a 300x400 face gets 250.
            if (isEulerAngelsDraw) {
                val rectF = RectF(face.position.x, face.position.y, face.position.x + face.width, face.position.y + face.height)
                val diagonal = sqrt((rectF.height() * rectF.height() + rectF.width() * rectF.width()).toDouble())
                val radius = diagonal / 2.0
                val angle = face.eulerZ.toDouble()
                val endX = (rectF.centerX() + cos(angle) * radius).toFloat()
                val endY = (rectF.centerY() + radius * sin(angle)).toFloat()
                drawLine(rectF.centerX(), rectF.centerY(), endX, endY, paint!!)
            }

            //Draw other faces
            if (isFaceSelection && face != faceCurrent) {
                // Only faces other than the selected one get a rectangle outline.
                val rect = RectF(face.position.x, face.position.y, face.position.x + face.width, face.position.y + face.height).toRect()
                drawableFaceRect?.bounds = rect
                drawableFaceRect?.strokeWidth = mSize
                drawableFaceRect?.draw(this)
            }

            // Also drawn whenever dragging is enabled, so grabbable points are visible.
            if (isDrawLandMarks || isLandmarkDragEnabled) {
                //Draw landmarks points
                for (landmark in face.landmarks) {
                    landmark ?: continue
                    val x = landmark.position.x
                    val y = landmark.position.y
                    paint?.strokeWidth = landmarkAreaSize / 5f
                    drawCircle(x, y, landmarkAreaSize, paint!!)
                }

                //Draw countours
                for (contour in face.contours) {
                    contour ?: continue
                    val path = Path()
                    // Paths start at the first point and stay open, so each contour needs at least
                    // one point.
                    val firstPosition = contour.positions[0]
                    path.moveTo(firstPosition.x, firstPosition.y)
                    contour.positions?.forEach { position ->
                        path.lineTo(position.x, position.y)
                    }
                    paint?.strokeWidth = landmarkAreaSize / 5f
                    drawPath(path, paint!!)
                }

                //debug
                val color = paint!!.color
                paint!!.apply {
                    this.color = Color.BLUE
                    style = Paint.Style.FILL_AND_STROKE
                }

                // Guide points use a fixed 6 image-pixel radius, unlike the landmark markers.
                val drawPoint: (PointF?) -> Unit = { point ->
                    if (point != null) {
                        drawCircle(point.x, point.y, 6f, paint!!)
                    }
                }

                // Points extrapolated from the detected landmarks
                val p1 = (face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position)
                // p1 reflects the mouth bottom through the eye midpoint: eyes centred at (100,
                // 100) and mouth at (100, 200) give (100, 0).
                p1?.let { drawPoint(it) }

                // Each later point pushes an anchor away from a reference landmark by a fixed
                // fraction of their difference. Here, nose (100, 150) and mouth (100, 200) give y
                // = 200 + 50 * 200/331, about 230.2.
                val p2 = face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position +
                        (face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position - face.landmarks?.firstOrNull { it.type == Landmark.NOSE_BASE }?.position) * 200f / 331f
                p2?.let { drawPoint(it) }

                val p3 = (face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position + face.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position + face.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position) * 80f / 300f
                p3?.let { drawPoint(it) }

                val p4 = (face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.BOTTOM_MOUTH }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position) * 80f / 300f
                p4?.let { drawPoint(it) }

                val p5 = (face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position) * 55f / 321f
                p5?.let { drawPoint(it) }

                val p6 = (face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position) * 55f / 321f
                p6?.let { drawPoint(it) }

                val p7 = (face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position) * 70f / 331f
                p7?.let { drawPoint(it) }

                val p8 = (face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position) / 2f +
                        ((face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_CHEEK }?.position + face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position) / 2f - face.landmarks?.firstOrNull { it.type == Landmark.LEFT_CHEEK }?.position) * 70f / 331f
                p8?.let { drawPoint(it) }

                val p9 = face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position +
                        (face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position - face.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position) * 100f / 308f
                p9?.let { drawPoint(it) }

                val p10 = face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position +
                        (face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position - face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) * 100f / 308f
                p10?.let { drawPoint(it) }

                val p11 = face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position +
                        (face.landmarks?.firstOrNull { it.type == Landmark.LEFT_EYE }?.position - face.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position) * 250f / 308f
                p11?.let { drawPoint(it) }

                val p12 = face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position +
                        (face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_EYE }?.position - face.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) * 250f / 308f
                p12?.let { drawPoint(it) }

                paint!!.style = Paint.Style.STROKE
                paint!!.color = color

            }
        }
        restore()
    }

    override fun onLongClick(v: View?): Boolean {
        showOriginal(true)
        return true
    }

    /**
     * Keeps the base class's handling and result, then tries to switch the selected face.
     */
    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean = super.onSingleTapConfirmed(e).also { onSigleTapConfirmed(e) }

    /**
     * From the faces whose rect contains the tap, picks the one with the nearest centre and stores
     * its SparseArray key; a tap outside all faces changes nothing.
     */
    fun onSigleTapConfirmed(e: MotionEvent?) {
        val imageViewMatrix = imageViewMatrix ?: return
        val imageViewMatrixInvert = imageViewMatrix.invert() ?: return
        val point = e?.let {
            imageViewMatrixInvert.mapPoint(it.x, it.y)
        } ?: return

        val faceCurrentNew = meshPresenter?.model?.facesList
                ?.filterNotNull()
                ?.filter { it.rect.contains(point) }
                ?.minBy { it.distanceTo(point) ?: Double.MAX_VALUE } ?: return


        // indexOfValue compares with ==, so it finds the key of the exact object chosen above.
        val faceCurrentNewIndex = meshPresenter?.model?.faces?.keyAt(meshPresenter?.model?.faces?.indexOfValue(faceCurrentNew)
                ?: -1)
        if (faceCurrentNewIndex != null) {
            meshPresenter?.model?.currentFaceNumber = faceCurrentNewIndex
            faceSwitchListener?.invoke()
            invalidate()
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (isLandmarkDragEnabled) {
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                val imageMatrix = imageMatrix

                val point = imageMatrix.invert().mapPoint(PointF(event.x, event.y))

                // Nearest landmark over all faces, taken only within landmarkAreaSize: with radius
                // 12, a touch 10 pixels away grabs it, and one 15 away goes to the base class.
                val landmark = meshPresenter?.model?.faces
                        ?.toList()
                        ?.flatMap { it.landmarks }
                        ?.minBy { landmarkItem ->
                            val landmarkPoint = landmarkItem.position
                            if (point == null || landmarkPoint == null) return@minBy Double.MAX_VALUE
                            sqrt(((landmarkPoint.x - point.x) * (landmarkPoint.x - point.x) + (landmarkPoint.y - point.y) * (landmarkPoint.y - point.y)).toDouble())
                        }

                val landmarkPoint = landmark?.position
                val distance = if (point == null || landmarkPoint == null) Double.MAX_VALUE else sqrt(((landmarkPoint.x - point.x) * (landmarkPoint.x - point.x) + (landmarkPoint.y - point.y) * (landmarkPoint.y - point.y)).toDouble())

                if (distance.toFloat() <= landmarkAreaSize) {
                    draggedLandmark = landmark
                    return true
                }
            }

            if (draggedLandmark != null && event != null && event.action == MotionEvent.ACTION_MOVE) {
                val imageMatrix = imageMatrix
                val mappedPoint = imageMatrix.invert().mapPoint(PointF(event.x, event.y))
                // Moves the grabbed landmark's position object in place instead of creating a new
                // landmark.
                draggedLandmark?.position?.set(mappedPoint.x, mappedPoint.y)
                postInvalidate()
                return true
            }

            if (draggedLandmark != null && (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL || event?.action == MotionEvent.ACTION_OUTSIDE)) {
                draggedLandmark = null
                return true
            }

            // While a landmark is held, every event is consumed, so the image neither zooms nor
            // pans.
            if (draggedLandmark != null) return true
        }

        // Releasing a single-pointer gesture ends the original view started by a long press.
        if (event != null && (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_OUTSIDE || event.action == MotionEvent.ACTION_UP) && event.pointerCount == 1) {
            showOriginal(false)
        }

        return super.onTouchEvent(event)
    }

    fun showOriginal(isShowOriginal: Boolean) {
        this.isShowOriginal = isShowOriginal
        invalidate()
    }

    /**
     * Non-null only between a grab and the next up, cancel or outside event.
     */
    private var draggedLandmark: Landmark? = null

    companion object {

        /**
         * Maps the drawable's corners, ordered top-left, top-right, bottom-right and bottom-left,
         * onto countOvalRect's points; with no drawable it returns the identity.
         */
        fun countOvalMatrix(drawable: Drawable?, faceCurrent: Face): Matrix {
            if (drawable == null) return Matrix()
            val h = drawable.intrinsicHeight.toFloat()
            val w = drawable.intrinsicWidth.toFloat()
            return UtilsRect.getMatrixPolyToPoly(arrayOf(
                    PointF(.0f, .0f),
                    PointF(w, .0f),
                    PointF(w, h),
                    PointF(.0f, h)
            ), countOvalRect(faceCurrent))
        }

        /**
         * Without both mouth corners, the result is the lower half of the face rect; otherwise the
         * oval is placed from the mouth, scaled by mouth width and turned by eulerZ in radians.
         */
        fun countOvalRect(faceCurrent: Face): Array<PointF?> {
            val pointLeftMouth: PointF? = faceCurrent.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position
            val pointRightMouth: PointF? = faceCurrent.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position
            val pointMouthCenter: PointF? = (faceCurrent.landmarks?.firstOrNull { it.type == Landmark.LEFT_MOUTH }?.position + faceCurrent.landmarks?.firstOrNull { it.type == Landmark.RIGHT_MOUTH }?.position) / 2f
            if (pointLeftMouth == null || pointRightMouth == null) {
                return arrayOf(
                        faceCurrent.position + PointF(0f, faceCurrent.height / 2f),
                        faceCurrent.position + PointF(0f, faceCurrent.height / 2f) + PointF(faceCurrent.width, 0f),
                        faceCurrent.position + PointF(faceCurrent.width, faceCurrent.height),
                        faceCurrent.position + PointF(0f, faceCurrent.height)
                )


            }
            val mouthWidth = sqrt(((pointRightMouth.x - pointLeftMouth.x) * (pointRightMouth.x - pointLeftMouth.x) + (pointRightMouth.y - pointLeftMouth.y) * (pointRightMouth.y - pointLeftMouth.y)).toDouble()).toFloat()

            val angle = faceCurrent.eulerZ.toDouble()
            val angleY = angle + Math.PI / 2
            // At eulerZ 0, shiftX is (1, 0) and shiftY is (0, 1), a quarter turn apart.
            val shiftY = PointF(cos(angleY).toFloat(), sin(angleY).toFloat())
            val angleX = angleY - Math.PI / 2
            val shiftX = PointF(cos(angleX).toFloat(), sin(angleX).toFloat())


            // The drawable's frame is 577x329 with mouth corners 216 apart on row 129, so
            // ovalScale is mouthWidth / 216.
            val ovalRelativeRect = RectF(0f, 0f, 577f, 329f)

            //Mouth corners in the oval drawable's coordinates
            val pointOvalMouthLeft = PointF(180f, 129f)
            val pointOvalMouthRight = PointF(396f, 129f)
            val ovalMouthCenter = (pointOvalMouthLeft + pointOvalMouthRight) / 2f
            val ovalMouthDeltaX = pointOvalMouthLeft.x - pointOvalMouthRight.x
            val ovalMouthDeltaY = pointOvalMouthLeft.y - pointOvalMouthRight.y
            val ovalMouthDistance = sqrt(((ovalMouthDeltaX * ovalMouthDeltaX + ovalMouthDeltaY * ovalMouthDeltaY).toDouble()))
            val ovalScale = mouthWidth / ovalMouthDistance.toFloat()

            // For example, at eulerZ 0 with mouth centre (500, 600) and width 108 (scale 0.5), the
            // first corner is (644, 535.5), the second is at x 355.5, and both lower corners are
            // at y 700.
            val topLeft = pointMouthCenter + shiftX * mouthWidth / 2f + shiftX * pointOvalMouthLeft.x * ovalScale -
                    shiftY * pointOvalMouthLeft.y * ovalScale

            val topRight = topLeft - shiftX * ovalRelativeRect.width() * ovalScale
            val bottomLeft = topLeft + shiftY * ovalRelativeRect.height() * ovalScale
            val bottomRight = topRight + shiftY * ovalRelativeRect.height() * ovalScale

            return arrayOf(
                    topLeft,
                    topRight,
                    bottomRight,
                    bottomLeft
            )

        }


    }

}
