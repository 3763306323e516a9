/*
 * Turns a photo into a low-poly picture. The image is shrunk so its longer side is at most
 * imageMaxSize, sharpened with a clarity filter and passed through a Sobel edge detector. Strong
 * edge pixels, spaced more densely inside face rectangles, are joined by optional face points and
 * the four corners, and the set is triangulated with Delaunay. Each triangle takes the filtered
 * image's colour at its centre. Coordinates are then normalised to 0..1, so drawTriangles01 can
 * paint them onto a bitmap of any size; createLowPoly chains both steps onto a copy of the source.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lowpoly

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import com.torvirex.Camly.storage.model.Effect
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.transformFace
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.rect
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.div
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.minus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.plus
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.times
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.Delaunay
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.splitByGroups
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe
import com.google.android.gms.vision.face.Face
import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageSobelEdgeDetection
import ru.zenberen.lowpolymy.JavaBitmap

/**
 * Holds no state, so one instance can be reused; each call creates and recycles its own temporary
 * bitmaps.
 */
class LowPolyHelper {

    /**
     * Builds triangles on a small copy of the image, then paints them over a full-size copy of
     * bitmapSrc. Returns null for a null or recycled bitmap or a null context. If no triangles are
     * produced, it returns an unchanged copy.
     */
    fun createLowPoly(
        face: List<Face>?,
        bitmapSrc: Bitmap?,
        context: Context?,
        imageMaxSize: Int = 200,
        edgeDetectionPow: Float = 0.22959f,
        countPointsOnImageByMinSide: Float = 31.6f,
        countPointsOnFaceByMinSide: Float = 56.2f,
        clarityPow: Float = 1.0f,
        sharpnessPow: Float = 0.0f,
        contrastPow: Float = 0.0f,
    ): Bitmap? {
        if (bitmapSrc == null || bitmapSrc.isRecycled || context == null) {
            return null
        }
        val triangles = getTriangles01(
            faceSrc = face,
            bitmapSrc = bitmapSrc,
            context = context,
            imageMaxSize = imageMaxSize,
            edgeDetectionPow = edgeDetectionPow,
            countPointsOnImageByMinSide = countPointsOnImageByMinSide,
            countPointsOnFaceByMinSide = countPointsOnFaceByMinSide,
            clarityPow = clarityPow,
            sharpnessPow = sharpnessPow,
            contrastPow = contrastPow
        )
        // Canvas needs a mutable bitmap, so drawing goes onto a mutable ARGB_8888 copy and
        // bitmapSrc is left untouched.
        val bitmap = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true)
        drawTriangles01(bitmap, triangles)
        return bitmap
    }

    /**
     * Expects triangle points in the 0..1 range produced by getTriangles01 and scales them by this
     * bitmap's size. One Path and one Paint are reused for every triangle, so the path is reset
     * each time. A null or recycled bitmap is ignored.
     */
    fun drawTriangles01(bitmapForDraw: Bitmap?, triangleObjects: List<TriangleLowPoly>) {
        if (bitmapForDraw == null || bitmapForDraw.isRecycled) return
        val canvas = Canvas(bitmapForDraw)
        // With FILL_AND_STROKE, the outline is painted in the same colour as the fill.
        val paint = Paint().apply { style = Paint.Style.FILL_AND_STROKE }
        val path = Path()
        val width = bitmapForDraw.width
        val height = bitmapForDraw.height
        triangleObjects.forEach { triangle ->
            path.reset()
            path.moveTo(triangle.pointA.x * width, triangle.pointA.y * height)
            path.lineTo(triangle.pointB.x * width, triangle.pointB.y * height)
            path.lineTo(triangle.pointC.x * width, triangle.pointC.y * height)
            path.close()
            paint.color = triangle.color
            canvas.drawPath(path, paint)
        }
    }

    /**
     * Each triangle needs its own PointF objects. A vertex shared by several triangles would
     * otherwise be divided by the bitmap size once per triangle in the normalisation loop.
     */
    fun PointF.copyOf(): PointF {
        return PointF(x, y)
    }

    /**
     * Returns triangles whose vertices are fractions of the image width and height, each with a
     * colour sampled from the filtered, downscaled image. Returns an empty list for a null or
     * recycled bitmap or a null context. The three flags add extra face points before edge points
     * are chosen.
     */
    fun getTriangles01(
        faceSrc: List<Face>?,
        bitmapSrc: Bitmap?,
        context: Context?,
        imageMaxSize: Int = 200,
        edgeDetectionPow: Float = 0.22959f,
        countPointsOnImageByMinSide: Float = 31.6f,
        countPointsOnFaceByMinSide: Float = 56.2f,
        clarityPow: Float = 1.0f,
        sharpnessPow: Float = 0.0f,
        contrastPow: Float = 0.0f,
        isAddLandmarks: Boolean = false,
        isAddContours: Boolean = false,
        isAddFaceLandmarks: Boolean = false,
    ): List<TriangleLowPoly> {
        if (bitmapSrc == null || bitmapSrc.isRecycled || context == null) {
            return emptyList()
        }
        // The scale fits the longer side to imageMaxSize. For example, a 4000x3000 source with
        // imageMaxSize 200 gives scale 0.05 and a 200x150 working bitmap. Larger sources are
        // shrunk and smaller ones are enlarged.
        val scale = 1.0f * imageMaxSize / bitmapSrc.width.toFloat().coerceAtLeast(bitmapSrc.height.toFloat())
        val bitmap = Bitmap.createScaledBitmap(
            bitmapSrc,
            (bitmapSrc.width * scale).toInt(),
            (bitmapSrc.height * scale).toInt(),
            true
        )
        // Faces are moved into the working bitmap's coordinates with the same scale, so their
        // rectangles and landmarks line up with the edge pixels.
        val matrix = Matrix()
        matrix.postScale(scale, scale, 0.0f, 0.0f)
        val face = faceSrc?.map { it.transformFace(matrix) }
        // Clarity, sharpness and contrast are applied to the small bitmap before edge detection
        // and colour sampling, so the strength parameters affect both.
        val bitmapFiltered = FilterApplyer().applayFilter(
            Filter(
                "clarity",
                listOf(
                    Effect("sharpness2", sharpnessPow.toDouble()),
                    Effect("clarity", clarityPow.toDouble()),
                    Effect("contrast2", contrastPow.toDouble())
                )
            ),
            bitmap,
            context,
            false
        )
        // createScaledBitmap can return the source itself when the size is unchanged, so the
        // intermediate bitmap is freed only if it is neither the caller's bitmap nor the filter
        // result.
        if (bitmap != bitmapFiltered && bitmap != bitmapSrc) {
            bitmap.recycleSafe()
        }
        val bmpW = bitmapFiltered.width * 1.0f
        val bmpH = bitmapFiltered.height * 1.0f
        // Spacing between points is measured against the shorter side, so density follows that
        // side whatever the aspect ratio.
        val minSize = minOf(bmpW, bmpH)

        val gpuImage = GPUImage(context)
        gpuImage.setFilter(GPUImageSobelEdgeDetection())
        val bitmapSmallSobel = gpuImage.getBitmapWithFilterApplied(bitmapFiltered)
        val edgePoints = mutableListOf<Triple<Int, Int, Float>>()
        // collect pixels whose edge strength exceeds the threshold
        JavaBitmap(bitmapSmallSobel).forEachXY { x, y, color ->
            val edge = Color.red(color) / 255f
            // Only the red channel is read, scaled to 0..1. With the default 0.22959, a red value
            // must be at least 59 out of 255 for the pixel to count as an edge.
            if (edge > edgeDetectionPow) {
                edgePoints.add(Triple(x, y, edge))
            }
        }
        if (edgePoints.size > 1) {
            // The strongest edges go first, so the greedy spacing in adder keeps them and drops
            // weaker neighbours that fall within the step.
            edgePoints.sortWith(compareByDescending { it.third })
        }

        val imagePoints = mutableListOf<PointF>()
        val faceRectPoints = face?.map { it?.rect }

        // For a 200x150 working bitmap, minSize is 150. That gives an image step of about 4.75 px
        // (150 / 31.6) and a face step of about 2.67 px (150 / 56.2), so faces get roughly twice
        // as many points per side.
        val stepImagePx = minSize / countPointsOnImageByMinSide
        val stepFacePx = minSize / countPointsOnFaceByMinSide

        // Despite the flag's name, this adds every contour position of every face.
        if (isAddLandmarks) {
            face?.flatMap { it?.contours ?: emptyList() }
                ?.flatMap { it.positions?.toList() ?: emptyList() }
                ?.filterNotNull()
                ?.forEach { imagePoints.add(it) }
        }
        // Despite the flag's name, this adds the position of every face landmark.
        if (isAddContours) {
            face?.flatMap { it?.landmarks ?: emptyList() }
                ?.map { it.position }
                ?.filterNotNull()
                ?.forEach { imagePoints.add(it) }
        }
        // Adds twelve derived points per face. Each is a landmark, or the midpoint of two
        // landmarks, pushed away from a third by the listed ratio. Entries for null faces, and any
        // other null results, are dropped by filterNotNull.
        if (isAddFaceLandmarks) {
            face?.flatMap {
                arrayListOf(
                    //0
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position) else null,
                    //1
                    if (it != null) it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position +
                            (it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position -
                                    it.landmarks?.filter { landmark -> landmark.type == 6 }?.firstOrNull()?.position) * 200f / 331f else null,
                    //2
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 5 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 5 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position) * 80f / 300f else null,
                    //3
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 11 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 0 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 11 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position) * 80f / 300f else null,
                    //4
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 5 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 5 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position) * 55f / 321f else null,
                    //5
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 11 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 11 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position) * 55f / 321f else null,
                    //6
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position) * 70f / 331f else null,
                    //7
                    if (it != null) (it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position) / 2f +
                            ((it.landmarks?.filter { landmark -> landmark.type == 7 }?.firstOrNull()?.position + it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position) / 2f -
                                    it.landmarks?.filter { landmark -> landmark.type == 1 }?.firstOrNull()?.position) * 70f / 331f else null,
                    //8
                    if (it != null) it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position +
                            (it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position -
                                    it.landmarks?.filter { landmark -> landmark.type == 5 }?.firstOrNull()?.position) * 100f / 308f else null,
                    //9
                    if (it != null) it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position +
                            (it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position -
                                    it.landmarks?.filter { landmark -> landmark.type == 11 }?.firstOrNull()?.position) * 100f / 308f else null,
                    //10
                    if (it != null) it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position +
                            (it.landmarks?.filter { landmark -> landmark.type == 4 }?.firstOrNull()?.position -
                                    it.landmarks?.filter { landmark -> landmark.type == 5 }?.firstOrNull()?.position) * 250f / 308f else null,
                    //11
                    if (it != null) it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position +
                            (it.landmarks?.filter { landmark -> landmark.type == 10 }?.firstOrNull()?.position -
                                    it.landmarks?.filter { landmark -> landmark.type == 11 }?.firstOrNull()?.position) * 250f / 308f else null,
                )
            }
                ?.filterNotNull()
                ?.forEach { imagePoints.add(it) }
        }

        // adds an edge point unless another point is already closer than the step (finer step inside faces)
        val adder = { points: MutableList<PointF>, x: Int, y: Int ->
            val isOnFace = faceRectPoints?.any { it?.contains(x.toFloat(), y.toFloat()) == true } == true
            val step = if (isOnFace) stepFacePx else stepImagePx
            val isFar = points.none { (it.x - x) * (it.x - x) + (it.y - y) * (it.y - y) < step * step }
            if (isFar) {
                points.add(PointF(x.toFloat(), y.toFloat()))
            }
        }
        // Face points added above are already in imagePoints, so edge pixels closer to them than
        // the step are skipped. The face points themselves are never spaced. This check compares
        // each candidate with every accepted point, so its cost grows with the square of the point
        // count.
        edgePoints.forEach { point ->
            adder.invoke(imagePoints, point.first.toInt(), point.second.toInt())
        }

        // The four corners are added without the spacing check, so the triangulation always covers
        // the whole image.
        imagePoints.add(PointF(0.0f, 0.0f))
        imagePoints.add(PointF(bmpW, bmpH))
        imagePoints.add(PointF(0.0f, bmpH))
        imagePoints.add(PointF(bmpW, 0.0f))

        // Delaunay receives integer pixel positions in the same order as imagePoints, which lets
        // the indices it returns be looked up directly in imagePoints.
        val list = imagePoints
            .map { arrayListOf(it.x.toInt(), it.y.toInt()).toIntArray() }
        val triangulate = Delaunay.triangulate(list)
        val trianglesRes = mutableListOf<TriangleLowPoly>()
        // Each group of three values is read as the vertex indices of one triangle.
        triangulate.splitByGroups(3).forEach {
            trianglesRes.add(
                TriangleLowPoly(
                    imagePoints[it[0].toInt()].copyOf(),
                    imagePoints[it[1].toInt()].copyOf(),
                    imagePoints[it[2].toInt()].copyOf()
                ).apply {
                    // The colour is read from the filtered small bitmap, so this must run before
                    // bitmapFiltered is recycled below.
                    color = bitmapFiltered.getPixel(
                        centerX.toInt(),
                        centerY.toInt()
                    )
                }
            )
        }
        // Both temporary bitmaps are freed only after all colours have been sampled.
        bitmapSmallSobel.recycleSafe()
        bitmapFiltered.recycleSafe()
        // Converts pixels to fractions of the working bitmap. For example, a vertex at (100, 75)
        // on a 200x150 bitmap becomes (0.5, 0.5), which drawTriangles01 places at (2000, 1500) on
        // a 4000x3000 canvas.
        trianglesRes.forEach {
            it.pointA.x /= bmpW
            it.pointB.x /= bmpW
            it.pointC.x /= bmpW
            it.pointA.y /= bmpH
            it.pointB.y /= bmpH
            it.pointC.y /= bmpH
        }
        return trianglesRes
    }
}
