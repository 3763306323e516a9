/*
 * Checks that ImageViewTouchScaled keeps the user's zoom when a new bitmap is set without a reset.
 * It also checks that a display matrix captured at one zoom brings that zoom back when set as the
 * supplementary matrix. The main looper is idled after each change, so layout and queued work are
 * applied before the scale is read.
 */
package com.torvirex.Camly.utils.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageViewTouchScaledTest {

    /** The editor swaps in each new result with setImageBitmap(bitmap, false): the user's zoom stays. */
    @Test
    public void newResultKeepsTheZoom() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageViewTouchScaled view = new ImageViewTouchScaled(activity, null);
        // A fixed 300x300 size lets the 600x400 bitmap be laid out before any zoom.
        activity.setContentView(view, new FrameLayout.LayoutParams(300, 300));
        // true is used for the first display; the later call with false is the one that must keep
        // the scale.
        view.setImageBitmap(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888), true);
        shadowOf(Looper.getMainLooper()).idle();

        // A zoom to 2 that the later bitmap swap must preserve.
        view.zoomTo(2f, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, view.getScale(), 0.01f);

        view.setImageBitmap(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, view.getScale(), 0.01f);

        // The matrix is captured at scale 2. After zooming back to 1, setting it as the
        // supplementary matrix restores a scale of 2.
        Matrix saved = view.getDisplayMatrix();
        view.zoomTo(1f, 0);
        view.setSuppMatrix(saved);
        assertEquals(2f, view.getScale(), 0.01f);
    }
}
