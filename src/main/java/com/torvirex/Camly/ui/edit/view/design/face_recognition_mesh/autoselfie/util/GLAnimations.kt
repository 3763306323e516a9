/*
 * Animates the GPUImage renderer's cube vertices from where a motion matrix currently places them
 * to a target quad or a target on-screen rectangle. Each ValueAnimator frame rewrites every cube
 * coordinate through Utils.range and then requests a render. The method returns the old-to-new
 * Matrix immediately, and the public overloads postConcat it onto the caller's motionMatrix, so
 * that matrix already holds the final placement while the animation is still running.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF

import com.torvirex.Camly.utils.Utils

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer

import kotlin.math.min

class GLAnimations(val gpuImage: GPUImage, val interpolator: TimeInterpolator?) {

    val viewGlSurface
        get() = gpuImage.glSurfaceView

    /**
     * Maps a copy of the base CUBE vertices through the accumulated motion matrix, giving the
     * quad's current position without altering the shared constant array.
     */
    fun getCurrentCude01(motionMatrix: Matrix): FloatArray {
        return GPUImageRenderer.CUBE.copyOf().also {
            motionMatrix.mapPoints(it, GPUImageRenderer.CUBE.copyOf())
        }
    }

    private fun glAnimate(currentCube01: FloatArray, targetCube01: FloatArray): Matrix {
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = this@GLAnimations.interpolator
            addUpdateListener { animator ->
                gpuImage?.renderer?.cube?.forEachIndexed { index, _ ->
                    gpuImage?.renderer?.cube?.set(index, Utils.range(animator.animatedFraction,
                            currentCube01[index], targetCube01[index]))
                }
                gpuImage?.requestRender()
            }
        }
        animator.start()
        return Matrix().apply {
            // Four-point setPolyToPoly needs at least eight floats in each array. It yields the
            // transform that carries each current vertex onto its target.
            setPolyToPoly(currentCube01, 0, targetCube01, 0, 4)
        }
    }

    fun glAnimate(targetViewPort: RectF, motionMatrix: Matrix) {
        val currentCude01 = getCurrentCude01(motionMatrix)
        val matrix = glAnimate(currentCude01, targetViewPort)
        motionMatrix.postConcat(matrix)
    }

    fun glAnimate(targetCube01: FloatArray, motionMatrix: Matrix) {
        motionMatrix.postConcat(glAnimate(getCurrentCude01(motionMatrix), targetCube01))
    }

    fun glAnimate(currentCude01: FloatArray, targetViewPort: RectF): Matrix {
        val currentRect = PointF(
                (currentCude01[0] + currentCude01[6]) / 2f,
                (currentCude01[1] + currentCude01[7]) / 2f
        )

        val w = Math.abs(currentCude01[2] - currentCude01[0])
        val h = Math.abs(currentCude01[1] - currentCude01[7])

        // Converts pixels to clip space: on a 1000 px wide surface, left 250 becomes (0.25 - 0.5)
        // * 2 = -0.5. y is mapped without flipping, so only the center is negated below to match
        // GL's upward y axis.
        val r = RectF((targetViewPort.left / viewGlSurface.width - 0.5f) * 2, (targetViewPort.top / viewGlSurface.height - 0.5f) *
                2, (targetViewPort.right / viewGlSurface.width - 0.5f) * 2, (targetViewPort.bottom /
                viewGlSurface.height - 0.5f) * 2)
        val c = r.run {
            PointF(
                    centerX(),
                    -centerY()
            )
        }

        // Uniform scale that fits the quad inside the target: a 2x2 quad into a 1x0.5 rect gives
        // min(0.5, 0.25) = 0.25. The quad is first moved to the target center and then scaled
        // about it.
        val k = min(r.width() / w, r.height() / h)
        val m = Matrix().apply {
            postTranslate(c.x - currentRect.x, c.y - currentRect.y)
            postScale(k, k, c.x, c.y)
        }

        val targetCube = currentCude01.copyOf().also {
            m.mapPoints(it, currentCude01.copyOf())
        }

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = this@GLAnimations.interpolator
            addUpdateListener { animator ->
                gpuImage?.renderer?.cube?.forEachIndexed { index, _ ->
                    gpuImage?.renderer?.cube?.set(index, Utils.range(animator.animatedFraction,
                            currentCude01[index], targetCube[index]))
                }
                gpuImage?.requestRender()
            }
        }
        animator.start()

        return m
    }
}
