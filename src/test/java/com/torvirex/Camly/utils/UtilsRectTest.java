/*
 * Checks UtilsRect.cropBitmap, which takes crop data as four corner points in unit coordinates,
 * that is, fractions of the bitmap's width and height. The full unit square returns the same
 * bitmap, a sub-rectangle crops, and corners listed in rotated order turn the picture. Each case
 * uses a 4x2 bitmap split red and blue, so the output's size and colours show which part was
 * taken.
 */
package com.torvirex.Camly.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsRectTest {

  /** 4x2: left half red, right half blue. */
  private static Bitmap halves() {
    Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 2; y++) {
        bitmap.setPixel(x, y, x < 2 ? Color.RED : Color.BLUE);
      }
    }
    return bitmap;
  }

  @Test
  public void cropsTheRegionOfTheCropData() {
    Bitmap source = halves();
    // assertSame: the full-frame crop returns the source instance itself.
    assertSame(source, UtilsRect.cropBitmap(UtilsRect.createStartRect10(), source));

    // x from 0.5 to 1 of a width of 4 is columns 2 to 3, the blue half, so the result is 2x2 and
    // blue throughout.
    Bitmap right = UtilsRect.cropBitmap(UtilsRect.rectToPoints(new RectF(0.5f, 0, 1, 1)), source);
    assertEquals(2, right.getWidth());
    assertEquals(2, right.getHeight());
    assertEquals(Color.BLUE, right.getPixel(0, 0));
    assertEquals(Color.BLUE, right.getPixel(1, 1));
  }

  @Test
  public void rotatedCropDataTurnsThePicture() {
    // the unit square with its corners shifted by one, as a 90 degree turn records it
    PointF[] square = UtilsRect.createStartRect10();
    PointF[] turned = {square[3], square[0], square[1], square[2]};

    // The output is 2x4, with width and height swapped. Red is at the top and blue at the bottom
    // of the left column, so the turn moved the left half to the top.
    Bitmap result = UtilsRect.cropBitmap(turned, halves());
    assertEquals(2, result.getWidth());
    assertEquals(4, result.getHeight());
    assertEquals(Color.RED, result.getPixel(0, 0));
    assertEquals(Color.BLUE, result.getPixel(0, 3));
  }
}
