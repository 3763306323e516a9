/*
 * Keeps an image view's on-screen zoom and pan in step with a GL transform held in motionMatrix,
 * converting between screen pixels and GL units in both directions. setInitialGLScale folds the
 * view's current scale and the bitmap-centre offset into motionMatrix, shares it with the
 * controller and transforms the renderer's quad. setCloseGlScale turns motionMatrix back into a
 * supplementary matrix on the image view. All sizes come from activity, and the view area always
 * excludes the image view's bottom padding.
 */
package com.torvirex.Camly.ui.edit.view.adjust

import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.RectF
import android.util.Log

import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.adjust.paint.MatrixControllerBaseLight
import com.torvirex.Camly.utils.Utils

import jp.co.cyberagent.android.gpuimage.GPUImage
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer

class MatrixStateSaver (var matrixController: MatrixControllerBaseLight,
                        var gpuImage: GPUImage,
                        var motionMatrix: Matrix) {

    /**
     * While null, both public methods return without doing anything and the private helpers throw.
     */
    var activity: EditActivity? = null

    /**
     * A missing bitmap gives a zero-size rectangle rather than an error, but a null activity
     * throws.
     */
    private fun getBitmapRect(): RectF {
        return RectF(
            0f, 0f,
            (activity ?: throw NullPointerException()).bitmap?.width?.toFloat() ?: 0f,
            (activity ?: throw NullPointerException()).bitmap?.height?.toFloat() ?: 0f
        )
    }

    /**
     * Fits the bitmap centred in viewRect and divides view size by fitted size per axis, so one
     * axis gives 1 and the other at least 1. Example: a 1000x500 bitmap in a 1000x1000 view gives
     * (1, 2).
     */
    private fun getProportionScale():Pair<Float, Float>{
        val matrix = Matrix()
        val bitmapRect = RectF(getBitmapRect())
        matrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER)
        matrix.mapRect(bitmapRect)
        val xScale = viewRect.width()/bitmapRect.width()
        val yScale = viewRect.height()/bitmapRect.height()
        return Pair(xScale, yScale)
    }

    private fun getScaleOnScreen():Float{
        return Utils.getMatrixScaleX( (activity ?: throw NullPointerException()).filterViewFragment.imageView.displayMatrix)
    }

    /**
     * Maps the bitmap centre through imageViewMatrix and returns its pixel offset from the
     * view-area centre, positive right and down.
     */
    private fun getTranslateOnScreen():PointF{
        val curActivity = (activity?: throw IllegalArgumentException("activity is null"))
        val bm = curActivity.bitmap
        val imv = curActivity.filterViewFragment.imageView
        val currentBitmapWidth: Int
        val currentBitmapHeight: Int
        if (bm == null || bm.isRecycled) {
            throw IllegalArgumentException("bitmap is null")
        } else {
            currentBitmapWidth = bm.width
            currentBitmapHeight = bm.height
        }
        if (imv == null){
            throw IllegalArgumentException("imageView is null")
        }

        // Bottom padding is left out so this centre matches viewRect's.
        val rectLimitRender = RectF(
            0f,
            0f,
            imv.width.toFloat(),
            imv.height.toFloat() - imv.paddingBottom
        )
        val rectCenter = PointF(rectLimitRender.centerX(), rectLimitRender.centerY())
        val bitmapCenterMapPoint = floatArrayOf(
            1f * currentBitmapWidth / 2,
            1f * currentBitmapHeight / 2
        )
        imv.imageViewMatrix.mapPoints(bitmapCenterMapPoint)
        return PointF(bitmapCenterMapPoint[0]- rectCenter.x, bitmapCenterMapPoint[1]- rectCenter.y)
    }

    /**
     * Rebuilt on every access, so it follows the image view's current layout size.
     */
    private val viewRect:RectF
    get(){
        return RectF(
            0f, 0f,
            (activity ?: throw NullPointerException()).filterViewFragment.imageView.width.toFloat(),
            (activity ?: throw NullPointerException()).filterViewFragment.imageView.height.toFloat() -
                    (activity ?: throw NullPointerException()).filterViewFragment.imageView.paddingBottom
        )
    }

    /**
     * Inverse of translateOnScreenToTranslateOnGL: divides out the proportion scale, multiplies by
     * half the view size and flips y back to screen direction.
     */
    private fun translateOnGLToTranslateOnScreen(translateOnGL: PointF):PointF{
        val proportionScale = getProportionScale()
        val scaleX = proportionScale.first
        val scaleY = proportionScale.second
        val transX = translateOnGL.x / scaleX * viewRect.width() /2
        val transY = - translateOnGL.y / scaleY * viewRect.height() /2
        return PointF (transX, transY)
    }

    /**
     * The view spans 2 GL units, so pixels are doubled, divided by the view size and multiplied by
     * the proportion scale; y is negated because screen y grows downward. Example: x = 250 in a
     * 1000-wide view with scale 1 gives 0.5.
     */
    private fun translateOnScreenToTranslateOnGL(translateOnScreen: PointF):PointF{//screen coordinates
        val proportionScale = getProportionScale()
        val scaleX = proportionScale.first
        val scaleY = proportionScale.second
        val transX = translateOnScreen.x*2 / viewRect.width() * scaleX
        val transY =  - translateOnScreen.y*2 / viewRect.height() * scaleY
        return PointF (transX, transY)
    }

    fun setCloseGlScale() {//to set previous scale of the GL floor
        // Any failure below is caught and printed rather than passed to the caller.
        try {
            if (activity == null) {
                return
            }
            if (activity?.bitmap == null || activity?.bitmap?.isRecycled == true) return
            if (activity?.filterViewFragment?.imageView == null) {
                // imageview no been init. or null
                return
            }
            val imageView = (activity ?: return).filterViewFragment.imageView
            Log.e("Matrix", "1 " + imageView.matrix)
            Log.e("Matrix", "2 " + imageView.imageMatrix)
            Log.e("Matrix", "3 " + imageView.imageViewMatrix)
            Log.e("Matrix", "4 " + imageView.displayMatrix)

            val motionTranslate = Utils.getMatrixTranslate(motionMatrix)
            val motionScale = Utils.getMatrixScaleX(motionMatrix)
            val screenScale = getScaleOnScreen()
            Log.e("Matrix", "motionMatrix " + motionMatrix)
            val scaleResultOld = screenScale
            val scaleResultNew = motionScale
            // Example: motion scale 2 against screen scale 1 gives 2, doubling the image about the
            // view-area centre.
            val scaleResult = scaleResultNew/scaleResultOld
            Log.e("Matrix", "scaleResultOld  = $scaleResultOld,$scaleResultOld")
            Log.e("Matrix", "scaleResultNew  = $scaleResultNew,$scaleResultNew")
            Log.e("Matrix", "scaleResult  = $scaleResult,$scaleResult")

            val resultMatrix: Matrix =  imageView.displayMatrix
            Log.e("Matrix", "resultMatrix  1 = $resultMatrix ")
            resultMatrix.postScale(
                scaleResult, scaleResult, viewRect.centerX(), viewRect.centerY()
            )

            Log.e("Matrix", "resultMatrix  2 = $resultMatrix ")

            Log.e("Matrix", "motionTranslate  = $motionTranslate")

            val screenBitmapTranslate = getTranslateOnScreen()

            val screenBitmapTranslatePoint = translateOnGLToTranslateOnScreen(motionTranslate)
            // Scaling about the centre also multiplies the bitmap's existing centre offset by the
            // scale ratio, so that scaled offset is subtracted and the pan converted from GL units
            // is added in its place.
            resultMatrix.postTranslate(
                screenBitmapTranslatePoint.x - screenBitmapTranslate.x * motionScale/screenScale,
                screenBitmapTranslatePoint.y - screenBitmapTranslate.y * motionScale/screenScale
            )
            Log.e("Matrix", "resultMatrix  3 = $resultMatrix ")
            imageView.setSuppMatrix(resultMatrix)
            imageView.invalidate()
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    @Throws(Throwable::class)
    fun setInitialGLScale() {
        // Returns silently, leaving motionMatrix and the renderer untouched, when the activity,
        // bitmap or image view is not ready.
        if (activity == null || activity?.bitmap == null) {
            return
        }
        if (activity == null || activity?.bitmap == null || activity?.bitmap?.isRecycled == true) {
            return
        }
        if ((activity ?: return).filterViewFragment.imageView == null) {
            // imageview is not init. or null state, go back...
            return
        }
        val imageView = (activity ?: return).filterViewFragment.imageView
        Log.e("Matrix", "1" + imageView.matrix)
        Log.e("Matrix", "2" + imageView.imageMatrix)
        Log.e("Matrix", "3" + imageView.imageViewMatrix)
        Log.e("Matrix", "4" + imageView.displayMatrix)

        val screenScale = getScaleOnScreen()
        val screenTranslate = getTranslateOnScreen()
        val translateOnGL = translateOnScreenToTranslateOnGL(screenTranslate)

        Log.e("Matrix", "translateOnScreen = " + screenTranslate.x + "," + screenTranslate.y)
        Log.e("Matrix", "viewRect " + viewRect.width() + " " +viewRect.height())
        Log.e("Matrix", "post scale " + screenScale + " " + screenScale)
        // Both steps are post-concatenated, so they compose with whatever motionMatrix already
        // holds; the scale is about the origin.
        motionMatrix.postScale(screenScale, screenScale)
        motionMatrix.postTranslate(translateOnGL.x, translateOnGL.y)


        Log.e("Matrix", "5" + motionMatrix)
        // The controller is passed motionMatrix itself along with the bitmap and view sizes.
        matrixController.setMatrix(motionMatrix)
        matrixController.setBitmapSize(getBitmapRect())
        matrixController.setViewSize(viewRect)
        // Writes the transformed corners of GPUImageRenderer.CUBE into the renderer's cube array,
        // leaving CUBE unchanged, so the next render draws the moved quad.
        motionMatrix.mapPoints(gpuImage.renderer.cube, GPUImageRenderer.CUBE)
        gpuImage.requestRender()
    }
}
