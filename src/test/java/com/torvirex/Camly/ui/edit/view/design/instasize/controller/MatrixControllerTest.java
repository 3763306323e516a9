/*
 * Drives MatrixController and MatrixControllerSingleAction with hand-built MotionEvents over a
 * 100x100 initial rect. Results are checked by mapping points through the public matrix. A
 * quarter-turn of two fingers must rotate about the rect centre (50, 50). After a two-finger
 * gesture ends in ACTION_CANCEL, a later one-finger drag must only translate.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.controller;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.RectF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MatrixControllerTest {

    private static MotionEvent event(int action, long time, float... xy) {
        // Coordinates come as x, y pairs, and pointer i gets id i, so n fingers need 2n floats.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coordinates are metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0; the down time is fixed at 0.
        return MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerTurnRotatesTheMatrixAroundTheRectCentre() {
        MatrixController controller = new MatrixController(RuntimeEnvironment.getApplication());
        controller.setInitialRect(new RectF(0, 0, 100, 100));

        controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 40, 50));
        // Pointer index 1 shifted into the action bits marks the second finger going down.
        controller.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 40, 50, 60, 50));
        // the finger line turns from horizontal to vertical: a quarter turn
        controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 50, 40, 50, 60));

        // The finger vector turns from (20, 0) to (0, 20), a +90° turn with y pointing down, while
        // its length of 20 and midpoint (50, 50) stay the same. The offset (10, 0) of (60, 50)
        // therefore rotates to (0, 10), giving (50, 60).
        float[] p = {60, 50};
        controller.matrix.mapPoints(p);
        // A half-pixel tolerance absorbs floating-point error in the rotation.
        assertEquals(50, p[0], 0.5);
        assertEquals(60, p[1], 0.5);
    }

    /** A parent takes over a two-finger turn (ACTION_CANCEL with both fingers down): the next one-finger drag moves the picture. */
    @Test
    public void dragAfterACancelledTurnMovesThePicture() {
        MatrixControllerSingleAction controller = new MatrixControllerSingleAction(RuntimeEnvironment.getApplication());
        controller.setInitialRect(new RectF(0, 0, 100, 100));

        controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 30, 50));
        controller.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 30, 50, 70, 50));
        // both fingers move across the line between them: a turn
        controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 30, 30, 70, 70));
        controller.onTouchEvent(event(MotionEvent.ACTION_CANCEL, 30, 30, 30, 70, 70));

        // before records wherever the turn left the centre, so the check below looks only at the
        // drag.
        float[] before = {50, 50};
        controller.matrix.mapPoints(before);
        controller.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 50, 50));
        // A single finger moves 100 px right and 0 px down.
        controller.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120, 150, 50));
        controller.onTouchEvent(event(MotionEvent.ACTION_UP, 140, 150, 50));

        float[] after = {50, 50};
        controller.matrix.mapPoints(after);
        // The centre must move exactly by the drag, (100, 0), whatever rotation or scale came
        // before.
        assertEquals(before[0] + 100, after[0], 0.5);
        assertEquals(before[1], after[1], 0.5);
    }
}
