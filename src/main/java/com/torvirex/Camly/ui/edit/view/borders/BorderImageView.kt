/*
 * Image view for the border editor that draws the background, then the stickers, then a grid
 * limited to the crop area, and sends every touch to the sticker controller. When the image matrix
 * changes, each sticker's matrix and matrixBorder are re-based so their product with the image
 * matrix stays the same. The crop area is found by climbing to the enclosing BorderViewFragment.
 * Its crop view supplies the area in drawable coordinates through getCropAreaAtBitmap, and this
 * view maps that area to the screen with its image matrix.
 */
package com.torvirex.Camly.ui.edit.view.borders

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import androidx.appcompat.widget.AppCompatImageView
import com.torvirex.Camly.ui.edit.view.borders.controlers.BackgroundController
import com.torvirex.Camly.ui.edit.view.borders.controlers.StickerController
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.invert
import com.torvirex.Camly.utils.view.GreedViewPainter
import android.graphics.PointF
import com.torvirex.Camly.utils.UtilsRect
import org.telegram.ui.Components.Crop.CropView

class BorderImageView : AppCompatImageView {
    var stickerController = StickerController(this)
    var backgroundController = BackgroundController(this)

    // Nearest BorderViewFragment among the view's ancestors
    val baseView: BorderViewFragment? by lazy {
        var view: ViewParent? = parent
        while (view != null && view !is BorderViewFragment) {
            view = view.parent
        }
        // The result is null when no ancestor is a BorderViewFragment, and it is computed only
        // once.
        view as BorderViewFragment?
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    val greedViewPainter by lazy { GreedViewPainter(context) }

    val bitmapRectAtScreen: RectF
        get() {
            // The drawable's bounds are mapped by the image matrix; for example, a 100x50 drawable
            // at 2x scale gives a 200x100 screen rectangle, and an empty rectangle at the origin
            // is returned when there is no drawable.
            return RectF(0f, 0f,
                    drawable?.intrinsicWidth?.toFloat() ?: 0f,
                    drawable?.intrinsicHeight?.toFloat() ?: 0f).apply {
                imageMatrix?.mapRect(this)
            }
        }

    val croppedAreaAtScreen
        get() = baseView?.cropPresenter
                ?.photoCropView
                ?.cropView?.run { getCropAreaAtBitmap() }?.apply {
                    imageMatrix?.mapRect(this)
                } ?: RectF(0f, 0f, 0f, 0f)

    override fun onDraw(canvas: Canvas?) {
        if (canvas!=null){
            // Drawing order sets the layering, so the grid painted last sits above the stickers.
            backgroundController?.onDraw(canvas)
            stickerController?.onDraw(canvas)
            greedViewPainter.onDraw(canvas,croppedAreaAtScreen)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        stickerController?.onTouchEvent(event)
        // Returning true keeps this view receiving the rest of each gesture.
        return true
    }

    var saveStickerPosition = true


    override fun setImageMatrix(matrix: Matrix?) {
        // This must run before super.setImageMatrix, while imageMatrix is still the old one. Each
        // item matrix is post-multiplied by the old image matrix and then by the inverse of the
        // new one. For example, going from a 2x to a 4x scale turns a 1x sticker scale into 0.5x,
        // so the product with the new matrix is still 2x.
        if (saveStickerPosition) {
            stickerController.controllers?.map { it.item }?.filterNotNull()?.forEach {
                it.matrix = Matrix(it.matrix).apply {
                    postConcat(imageMatrix)
                    postConcat(matrix?.let { m -> m.invert() })
                }
                it.matrixBorder = Matrix(it.matrixBorder).apply {
                    postConcat(imageMatrix)
                    postConcat(matrix?.let { m -> m.invert() })
                }
            }
        }
        super.setImageMatrix(matrix)
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }
}

/**
 * Starts from the full drawable rectangle and returns it unchanged when the crop view has no
 * transform points; with no drawable that rectangle has zero size.
 */
fun CropView.getCropAreaAtBitmap(): RectF {
    val width = imageView?.drawable?.intrinsicWidth?.toFloat() ?: 0f
    val height = imageView?.drawable?.intrinsicHeight?.toFloat() ?: 0f
    val originRect = RectF(0f, 0f, width, height)

    val rt = RectF(originRect)

    val points: Array<Array<PointF>>? = resultPointsTransform
    if (points != null) {
// Wrap bitmap to current crop area
        val m = Matrix()
        // m stretches the drawable rectangle onto the box spanned by points[0][0] and
        // points[0][2]. m2 then warps from the points[0] quad to the points[1] quad.
        m.setRectToRect(
            originRect, RectF(
                points[0][0].x,
                points[0][0].y,
                points[0][2].x,
                points[0][2].y
            ),
            Matrix.ScaleToFit.FILL
        )

// Wrap using main transformation
        val m2 = UtilsRect.getMatrixPolyToPoly(points[0], points[1])

        // Each mapRect keeps the bounding box of the transformed shape. For example, for a 100x100
        // drawable with points[0] spanning 0,0 to 200,200 and an identity m2, the rectangle goes
        // to 200x200 and returns to 100x100 after the inverse mapping.
        m.mapRect(rt)
        m2.mapRect(rt)

// Map the transformed area back into bitmap coordinates
        m.invert().mapRect(rt)
    }


    return rt
}
