/*
 * Checks the healing classes under native graphics. A Region built from a brush outline over a
 * bitmap must find a same-sized source patch that does not overlap the outline, and heal the
 * enclosed pixels with that patch's colour. HealingApplayer.getPoints must return points around
 * every outline of a path with several outlines. An outline too large to have a non-overlapping
 * match must throw IllegalStateException.
 */
package com.weldetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegionTest {

  /** A square outline from (x0, y0) to (x1, y1), as the brush passes it: flat x,y pairs. */
  private static float[] square(float x0, float y0, float x1, float y1) {
    return new float[] {x0, y0, x1, y0, x1, y1, x0, y1};
  }

  @Test
  public void healReplacesBlemishWithSurroundingColour() {
    // left half grey-green, right half blue; a black blemish in the left half
    Bitmap image = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
    image.eraseColor(Color.rgb(40, 160, 90));
    for (int y = 0; y < 80; y++) {
      for (int x = 60; x < 120; x++) {
        image.setPixel(x, y, Color.BLUE);
      }
    }
    for (int y = 30; y < 40; y++) {
      for (int x = 20; x < 30; x++) {
        image.setPixel(x, y, Color.BLACK);
      }
    }
    // The outline spans 16..34 by 26..44 and encloses the 10x10 blemish at 20..29 by 30..39, with
    // a margin on each side.
    Region region = new Region(square(16, 26, 34, 44), image);

    PointF offset = region.findMatchOffset(null, null, image);
    // Rect's right and bottom are exclusive, so 35 and 45 cover the outline's last pixels. Shifted
    // by the rounded offset, this box must miss the original one.
    Rect moved = new Rect(16, 26, 35, 45);
    moved.offset(Math.round(offset.x), Math.round(offset.y));
    assertFalse("match overlaps the outline", Rect.intersects(moved, new Rect(16, 26, 35, 45)));

    // The same bitmap is both source and destination. The blemish centre must then take the
    // grey-green within 3 per channel, so the patch came from the left half and not from the blue
    // right half.
    region.heal(null, null, image, image);
    int healed = image.getPixel(25, 35);
    assertEquals(40, Color.red(healed), 3);
    assertEquals(160, Color.green(healed), 3);
    assertEquals(90, Color.blue(healed), 3);
    // outside the outline nothing changes
    assertEquals(Color.BLUE, image.getPixel(100, 35));
  }

  @Test
  public void pointsGoAroundEachOutlineOfATwoTouchPath() {
    // a small outline, then a larger one drawn by a second touch
    Path path = new Path();
    path.addRect(0, 0, 10, 10, Path.Direction.CW);
    path.addRect(20, 20, 60, 60, Path.Direction.CW);
    boolean[] sides = new boolean[4];
    // Points with x >= 20 can only come from the larger square, since the first one spans 0..10.
    // Each point is sorted to top, right, bottom or left by the edge it lies on.
    for (PointF p : HealingApplayer.getPoints(path, 2)) {
      if (p.x >= 20) {
        sides[p.y == 20 ? 0 : p.x == 60 ? 1 : p.y == 60 ? 2 : 3] = true;
      }
    }
    assertTrue("top, right, bottom and left of the larger outline", sides[0] && sides[1] && sides[2] && sides[3]);
  }

  @Test
  public void outlineTooLargeForAMatchThrows() {
    Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    // The outline's box, 5..35, is 31 pixels wide and tall. Two disjoint boxes of that size need
    // 62 pixels along some axis, more than the image's 40, so no match can exist.
    Region region = new Region(square(5, 5, 35, 35), image);
    assertThrows(IllegalStateException.class, () -> region.findMatchOffset(null, null, image));
  }
}
