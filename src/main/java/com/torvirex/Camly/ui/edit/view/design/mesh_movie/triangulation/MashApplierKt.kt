/*
 * Provides helpers for applying mesh paths: evenly spaced sampling along a Path, blending a warped
 * vertex grid back toward its earlier state by a mask's alpha, building triangles from anchor
 * points for the triangle-based lock mask, and splitting a flat list into fixed-size groups.
 * stabilifyByMask expects the same grid layout as the vertex arrays built in MashApplier.
 * getTriangleObjects relies on splitByGroups to turn flat triangle indices into triples.
 */
@file:JvmName("MashApplierKt")

package com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation

import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PointF
import android.graphics.Rect

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.HEIGHT
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter.Companion.WIDTH
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils.Triangle
import com.torvirex.Camly.utils.Utils

import ru.zenberen.lowpolymy.JavaBitmap

import kotlin.math.max
import kotlin.math.min

/**
 * Samples at 0, step, 2*step and so on, up to floor(length/step) steps. Length 100 with step 20
 * gives 6 points ending at the path's end, while length 95 gives 5 points ending at 80, so a tail
 * shorter than a step is dropped. An empty path still yields one point.
 */
fun Path.getPoints(stepLength: Float): List<PointF> {
    val listPoints = ArrayList<PointF>()
    val pathMeasure = PathMeasure(this, false)
    val length = pathMeasure.length
    var position = floatArrayOf(0f, 0f)

    for (i in 0..(length / stepLength).toInt()) {
        pathMeasure.getPosTan(i * stepLength, position, null)
        listPoints.add(PointF(position[0], position[1]))
    }

    return listPoints
}

fun Path.length(): Float {
    return PathMeasure(this, false).length
}

/**
 * Nothing changes if the mask is already recycled.
 */
fun stabilifyByMask(mVertsBefore: FloatArray, mVertsAfter: FloatArray, bitmapOrigSize: android.graphics.Point, mask: android.graphics.Bitmap) {
    if (mask.isRecycled) return

    val bitmap = JavaBitmap(mask)

    val rect = Rect(0, 0, WIDTH - 1, HEIGHT - 1)
    val mVertsAfterWidth = WIDTH

    rect.left = max(rect.left, 0)
    rect.right = min(rect.right, WIDTH - 1)
    rect.top = max(rect.top, 0)
    rect.bottom = min(rect.bottom, HEIGHT - 1)

    for (i in rect.left..rect.right)
        for (j in rect.top..rect.bottom) {
            // Uses the same layout as the grid in MashApplier: rows of WIDTH + 1 vertices, with x
            // and y interleaved.
            val indexBase = 2*(j*(mVertsAfterWidth+1) + i)
            val mVerts0 = mVertsAfter[indexBase + 0]
            val mVerts1 = mVertsAfter[indexBase + 1]

            val curr0 = mVertsBefore[indexBase + 0]
            val curr1 = mVertsBefore[indexBase + 1]

            // get pixel current
            val colorProcentage =
                bitmap.get((mask.width * curr0 / bitmapOrigSize.x).toInt(), (mask.height * curr1 / bitmapOrigSize.y).toInt()).ushr(24) and 0xff
            // The mask is sampled where the vertex was before the warp, scaled from image to mask
            // size, so a 256-wide mask over a 1024-wide image reads x=128 for curr0=512. Only the
            // alpha byte is used, turned into a 0..1 fraction.
            val colorFloat = colorProcentage * 1f / 255.0f

            // The fraction goes to Utils.range together with the before and after coordinate,
            // separately for each axis.
            mVertsAfter[indexBase + 0] = Utils.range(colorFloat, curr0, mVerts0)
            mVertsAfter[indexBase + 1] = Utils.range(colorFloat, curr1, mVerts1)
        }

    return
}

fun getTriangleObjects(anchors: List<PointF>, bitmapOrigSize: android.graphics.Point): List<Triangle> {
    // With no anchors, no triangles are built.
    if (anchors.size <= 0) return ArrayList()

    // The four image corners are added so the triangles reach the image's corners, not just the
    // anchors.
    val ank = ArrayList(anchors).also {
        it.add(PointF(0f,0f))
        it.add(PointF(bitmapOrigSize.x.toFloat(),0f))
        it.add(PointF(bitmapOrigSize.x.toFloat(),bitmapOrigSize.y.toFloat()))
        it.add(PointF(0f,bitmapOrigSize.y.toFloat()))
    }

    val vertices = ArrayList<IntArray>(ank.size)
    for (point in ank) {
        vertices.add(arrayListOf(point.x.toInt(), point.y.toInt()).toIntArray())
    }

    // The result is read as a flat list of indices into ank, three per triangle.
    val triangulate = Delaunay.triangulate(vertices)
    val chunkedTrianglesIndex = triangulate.splitByGroups(3)
    return ArrayList<Triangle>(chunkedTrianglesIndex.size).also {
        for (tr in chunkedTrianglesIndex) {
            it.add(Triangle(
                ank[tr[0]],
                ank[tr[1]],
                ank[tr[2]]))
        }
    }
}

/**
 * Groups are subList views of this list. The size must be a multiple of itemsInGroup, or the last
 * subList runs past the end and throws; 6 items in groups of 3 give [0,3) and [3,6).
 */
fun <T> List<T>.splitByGroups(itemsInGroup: Int): List<List<T>> {
    val result = ArrayList<List<T>>()

    for (i in 0 until this.size step itemsInGroup) {

        result.add(this.subList(i, i+itemsInGroup))
    }
    return result
}
