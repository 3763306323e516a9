/*
 * Checks Blur on a 20x20 bitmap split into a black and a white half. A radius-3 blur must grey the
 * columns beside the edge in a new bitmap and leave the far columns and the input as they were. A
 * radius of 0 must hand back the input itself, and a percent of the shorter side must give the
 * same blur as the matching radius.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlurTest {

    /** 20x20, black left half, white right half. */
    private static Bitmap edge() {
        // ARGB_8888 keeps full 8-bit channels, so getPixel later returns exactly Color.BLACK and
        // Color.WHITE for untouched pixels.
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 20; y++)
                bitmap.setPixel(x, y, x < 10 ? Color.BLACK : Color.WHITE);
        return bitmap;
    }

    @Test
    public void blurSoftensAnEdgeAndLeavesTheInput() {
        Bitmap src = edge();
        Bitmap out = Blur.blur(src, 3);

        assertNotSame(src, out);
        // Columns 9 and 10 sit on either side of the edge at x = 10; red alone is read because
        // every source pixel has equal channels.
        int left = Color.red(out.getPixel(9, 10));
        int right = Color.red(out.getPixel(10, 10));
        // The bands require a real mix: the dark side must rise above 40 but stay below mid grey,
        // and the light side must drop below 215 but stay above it.
        assertTrue("left of the edge turns grey: " + left, left > 40 && left < 128);
        assertTrue("right of the edge turns grey: " + right, right > 128 && right < 215);
        // Columns 0 and 19 lie nine pixels from the edge, well beyond radius 3, so they must keep
        // their pure colours.
        assertEquals(Color.BLACK, out.getPixel(0, 10));
        assertEquals(Color.WHITE, out.getPixel(19, 10));
        // The source pixel staying black shows the blur wrote only into the returned bitmap.
        assertEquals(Color.BLACK, src.getPixel(9, 10));
    }

    @Test
    public void radiusBelowOneReturnsTheInput() {
        Bitmap src = edge();
        // Radius 0 must return the same object, not a copy.
        assertSame(src, Blur.blur(src, 0));
    }

    @Test
    public void percentIsAShareOfTheShorterSide() {
        // 0.15 of 20 px = radius 3, the same blur as above
        Bitmap byPercent = Blur.blurUnSafePercent(edge(), 0.15);
        Bitmap byRadius = Blur.blur(edge(), 3);
        assertEquals(byRadius.getPixel(9, 10), byPercent.getPixel(9, 10));
        // a share too small for one pixel still blurs, into a new bitmap
        Bitmap src = edge();
        // 0.001 of 20 px is 0.02 px, far below one pixel.
        Bitmap tiny = Blur.blurUnSafePercent(src, 0.001);
        assertNotSame(src, tiny);
        // Any red above 0 at column 9 shows the black pixel took in some of the white beside it.
        assertTrue(Color.red(tiny.getPixel(9, 10)) > 0);
    }
}
