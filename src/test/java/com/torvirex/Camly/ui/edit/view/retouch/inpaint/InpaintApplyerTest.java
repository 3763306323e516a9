/*
 * Checks that InpaintApplyer fills a stroked-over region from its surroundings, on a real 40 by 40
 * bitmap under native graphics. The stroke is given in 0..1 coordinates on an InpaintLayer. After
 * apply, the test checks the covered bar, pixels far from the stroke, the unchanged source and the
 * copy rects left on the layer.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InpaintApplyerTest {
  private static final int BLUE = 0xFF2040C0;
  private static final int GREEN = 0xFF30A030;

  @Test
  public void strokeOverAnObjectReplacesItWithItsSurroundingsAndCachesTheCopyRects() {
    // Blue above row 30, green below, a magenta bar (rows 18..21, columns 10..29) in the blue.
    Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
    for (int y = 0; y < 40; y++) {
      for (int x = 0; x < 40; x++) {
        // The bar spans columns 10..29 and rows 18..21, inside the blue part above row 30.
        boolean bar = x >= 10 && x <= 29 && y >= 18 && y <= 21;
        source.setPixel(x, y, bar ? Color.MAGENTA : y < 30 ? BLUE : GREEN);
      }
    }
    // One stroke along the bar, in 0..1 coordinates, 0.2 of the width thick (8 px).
    InpaintLayer layer = new InpaintLayer();
    // Two points as x,y pairs: (8, 20) to (31, 20) in pixels, that is 0.2,0.5 to 0.775,0.5,
    // running past both ends of the bar.
    layer.getLines().add(8f / 40);
    layer.getLines().add(20f / 40);
    layer.getLines().add(31f / 40);
    layer.getLines().add(20f / 40);
    layer.setRadius(0.2f);

    Bitmap result = new InpaintApplyer(RuntimeEnvironment.getApplication()).apply(source, layer);

    for (int x = 10; x <= 29; x++) {
      int c = result.getPixel(x, 20);
      // Magenta has red 0xFF, while both fill colours have red 0x20 or 0x30. So red below 0x80
      // with full alpha means the bar pixel no longer carries magenta and is opaque.
      assertTrue(String.format("(%d,20) = %08x", x, c), Color.red(c) < 0x80 && Color.alpha(c) == 0xFF);
    }
    assertEquals(GREEN, result.getPixel(5, 35));
    assertEquals(BLUE, result.getPixel(35, 5));
    // The result is a separate bitmap; the source still holds the bar.
    assertEquals(Color.MAGENTA, source.getPixel(20, 20));
    // The native search ran once; its patches stay on the layer as rects in 0..1.
    assertFalse(layer.getCopyRects().isEmpty());
    for (CopyRect r : layer.getCopyRects()) {
      // Both rects of every copy pair must lie within the unit square and be non-empty.
      for (RectF rect : new RectF[] {r.getFirst(), r.getSecond()}) {
        assertTrue(rect.toString(), rect.left >= 0 && rect.top >= 0 && rect.right <= 1 && rect.bottom <= 1
            && rect.width() > 0 && rect.height() > 0);
      }
    }
  }
}
