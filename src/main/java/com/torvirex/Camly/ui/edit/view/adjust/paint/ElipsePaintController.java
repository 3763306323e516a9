/*
 * Lets the user place a rotatable oval on an image and turns it into a soft radial mask. Four
 * handle points, kept in bitmap coordinates, define the oval's axes in its own unrotated frame.
 * onSizeChanged seeds them as a circle, and onPointMoved resizes them symmetrically about their
 * midpoints. draw erases the gradient from what the base controller painted, then strokes the
 * outline and draws the handles. drawOvalGradient is shared by on-screen drawing, by applayTo,
 * which composites an input bitmap through the mask, and by getMask, which renders the mask alone;
 * gradientInverse and gradientPower choose the gradient's shape.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class ElipsePaintController extends BasePaintController {

      private static final String TAG = "ElipsePaintController";

      /**
       * When false the gradient is opaque at the center and fades to clear at the oval's edge;
       * when true it is clear inside the oval and becomes opaque outside it.
       */
      private boolean gradientInverse = false;
      /**
       * Position of the first gradient stop. In normal mode it is the fraction of each semi-axis
       * that stays fully opaque. In inverse mode it sets how far outside the oval the fade ends;
       * see drawOvalGradient.
       */
      private float gradientPower = 0.5F;


      /**
       * Handle points in bitmap coordinates. Every move shifts a pair by equal and opposite
       * amounts, so each pair keeps its midpoint.
       */
      private PointF pointLeft = new PointF();
      private PointF pointTop = new PointF();
      private PointF pointRight = new PointF();
      private PointF pointBottom = new PointF();

      private Drawable pointDrawable;
      private Drawable pointCenterDrawable;
      private float lineWidth;
      private float shadowWidth;



      /**
       * Guards init so the drawables are loaded and the handles registered with addPointForMove
       * only once.
       */
      private boolean isInited = false;


      /**
       * Erases, with DST_OUT, what is already on the canvas in proportion to the gradient's alpha.
       * It leaves the shared paint in DST_OUT mode, which drawOval then resets.
       */
      private void drawInners(Canvas canvas, Matrix matrixMain) {
            getPaint().setColor(Color.RED);
            getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            getPaint().setStrokeWidth(0);
            getPaint().setStyle(Paint.Style.FILL);
            drawOvalGradient(canvas, matrixMain, getPaint());

      }



      /**
       * Strokes the oval twice with the shared paint: the wider shadow first, then the thinner
       * line over it. This leaves a dark rim of (3 - 1.5) / 2 = 0.75 dp on each side of the line.
       */
      private void drawOval(Canvas canvas, Matrix matrixMain) {
            // shadow
            getPaint().setColor(0x8E000000);
            // Clears the DST_OUT mode left by drawInners; without this the outline would erase
            // pixels instead of painting them.
            getPaint().setXfermode(null);
            getPaint().setStrokeWidth(shadowWidth);
            getPaint().setStyle(Paint.Style.STROKE);
            drawOvalAbstract(canvas, matrixMain, getPaint());

            // line
            getPaint().setColor(0xCCFFFFFF);
            getPaint().setXfermode(null);
            getPaint().setStrokeWidth(lineWidth);
            getPaint().setStyle(Paint.Style.STROKE);
            drawOvalAbstract(canvas, matrixMain, getPaint());


      }

      /**
       * The handles are rotated into the oval's own frame, and their screen bounding box gives an
       * axis-aligned rect. The canvas is rotated about the center so that this rect comes out at
       * the oval's angle.
       */
      private void drawOvalAbstract(Canvas canvas, Matrix matrixMain, Paint paint) {

            canvas.save();

            List<PointF> points = new ArrayList<>();
            points.add(pointRight);
            points.add(pointLeft);
            points.add(pointTop);
            points.add(pointBottom);

            float angle = (float) getRotationTotalDegrees();
            // rotatePointsToAngle changes the handle objects in place, so they must be rotated
            // back before returning.
            rotatePointsToAngle(points, -angle);

            PointF centerScreen = convertBitmapPointToScreen(matrixMain, getCenterPoint());
            canvas.rotate(angle, centerScreen.x, centerScreen.y);

            PointF pointRightScreen = convertBitmapPointToScreen(matrixMain, pointRight);
            PointF pointLeftScreen = convertBitmapPointToScreen(matrixMain, pointLeft);
            PointF pointTopScreen = convertBitmapPointToScreen(matrixMain, pointTop);
            PointF pointBottomScreen = convertBitmapPointToScreen(matrixMain, pointBottom);

            // min and max keep the rect valid even after a drag has pushed left past right or top
            // past bottom.
            float left = Math.min(pointLeftScreen.x, pointRightScreen.x);
            float right = Math.max(pointLeftScreen.x, pointRightScreen.x);
            float top = Math.min(pointTopScreen.y, pointBottomScreen.y);
            float bottom = Math.max(pointTopScreen.y, pointBottomScreen.y);


            canvas.drawArc(new RectF(left, top, right, bottom), 0, 360f, false, paint);

            // Restores the handles to bitmap space; skipping this would unrotate them again on
            // every frame.
            rotatePointsToAngle(points, angle);

            canvas.restore();

      }


      /**
       * Uses the same rotated frame as drawOvalAbstract, then maps a 100-unit square onto the
       * oval, so the gradient shapes are defined once in unit space. The shader is cleared and the
       * handles are rotated back before returning.
       */
      private void drawOvalGradient(Canvas canvas, Matrix matrixMain, Paint paint) {


            float maxSize = Math.max(getWidth(), getHeight()) / 2;

            canvas.save();

            List<PointF> points = new ArrayList<>();
            points.add(pointRight);
            points.add(pointLeft);
            points.add(pointTop);
            points.add(pointBottom);

            float angle = (float) getRotationTotalDegrees();
            rotatePointsToAngle(points, -angle);

            PointF centerScreen = convertBitmapPointToScreen(matrixMain, getCenterPoint());
            canvas.rotate(angle, centerScreen.x, centerScreen.y);

            PointF pointRightScreen = convertBitmapPointToScreen(matrixMain, pointRight);
            PointF pointLeftScreen = convertBitmapPointToScreen(matrixMain, pointLeft);
            PointF pointTopScreen = convertBitmapPointToScreen(matrixMain, pointTop);
            PointF pointBottomScreen = convertBitmapPointToScreen(matrixMain, pointBottom);

            float left = Math.min(pointLeftScreen.x, pointRightScreen.x);
            float right = Math.max(pointLeftScreen.x, pointRightScreen.x);
            float top = Math.min(pointTopScreen.y, pointBottomScreen.y);
            float bottom = Math.max(pointTopScreen.y, pointBottomScreen.y);

            // the gradient is drawn in a fixed unit space that is scaled onto the oval bounds
            RectF unitRect = new RectF(-50f, -50f, 50f, 50f);
            RectF ovalRect = new RectF(left, top, right, bottom);
            // Example: an oval 300 px wide and 100 px tall gives scaleX 3 and scaleY 1, so the
            // unit circle of radius 50 becomes semi-axes of 150 and 50.
            float scaleX = ovalRect.width() / unitRect.width();
            float scaleY = ovalRect.height() / unitRect.height();

            // half-size, in unit space, large enough to cover the whole view
            float coverSize = (maxSize + Math.max(Math.abs(ovalRect.centerX()), Math.abs(ovalRect.centerY())))
                    / Math.min(scaleX, scaleY);

            // The origin moves to the oval center and units become oval-relative. coverSize was
            // divided by the smaller scale so that a square of that size still reaches the view
            // edges after scaling.
            canvas.translate(ovalRect.centerX(), ovalRect.centerY());
            canvas.scale(scaleX, scaleY);

            if (!gradientInverse) {

                  // Opaque black out to gradientPower of the radius, fading to transparent at
                  // radius 50, the oval edge. Example: power 0.5 keeps full alpha out to half of
                  // each semi-axis. Only the oval is filled, so nothing outside it is touched.
                  paint.setShader(new RadialGradient(0, 0, 50, new int[]{

                          0xFF000000,
                          0,

                  }, new float[]{gradientPower, 1f}, Shader.TileMode.MIRROR));

                  canvas.drawArc(unitRect, 0, 360f, false, paint);

            }  else {

                  Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);

                  // Fraction of 200 at which the fade outside the oval reaches full alpha; 0.25 of
                  // 200 is 50, the oval edge. Example: power 1 gives 0.25, a hard edge at the
                  // oval. Power 0 gives 0.75 × (1 − 0.7071) + 0.25 ≈ 0.47, about 94 units.
                  float gradientEnd = (1f - gradientPower) * 0.75f * (1f - 1f/(float)Math.sqrt(2)) + 0.25f;

                  // Transparent up to stop 0.25, which is radius 50, the oval itself, then rising
                  // to opaque at gradientEnd.
                  paint.setShader(new RadialGradient(0, 0, 200, new int[]{

                                  0,
                                  0xFF000000,

                          }, new float[]{
                                  0.25f,
                                  gradientEnd
                          }, Shader.TileMode.REPEAT
                  ));

                  float radius = 200 * gradientEnd;

                  // Only the disc out to the opaque stop uses the shader; beyond it the solid fill
                  // below takes over.
                  canvas.drawArc(new RectF(-radius, -radius, radius, radius), 0, 360f, false, paint);


                  // With the shader cleared, the path is filled with the paint's own color at full
                  // alpha.
                  paint.setShader(null);

                  // fill everything outside the circle
                  Path path = new Path();
                  path.setFillType(Path.FillType.EVEN_ODD);
                  path.addRect(-coverSize * 2, -coverSize * 2, coverSize * 2, coverSize * 2, Path.Direction.CW);
                  // An even-odd fill of a square minus this circle covers only the outside. The
                  // half-unit overlap with the disc avoids a seam between the two fills.
                  path.addCircle(0, 0, radius - .5f, Path.Direction.CCW);
                  canvas.drawPath(path, paint);
                  Log.e(TAG, "drawOvalGradient " + coverSize);
            }
            paint.setShader(null);

            // Puts the handles back into bitmap space, as in drawOvalAbstract.
            rotatePointsToAngle(points, angle);




            canvas.restore();

      }



      /**
       * Draws the handle drawable at each of the four handles and the center drawable at the
       * center point, all mapped through matrixMain.
       */
      private void drawPoints(Canvas canvas, Matrix matrixMain) {

            drawDrawableByPointAtBitmap(pointDrawable, pointLeft, matrixMain, canvas);
            drawDrawableByPointAtBitmap(pointDrawable, pointRight, matrixMain, canvas);
            drawDrawableByPointAtBitmap(pointDrawable, pointTop, matrixMain, canvas);
            drawDrawableByPointAtBitmap(pointDrawable, pointBottom, matrixMain, canvas);
            drawDrawableByPointAtBitmap(pointCenterDrawable, getCenterPoint(), matrixMain, canvas);

      }



      /**
       * Composites the input bitmap through the mask, writes the result back into it and returns
       * that same object. A copy of the view's image is erased by the gradient, the input is drawn
       * under what remains, and the copy is scaled back over the input.
       */
      public Bitmap applayTo(Bitmap bitmap) {

            Bitmap viewBitmap = ((BitmapDrawable) getPaintView().getDrawable()).getBitmap();

            // downscale until the copy fits in memory
            Bitmap scaledBitmap = null;
            int samplesize;
            // Each failure, including an OutOfMemoryError, retries at a smaller size: sample size
            // 2 halves both sides, and 3 gives a third. If all 29 tries fail, the view's own
            // bitmap is used.
            for (samplesize = 1; samplesize < 30; samplesize++) {
                  try {
                        scaledBitmap = Bitmap.createScaledBitmap(viewBitmap, viewBitmap.getWidth() / samplesize, viewBitmap.getHeight() / samplesize, true);
                        break;
                  } catch (Throwable e) {
                        e.printStackTrace();
                  }
            }

            if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
                  viewBitmap = scaledBitmap;
            }



            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);


            Canvas canvasMask = new Canvas(viewBitmap);
            // With an identity matrix, the handle coordinates are used directly as pixel
            // coordinates of the copy.
            drawOvalGradient(canvasMask, new Matrix(), paint);


            // DST_OVER puts the input under the copy, so it shows only where DST_OUT erased
            // pixels.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            Rect rectFrom = new Rect(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight());
            Rect rectTo = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // The source and destination rects are swapped here, so the full input is scaled down
            // to the copy's size.
            canvasMask.drawBitmap(bitmap, rectTo, rectFrom, paint);




            Paint bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setDither(true);
            bitmapPaint.setFilterBitmap(true);

            Canvas canvasNew = new Canvas(bitmap);
            // Scales the composited copy back up over the whole input bitmap.
            canvasNew.drawBitmap(viewBitmap, rectFrom, rectTo, bitmapPaint);



            // The copy is freed once drawn; the returned bitmap is the input.
            viewBitmap.recycle();




            return bitmap;
      }


      /**
       * Renders only the gradient into a new bitmap at most half the input's size. It returns null
       * when no size down to a twenty-ninth can be allocated.
       */
      public Bitmap getMask(Bitmap bitmap){

            int samplesize;
            Bitmap mask = null;
            for (samplesize = 2; samplesize < 30; samplesize++) {
                  try {
                        mask = Bitmap.createBitmap(bitmap.getWidth() / samplesize, bitmap.getHeight() / samplesize, Bitmap.Config.ARGB_8888);
                        break;
                  } catch (Throwable e) {
                        e.printStackTrace();
                  }
            }

            if(mask == null){
                  return null;
            }

            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(0);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);


            Canvas canvasMask = new Canvas(mask);
            // Scales bitmap-space coordinates down to the mask. Example: a 4000×3000 input with a
            // 2000×1500 mask scales by 0.5 on both axes.
            canvasMask.scale(mask.getWidth() * 1f /bitmap.getWidth(), mask.getHeight() * 1f /bitmap.getHeight());
            drawOvalGradient(canvasMask, new Matrix(), paint);

            return mask;

      }



      /**
       * Order matters: the base content is drawn, then the gradient is erased from it, and then
       * the outline and handles go on top so they are not erased.
       */
      @Override
      public void draw(Canvas canvasMain, Bitmap bitmap, Matrix matrixMain) {
            super.draw(canvasMain, bitmap, matrixMain);
            drawInners(canvasMain, matrixMain);
            drawOval(canvasMain, matrixMain);
            drawPoints(canvasMain, matrixMain);
      }

      @Override
      public void init(Context context) {

            if(!isInited) {
                  isInited = true;
                  super.init(context);


                  pointDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_point);
                  pointCenterDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_center_point);

                  addPointForMove(pointLeft);
                  addPointForMove(pointRight);
                  addPointForMove(pointTop);
                  addPointForMove(pointBottom);

                  lineWidth = Utils.dpToPx(1.5f, context);
                  shadowWidth = Utils.dpToPx(3f, context);

            }

      }






      /**
       * Resizes the oval symmetrically when a handle is dragged. The drag target and the pair are
       * unrotated so that only the component along that handle's own axis counts. The partner
       * moves by the opposite amount, and both are rotated back. Example at 0°: left (100,200),
       * right (300,200) and offset (-10,5) give left (90,200) and right (310,200); the y part is
       * dropped.
       */
      @Override
      protected void onPointMoved(PointF pointInPaint, PointF posOffset) {
            super.onPointMoved(pointInPaint, posOffset);

            if(pointInPaint == pointLeft){
                  PointF point = new PointF(pointLeft.x + posOffset.x, pointLeft.y + posOffset.y);

                  List<PointF> points = new ArrayList<PointF>();
                  points.add(point);
                  points.add(pointLeft);
                  points.add(pointRight);

                  float angle = (float) getRotationTotalDegrees();
                  rotatePointsToAngle(points, -angle);

                  // Moving past the partner handle is not blocked; drawOvalAbstract sorts the
                  // edges with min and max.
                  float xLeft = point.x - pointLeft.x;
                  pointLeft.set(pointLeft.x + xLeft, pointLeft.y);
                  pointRight.set(pointRight.x - xLeft, pointRight.y);

                  rotatePointsToAngle(points, angle);
            }

            if(pointInPaint == pointRight){
                  PointF point = new PointF(pointRight.x + posOffset.x, pointRight.y + posOffset.y);

                  List<PointF> points = new ArrayList<PointF>();
                  points.add(point);
                  points.add(pointLeft);
                  points.add(pointRight);

                  float angle = (float) getRotationTotalDegrees();
                  rotatePointsToAngle(points, -angle);

                  float xLeft = point.x - pointRight.x;
                  pointLeft.set(pointLeft.x - xLeft, pointLeft.y);
                  pointRight.set(pointRight.x + xLeft, pointRight.y);

                  rotatePointsToAngle(points, angle);
            }

            if(pointInPaint == pointTop){
                  PointF point = new PointF(pointTop.x + posOffset.x, pointTop.y + posOffset.y);

                  List<PointF> points = new ArrayList<PointF>();
                  points.add(point);
                  points.add(pointTop);
                  points.add(pointBottom);

                  float angle = (float) getRotationTotalDegrees();
                  rotatePointsToAngle(points, -angle);

                  // Same as the left/right case, but along the oval's vertical axis.
                  float xLeft = point.y - pointTop.y;
                  pointTop.set(pointTop.x, pointTop.y + xLeft);
                  pointBottom.set(pointBottom.x, pointBottom.y - xLeft);

                  rotatePointsToAngle(points, angle);
            }

            if(pointInPaint == pointBottom){
                  PointF point = new PointF(pointBottom.x + posOffset.x, pointBottom.y + posOffset.y);

                  List<PointF> points = new ArrayList<PointF>();
                  points.add(point);
                  points.add(pointTop);
                  points.add(pointBottom);

                  float angle = (float) getRotationTotalDegrees();
                  rotatePointsToAngle(points, -angle);

                  float xLeft = point.y - pointBottom.y;
                  pointTop.set(pointTop.x, pointTop.y - xLeft);
                  pointBottom.set(pointBottom.x, pointBottom.y + xLeft);

                  rotatePointsToAngle(points, angle);
            }


      }


      /**
       * Resets the handles to a circle centered in the view, with a radius of a quarter of the
       * smaller side. Example 800×600: radius 150, left (250,300), right (550,300), top (400,150),
       * bottom (400,450). Any earlier shape is lost.
       */
      @Override
      protected void onSizeChanged(int width, int height) {
            super.onSizeChanged(width, height);

            int pointSize = Math.min(width / 4, height / 4);

            pointLeft.set(width / 2 - pointSize, height / 2);
            pointRight.set(width / 2 + pointSize, height / 2);

            pointTop.set(width / 2, height / 2 - pointSize);
            pointBottom.set(width / 2, height / 2 + pointSize);

      }






      public boolean getGradientInverse() {
            return gradientInverse;
      }

      public void setGradientInverse(boolean gradientInverse) {
            this.gradientInverse = gradientInverse;
      }

      public float getGradientPower() {
            return gradientPower;
      }

      /**
       * Only stores the value; the caller must trigger a redraw.
       */
      public void setGradientPower(float gradientPower) {
            this.gradientPower = gradientPower;
      }
}
