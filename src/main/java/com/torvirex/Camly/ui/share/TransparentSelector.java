/*
 * Turns a view into a press-to-click control that dims to a given alpha while held and fires the
 * click listener on release. A touch listener tracks where the press began and cancels the click
 * once the finger drags farther than the threshold. While pressed it asks every ancestor ViewGroup
 * not to intercept touches, so scrolling parents cannot steal the gesture, and it releases that
 * request on drag, up or cancel.
 */
package com.torvirex.Camly.ui.share;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.torvirex.Camly.utils.Utils;

public class TransparentSelector {

    /**
     * Straight-line distance in pixels between the event position and the stored start point.
     */
    private static double distance(MotionEvent event, PointF point) {
        double x = event.getX() - point.x;
        double y = event.getY() - point.y;
        return Math.sqrt((x * x) + (y * y));
    }

    /**
     * Walks up the parent chain, stopping at a null view or a parent that is not a ViewGroup.
     */
    private static void requestDisallowInterceptTouchEvent(View view, boolean disallowIntercept) {
        if (view == null)
            return;

        ViewParent parent = view.getParent();

        if(parent instanceof ViewGroup) {
            parent.requestDisallowInterceptTouchEvent(disallowIntercept);
            requestDisallowInterceptTouchEvent((ViewGroup) parent, disallowIntercept);
        }
    }

    public static void setTransparentOnClick(View view, float alpha, View.OnClickListener onClickListener) {
        view.setOnTouchListener(new View.OnTouchListener() {

            private PointF startPoint = new PointF(0, 0);
            // 0 means idle, 1 means pressed and still a click candidate, 2 means dragged past the
            // threshold so release will not click.
            private int state = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(alpha);
                    startPoint.set(event.getX(), event.getY());
                    state = 1;
                    requestDisallowInterceptTouchEvent(view, true);
                }

                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    // The threshold is Utils.dpToPx of 20; a press at (10,10) moved to (40,50) is
                    // 50 pixels away and cancels the click if that exceeds it.
                    if(distance(event, startPoint) > Utils.dpToPx(20, view.getContext())) {
                        state = 2;
                        requestDisallowInterceptTouchEvent(view, false);
                    }
                }

                // Only a release while still in state 1 clicks, so a drag that passed the
                // threshold never fires the listener.
                if(event.getAction() == MotionEvent.ACTION_UP && state == 1) {
                    onClickListener.onClick(view);
                }

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    state = 0;
                    requestDisallowInterceptTouchEvent(view, false);
                }

                // Alpha stays dimmed only while in state 1; any drag or release restores full
                // opacity.
                v.setAlpha((state == 1) ? alpha : 1);

                // Consuming every event keeps later MOVE and UP events coming to this listener
                // after DOWN.
                return true;
            }
        });
    }
}
