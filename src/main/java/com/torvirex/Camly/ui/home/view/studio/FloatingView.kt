/*
 * Draws a bitmap that moves, resizes and turns from an ImageView's on-screen bounds to a target
 * rectangle as a progress value runs from 0 to 1. An updateTargets call must come first. It takes
 * the bitmap, finds the start viewport through viewPosition and fixes the start and end image
 * rectangles. Each later assignment to animationProgressOpen interpolates the current viewport,
 * image rectangle and rotation, fires the listener and invalidates. onDraw paints only while state
 * is animate.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import kotlin.math.min

open class FloatingView : View {
  constructor(context: Context?) : super(context)
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)


  /**
   * Walks up from viewIn adding each view's left/top, but returns before adding the view whose
   * parent is viewContainer or null. Example: viewIn at left 10 inside P at left 20, where P's
   * parent is the container, gives x = 10. A point passed in is changed in place, and its starting
   * value is added to.
   */
  fun viewPosition(viewIn: View?, viewContainer: View? = this.parent.parent as? View?, point: Point = Point(0, 0)): Point? {
    if (viewIn == null) return null

    if (viewContainer == null) return null

    var currentView: View? = viewIn

    // Sum the offsets of each view up to (but not including) the container
    do {
      if (currentView?.parent == null || currentView?.parent == viewContainer) {
        return point
      }

      point.set(
        point.x + (currentView?.left ?: 0),
        point.y + (currentView?.top ?: 0)
      )



      currentView = (currentView?.parent as? View?)
    } while (true)
  }




  /**
   * With none, onDraw draws nothing; animationUpdate sets none only when progress is exactly 1.
   */
  enum class State {
    none,
    animate
  }

  protected var state: State = State.none



  var fromViewPortRect: Rect = Rect()
  var currentViewPortRect: Rect = Rect()
  var toViewPortRect: Rect = Rect()

  var fromImageRect: Rect = Rect()
  var currentImageRect: Rect = Rect()
  var toImageRect: Rect = Rect()

  /**
   * Replacing the bitmap clears alphaBitmap, so alphaBitmap must be assigned after bitmap.
   */
  var bitmap: Bitmap? = null
    set(value) {
      field = value
      alphaBitmap = null
    }
  var alphaBitmap: Bitmap? = null

  var fromRotation: Float = 0f
  var toRotation: Float = 0f
  var currentRotate: Float = 0f

  var paint: Paint = Paint().apply {
    isAntiAlias = true
    isFilterBitmap = true
    isDither = true
  }


  fun updateTargets(
    fromViewPortRect: Rect = this.fromViewPortRect,
    targetViewPort: Rect? = this.toViewPortRect,
    imageAspect: Float
  ): Rect {
    this.fromViewPortRect.set(fromViewPortRect.left, fromViewPortRect.top, fromViewPortRect.right, fromViewPortRect.bottom)
    // A null target falls back to this view's own bounds.
    if (targetViewPort != null) this.toViewPortRect.set(targetViewPort.left, targetViewPort.top, targetViewPort.right, targetViewPort.bottom)
    else this.toViewPortRect.set(0, 0, width, height)

    val widthTarget = Rect(0, 0, fromViewPortRect.width(), (fromViewPortRect.width() / imageAspect).toInt())
    val heightTarget = Rect(0, 0, (fromViewPortRect.height() * imageAspect).toInt(), fromViewPortRect.height())

    // The start rect covers the viewport by taking the larger of the width-fit and height-fit
    // rects. Example: a 200x100 viewport with aspect 1 compares 200x200 with 100x100 and takes
    // 200x200, which the clip in onDraw later crops.
    fromImageRect = when {
      widthTarget.contains(heightTarget) -> widthTarget
      else -> heightTarget
    }
    fromImageRect.moveCenterTo(fromViewPortRect.centerX(), fromViewPortRect.centerY())


    val toWidthTarget = Rect(0, 0, this.toViewPortRect.width(), (this.toViewPortRect.width() / imageAspect).toInt())
    val toHeightTarget = Rect(0, 0, (this.toViewPortRect.height() * imageAspect).toInt(), this.toViewPortRect.height())

    // The end rect fits inside the viewport instead, taking the smaller one; the same 200x100
    // viewport gives 100x100.
    toImageRect = when {
      toWidthTarget.contains(toHeightTarget) -> toHeightTarget
      else -> toWidthTarget
    }
    toImageRect.moveCenterTo(this.toViewPortRect.centerX(), this.toViewPortRect.centerY())


    // The returned rect is the toImageRect field itself, which the next call replaces with a new
    // object.
    return toImageRect
  }


  fun updateTargets(
    fromImage: ImageView?,
    targetViewPort: Rect? = Rect(0, 0, width, height),
    imageData: StudioItem? = null
  ) {
    bitmap = (fromImage?.drawable as? BitmapDrawable)?.bitmap

    bitmap?.width
    bitmap?.height

    fromRotation = 0f
    toRotation = 0f

    if (imageData != null && imageData.rotation != 0) {
      // The start angle is the opposite of the item rotation, folded into -180..180 (270 gives
      // 90). The bitmap copy below is turned by the rotation, so at progress 0 the two cancel.
      fromRotation = -(imageData.rotation ?: 0).toFloat()
      if (fromRotation > 180) fromRotation -= 360
      if (fromRotation < -180) fromRotation += 360

      bitmap?.let {
        bitmap = Bitmap.createBitmap(
          it,
          0,
          0,
          it.width,
          it.height,
          Matrix().apply { postRotate(imageData.rotation?.toFloat() ?: 0f) },
          true
        )
      }
    }


    // The aspect comes from the possibly rotated bitmap, so a 90° turn swaps it; with no bitmap it
    // is 1.
    val imageAspect = (bitmap?.width?.toFloat() ?: 1f) / (bitmap?.height?.toFloat() ?: 1f)

    val viewPosition = viewPosition(fromImage)
    // With no fromImage or no container, the targets stay as they were.
    viewPosition?.let {
      fromViewPortRect.set(
        it.x,
        it.y,
        it.x + (fromImage?.width ?: 0),
        it.y + (fromImage?.height ?: 0)
      )

      updateTargets(fromViewPortRect, targetViewPort, imageAspect)
    }
  }

  //CLOSED --> OPEN
  //0f --> 1f
  var animationProgressOpen: Float = 0f
    set(value) {
      field = value
      animationUpdate(animationProgressOpen)
    }

  fun animationUpdate(value: Float) {
    // state follows the stored property, while interpolation uses value; the setter passes the
    // same number to both.
    state = if (animationProgressOpen == 1f) State.none
    else State.animate

    // Example: left 0 to 100 at value 0.25 gives 25. range keeps first and last as written, so
    // decreasing endpoints such as 100..40 also interpolate.
    currentViewPortRect.set(
      range(fromViewPortRect.left..toViewPortRect.left, value).toInt(),
      range(fromViewPortRect.top..toViewPortRect.top, value).toInt(),
      range(fromViewPortRect.right..toViewPortRect.right, value).toInt(),
      range(fromViewPortRect.bottom..toViewPortRect.bottom, value).toInt()
    )

    currentImageRect.set(
      range(fromImageRect.left..toImageRect.left, value).toInt(),
      range(fromImageRect.top..toImageRect.top, value).toInt(),
      range(fromImageRect.right..toImageRect.right, value).toInt(),
      range(fromImageRect.bottom..toImageRect.bottom, value).toInt()
    )

    currentRotate = range(fromRotation, toRotation, value)

    this.updateAnimationListener?.invoke()

    invalidate()
  }

  var updateAnimationListener: (() -> Unit)? = null

  //LINEAR INTERPOLATION
  fun range(floatRange: IntRange, ratio: Float) =
    (floatRange.first + ((floatRange.last - floatRange.first) * ratio))

  fun range(from: Float, to: Float, ratio: Float) =
    (from + ((to - from) * ratio))

  /**
   * Shifts the rect so its integer center lands on (x, y), keeping its width and height.
   */
  fun Rect.moveCenterTo(x: Int, y: Int) {
    val offsetX = x - centerX()
    val offsetY = y - centerY()

    set(left + offsetX, top + offsetY,
      right + offsetX, bottom + offsetY)
  }

  override fun onDraw(canvas: Canvas?) {
    if (state == State.none) return

    super.onDraw(canvas)

    canvas?.save()

    // Rotation and clip both center on the current viewport, so the bitmap turns about its frame.
    canvas?.rotate(currentRotate, currentViewPortRect.exactCenterX(), currentViewPortRect.exactCenterY())

    canvas?.clipRect(currentViewPortRect)
    var copyBitmap: Bitmap? = bitmap
    // A null or recycled bitmap is skipped rather than drawn.
    if(copyBitmap?.isRecycled != false) copyBitmap = null
    copyBitmap?.let { bitmap ->
      canvas?.drawBitmap(
        bitmap,
        Rect(0, 0, bitmap.width, bitmap.height),
        currentImageRect,
        paint
      )
    }

    if (animationProgressOpen < 0.5f) {
      var copyAlphaBitmap: Bitmap? = alphaBitmap
      if(copyAlphaBitmap?.isRecycled != false) copyAlphaBitmap = null
      copyAlphaBitmap?.let { alphaBitmap ->
        val fromAlphaBitmapRect = Rect(0, 0, alphaBitmap.width, alphaBitmap.height)
        val toAlphaBitmapRect = fromAlphaBitmapRect.asOuterRectOf(currentViewPortRect)

        val paintColor = paint.alpha
        // alphaBitmap fades over the image during the first half with alpha 255*(1-2p): p 0.25
        // gives 127 and p 0.5 gives 0. It is scaled to cover the current viewport.
        paint.alpha = min(255f, 255f * (1f - animationProgressOpen*2f)).toInt()



        canvas?.drawBitmap(
          alphaBitmap,
          fromAlphaBitmapRect,
          toAlphaBitmapRect,
          paint
        )

        // Restoring the alpha keeps the main bitmap opaque on later frames.
        paint.alpha = paintColor
      }
    }

    canvas?.restore()
  }
}
