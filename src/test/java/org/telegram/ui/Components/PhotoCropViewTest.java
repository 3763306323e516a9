/*
 * Robolectric tests for the crop frame of PhotoCropView. Each test lays out a view holding a blank
 * 200x100 bitmap, then drags a corner, locks a square aspect, or turns and flips the bitmap. It
 * then reads crop corners in bitmap pixels from getResultPointsTransform()[1], where index 0 is
 * the frame's top-left and 2 its bottom-right. Where the view animates, the main looper is
 * advanced a second so the animation settles before the points are read.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoCropViewTest {

    /** 400x600 view, 16 px margin: a 200x100 bitmap shows at 1.84x in the frame (16,208)-(384,392). */
    private PhotoCropView cropView() {
        PhotoCropView view = new PhotoCropView(ApplicationProvider.getApplicationContext());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 600);
        view.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 0, true);
        return view;
    }

    /**
     * The event has downTime and eventTime 0 and no meta state. recycle hands it back to the pool
     * once it has been dispatched.
     */
    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertPoint(float x, float y, PointF p) {
        assertEquals(x, p.x, 0.5f);
        assertEquals(y, p.y, 0.5f);
    }

    @Test
    public void draggingTheCornerCropsTheBitmapAndTheFrameFillsTheViewAgain() {
        PhotoCropView view = cropView();

        // Pressing at (16,208), the frame's top-left corner, and moving by (100,50) shrinks the
        // frame to 268x134 screen pixels.
        touch(view, MotionEvent.ACTION_DOWN, 16, 208);
        touch(view, MotionEvent.ACTION_MOVE, 116, 258);
        touch(view, MotionEvent.ACTION_UP, 116, 258);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Screen moves are divided by the 1.84 scale, so 100 and 50 px become about 54.3 and 27.2
        // bitmap px. The bottom-right corner stays at the bitmap's (200,100).
        PointF[] crop = view.getCropView().getResultPointsTransform()[1];
        assertPoint(100 / 1.84f, 50 / 1.84f, crop[0]);
        assertPoint(200, 100, crop[2]);
        // the 268x134 frame grew back to the full width
        assertEquals(368, view.getCropView().getCropWidth(), 0.5f);
        // The kept part, about 145.7x72.8 bitmap px, is 2:1, so a full width of 368 gives a height
        // of 184.
        assertEquals(184, view.getCropView().getCropHeight(), 0.5f);
    }

    @Test
    public void lockedSquareCropsTheMiddleOfTheBitmap() {
        PhotoCropView view = cropView();

        // A ratio of 1 on the 200x100 bitmap leaves a 100x100 square centred in x, so x runs from
        // 50 to 150 over the full height.
        view.getCropView().setLockedAspectRatio(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        PointF[] crop = view.getCropView().getResultPointsTransform()[1];
        assertPoint(50, 0, crop[0]);
        assertPoint(150, 100, crop[2]);
    }

    @Test
    public void flipAfterAQuarterTurnMirrorsLeftAndRightOnScreen() {
        PhotoCropView view = cropView();

        // The points are read without running the main looper, so these two calls must update the
        // result points at once.
        view.getCropView().rotate90Degrees();
        view.getCropView().flipHorizontal();

        // turned left, the bitmap's right edge is on top; mirrored left to right, its bottom-right
        // corner is now at the frame's top-left
        PointF[] crop = view.getCropView().getResultPointsTransform()[1];
        assertPoint(200, 100, crop[0]);
        assertPoint(0, 0, crop[2]);
    }
}
