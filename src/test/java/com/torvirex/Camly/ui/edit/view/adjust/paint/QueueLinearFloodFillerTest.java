/*
 * Checks QueueLinearFloodFiller on 10x10 bitmaps. A fill from a seed pixel replaces the connected
 * region of near-equal colour with the fill colour, and the result is read back through getImage.
 * A dark column must stop the fill, and the tolerance decides whether a grey 12 levels away joins
 * the region.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QueueLinearFloodFillerTest {

    /** 10x10 grey with a dark wall in column 5; the right side is a slightly lighter grey. */
    private static Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                bitmap.setPixel(x, y, x == 5 ? Color.rgb(20, 20, 20) : x < 5 ? Color.rgb(128, 128, 128) : Color.rgb(140, 140, 140));
        return bitmap;
    }

    @Test
    public void fillStopsAtAnEdge() {
        QueueLinearFloodFiller filler = new QueueLinearFloodFiller(picture());
        // A fill colour of 0 is fully transparent black, so filled pixels read back as 0.
        filler.setFillColor(0);
        // A tolerance of 20 covers the 12-level gap between the two greys but not the 108-level
        // drop to the wall, so only the wall keeps the fill out of the right side.
        filler.setTolerance(20);
        filler.floodFill(2, 3);
        Bitmap image = filler.getImage();

        // The corners (0, 0) and (4, 9) of the left region show that the fill spread over every
        // row and column from the seed at (2, 3).
        assertEquals(0, image.getPixel(0, 0));
        assertEquals(0, image.getPixel(4, 9));
        assertEquals(Color.rgb(20, 20, 20), image.getPixel(5, 5));
        // (7, 5) lies beyond the wall, so it keeps its 140 grey.
        assertEquals(Color.rgb(140, 140, 140), image.getPixel(7, 5));
    }

    @Test
    public void toleranceDecidesWhatCountsAsTheSameColour() {
        Bitmap src = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 10; y++)
                src.setPixel(x, y, x < 5 ? Color.rgb(128, 128, 128) : Color.rgb(140, 140, 140));

        QueueLinearFloodFiller strict = new QueueLinearFloodFiller(src);
        // The halves differ by 12 per channel, so a tolerance of 5 stops at the border and the
        // right half stays 140.
        strict.setTolerance(5);
        strict.floodFill(0, 0);
        assertEquals(Color.rgb(140, 140, 140), strict.getImage().getPixel(9, 9));

        QueueLinearFloodFiller loose = new QueueLinearFloodFiller(src);
        // A tolerance equal to the 12-level gap counts the right half as the same colour, so the
        // far corner (9, 9) is filled to 0.
        loose.setTolerance(12);
        loose.floodFill(0, 0);
        assertEquals(0, loose.getImage().getPixel(9, 9));
    }
}
