/*
 * Helpers that find a view's Activity, and read a drawable id or title from a view's first
 * matching child. They also build matrices between the normalised GL surface and view pixels.
 * matrixViewToGl simply inverts matrixGlToView, so both return null when the renderer has no cube
 * coordinates.
 */
package com.torvirex.Camly.utils

import android.app.Activity
import android.graphics.Matrix
import android.graphics.PointF
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.children

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.utils.view.ImageViewSafe

import jp.co.cyberagent.android.gpuimage.GPUImage

object UtilsView {

    fun View?.getActivity(): Activity? {
        return if (this != null) {
            Utils.getActivity(this)
        } else {
            null
        }
    }

    /**
     * Only direct children are searched, not deeper descendants.
     */
    private inline fun <reified T : View> ViewGroup.getChildByClass(): View? {
        return this.children.firstOrNull { it is T }
    }

    fun getChildByClass(view: View, T: Class<*>): View? {
        return (view as? ViewGroup)?.children?.firstOrNull { T.isInstance(it) }
    }

    fun getDrawableResId(view: View): Long {
        // Fallback order: the first ImageViewSafe child, then the view itself if it is an
        // ImageViewSafe, then the sun drawable id.
        return ((view as? ViewGroup)?.getChildByClass<ImageViewSafe>() as? ImageViewSafe)?.drawableResId
            ?: (view as? ImageViewSafe)?.drawableResId
            ?: R.drawable.edit_tool_lights_sun.toLong()
    }

    fun getTitle(view: View): String? {
        return ((view as? ViewGroup)?.getChildByClass<TextView>() as? TextView)?.text?.toString()
    }

    /**
     * Odd indices are y values, so x maps to (1+x)/2 and y to (1-y)/2; GL (-1,1) becomes (0,0) and
     * (1,-1) becomes (1,1).
     */
    fun matrixGlToView(gpuImage: GPUImage): Matrix? {
        // GL cube coordinates mapped to 0..1 with the y axis flipped
        val unitCube = (gpuImage.renderer?.cubeModified ?: return null).mapIndexed { index, coordinate ->
            (1f + coordinate * (if (index % 2 == 1) -1 else 1)) / 2f
        }
        val unitCorners =
            arrayOf<PointF>(PointF(0F, 0F), PointF(1F, 0F), PointF(0F, 1F), PointF(1F, 1F))
        // With no GL surface the size is 0, and every surface corner collapses to the origin.
        val width = gpuImage.glSurfaceView?.width ?: 0
        val height = gpuImage.glSurfaceView?.height ?: 0
        // Cube vertices 2, 3, 0 and 1 are paired in that order with the unit corners top-left,
        // top-right, bottom-left and bottom-right.
        val surfaceCorners = arrayOf<PointF>(
            PointF(unitCube[2 * 2 + 0] * width.toFloat(), unitCube[2 * 2 + 1] * height.toFloat()),
            PointF(unitCube[3 * 2 + 0] * width.toFloat(), unitCube[3 * 2 + 1] * height.toFloat()),
            PointF(unitCube[0 * 2 + 0] * width.toFloat(), unitCube[0 * 2 + 1] * height.toFloat()),
            PointF(unitCube[1 * 2 + 0] * width.toFloat(), unitCube[1 * 2 + 1] * height.toFloat())
        )
        return UtilsRect.getMatrixPolyToPoly(unitCorners, surfaceCorners)
    }

    fun matrixViewToGl(gpuImage: GPUImage): Matrix? {
        return matrixGlToView(gpuImage)?.invert()
    }

}
