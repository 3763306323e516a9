/*
 * Lets the user pull an anaglyph line distortion out from the edge in the direction they drag, and
 * can play a looping hint animation of a left drag. The first move past a small threshold picks
 * one of four directions and builds the filter for that direction. Later moves in the same gesture
 * only change its centre, shift and area. Between gestures, a plain GPUImageFilter takes the
 * view's last slot, so a finished distortion stays in place. Any touch stops the animation and
 * turns the setting that starts it off.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortion;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class DistortionControllerLineAnaglif implements DistortionController {

    /**
     * Null between gestures; it is built on the first move that has a direction, and dropped again
     * on release.
     */
    private GPUImageAnaglifDistortion filter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    private float TOUCH_SLOP = 0.03f;
    private float startX = 0;
    private float startY = 0;
    private DiatortionView diatortionView;

    /**
     * Direction codes; STATE_NONE means the drag has not yet passed TOUCH_SLOP.
     */
    private int STATE_NONE = 0;
    private int STATE_RIGHT = 1;
    private int STATE_LEFT = 2;
    private int STATE_TOP = 3;
    private int STATE_BOTTOM = 4;
    private int state = STATE_NONE;

    public DistortionControllerLineAnaglif(DiatortionView diatortionView) {
        this.diatortionView = diatortionView;
    }

    public void animate() {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        if (settingsApp.getShiftChannelAnimation()) {
            diatortionView.removeLast();

            // The animation always uses the left filter, matching the leftward sweep in
            // AnimationRunnable.
            filter = new GPUImageAnaglifDistortionLeftFilter();

            diatortionView.addFilter(filter);
            diatortionView.updateFilterGroup();

            runnable = new AnimationRunnable();

            runnable.run();
        }

    }

    /**
     * Does nothing unless an animation is running. Clearing runnable keeps a running frame from
     * reposting, and the placeholder is then put back in place of the animation filter.
     */
    public void canceAnimation() {
        if (runnable != null) {
            filter = null;
            diatortionView.removeLast();
            handler.removeCallbacks(runnable);
            runnable = null;

            // The placeholder fills the last slot so the next removeLast drops it and not a
            // finished distortion.
            diatortionView.addFilter(new GPUImageFilter());
            diatortionView.updateFilterGroup();

            if (diatortionView instanceof FrameLayout) {
                View v = ((FrameLayout) diatortionView).findViewById(R.id.help_view);
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void init() {
        // Swaps whatever is last in the view for a placeholder that is replaced on the first
        // directed move.
        diatortionView.removeLast();
        diatortionView.addFilter(new GPUImageFilter());
        diatortionView.updateFilterGroup();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (runnable != null) {
            SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
            settingsApp.setShiftChannelAnimation(false);
        }
        canceAnimation();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            // Each gesture picks its direction again.
            state = STATE_NONE;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float startXNorm = startX / v.getWidth();
            float startYNorm = startY / v.getHeight();

            float eventXNorm = event.getX() / v.getWidth();
            float eventYNorm = event.getY() / v.getHeight();
            // Start minus current, so moving the finger toward smaller x or y gives a positive
            // delta.
            float deltaX = startXNorm - eventXNorm;
            float deltaY = startYNorm - eventYNorm;

            // Clamps each delta to ±0.5 and keeps its sign; for example −0.8 becomes −0.5.
            deltaX = Math.signum(deltaX) * Math.min(Math.abs(deltaX), 0.5f);
            deltaY = Math.signum(deltaY) * Math.min(Math.abs(deltaY), 0.5f);

            // The direction is fixed once per gesture. If both axes pass the threshold on the same
            // event, the vertical check runs second and wins.
            if (state == STATE_NONE) {

                if (Math.abs(deltaX) > TOUCH_SLOP) {
                    state = deltaX > 0 ? STATE_RIGHT : STATE_LEFT;
                }

                if (Math.abs(deltaY) > TOUCH_SLOP) {
                    state = deltaY > 0 ? STATE_BOTTOM : STATE_TOP;
                }
            }
            
            Log.e("asdfs",state + " - " + deltaX + "    " + startXNorm);

            if (state == STATE_RIGHT) {
                // The first move in this direction replaces the placeholder with the directional
                // filter; later moves reuse it.
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionRightlFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                // For example, a start at x 0.7 and a current x of 0.5 give deltaX 0.2 and pick
                // this branch. The centre is max(0.7, 0.5) = 0.7, the shift 0.02, and the area
                // eventYNorm ± 0.2.
                filter.setOrtogonalCenter(Math.max(startXNorm, 0.5f));
                filter.setShift(deltaX * 0.1f);
                filter.setArea(eventYNorm - deltaX, eventYNorm + deltaX);
                diatortionView.requestRender();
            }

            if (state == STATE_LEFT) {
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionLeftFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                // Here deltaX is negative, so the shift is negative and the centre is capped at
                // 0.5 from above.
                filter.setOrtogonalCenter(Math.min(startXNorm, 0.5f));
                filter.setShift(deltaX * 0.1f);
                filter.setArea(eventYNorm - deltaX, eventYNorm + deltaX);
                diatortionView.requestRender();
            }

            if (state == STATE_BOTTOM) {
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionBotomFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                // The vertical branches mirror the horizontal ones, with the x and y roles
                // swapped.
                filter.setOrtogonalCenter(Math.max(startYNorm, 0.5f));
                filter.setShift(deltaY * 0.1f);
                filter.setArea(eventXNorm - deltaY, eventXNorm + deltaY);
                diatortionView.requestRender();
            }

            if (state == STATE_TOP) {
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionTopFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                filter.setOrtogonalCenter(Math.min(startYNorm, 0.5f));
                filter.setShift(deltaY * 0.1f);
                filter.setArea(eventXNorm - deltaY, eventXNorm + deltaY);
                diatortionView.requestRender();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // The distorted filter stays in the view. Clearing the field makes the next gesture
            // build a new one after this placeholder.
            filter = null;
            startX = 0;
            startY = 0;
            state = STATE_NONE;

            diatortionView.addFilter(new GPUImageFilter());
            diatortionView.updateFilterGroup();
        }
        return true;
    }

    /**
     * Draws one frame of a 7000 ms loop per call and reposts itself until canceAnimation clears
     * runnable. The finger image and the filter follow a horizontal sweep from x 0.1 to x 0.5 at
     * mid-height.
     */
    private class AnimationRunnable implements Runnable {

        private long startTime = -1;

        @Override
        public void run() {

            View v = ((FrameLayout) diatortionView).findViewById(R.id.help_view);

            v.setVisibility(View.VISIBLE);

            int viewContainerWidth = ((FrameLayout) v.getParent()).getWidth();
            int viewContainerHeight = ((FrameLayout) v.getParent()).getHeight();
            View glSurfaceView = ((FrameLayout) diatortionView).findViewById(R.id.gl_surface_view);
            int dw = glSurfaceView.getWidth();
            int dh = glSurfaceView.getHeight();
            int dx = (viewContainerWidth - dw) / 2;
            int dy = (viewContainerHeight - dh) / 2;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();

            layoutParams.leftMargin = dx;
            layoutParams.topMargin = dy;

            PointF p1 = new PointF(0.1f,0.5f);
            PointF p2 = new PointF(0.5f,0.5f);

            // Builds a left filter if the field is empty, putting it in the view's last slot.
            if (filter == null) {
                DistortionControllerLineAnaglif.this.diatortionView.removeLast();
                filter = new GPUImageAnaglifDistortionLeftFilter();
                DistortionControllerLineAnaglif.this.diatortionView.addFilter(filter);
                DistortionControllerLineAnaglif.this.diatortionView.updateFilterGroup();
            }

            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }


            // It starts at 0.001, not 0, and keeps that value for the first 500 ms, while finger1
            // is shown.
            double animationf = 0.001;
            long animSpeed = 7000;
            // The loop has these phases: 0–500 at p1, 500–3500 moving toward p2, 3500–4000 held at
            // p2, and 4000–7000 moving back.
            long currentTime = (System.currentTimeMillis() - startTime) % animSpeed;
            if (0 <= currentTime && currentTime < 500) {
                v.setBackgroundResource(R.drawable.finger1);
            }

            long startWithFinger = 500;
            long hand = 0;
            if (startWithFinger <= currentTime && currentTime < 3500) {
                double duration = 3000;
                // At 2000 ms into the loop this gives (2000 − 500) / 3000 = 0.5.
                double normillizedTime =  (currentTime - startWithFinger) * 1d * 1  % duration / duration;
                animationf = normillizedTime ;
                v.setBackgroundResource(R.drawable.finger2);
            }

            long rightTopEdge = 3500;
            long fingerOffEdge = 4000;
            if (rightTopEdge <= currentTime && currentTime < fingerOffEdge) {
                animationf = 1;
                v.setBackgroundResource(R.drawable.finger2);
            }

            long fingerOnEdge = 4000;
            long endEdge = animSpeed;

            if (fingerOnEdge <= currentTime && currentTime < endEdge) {
                double duration = 3000;
                double normillizedTime = (currentTime - hand - fingerOnEdge) * 1d * 1  % duration / duration;
                // At 5500 ms, 1 − (5500 − 4000) / 3000 gives 0.5 on the way back.
                animationf = 1-normillizedTime;
                v.setBackgroundResource(R.drawable.finger2);
            }



            // set pos of touch emul
            layoutParams.leftMargin += (int) ((p1.x + (p2.x - p1.x) * animationf) * dw);
            // Both points share y 0.5, so the top margin stays at dy + half the surface height
            // while the left margin moves.
            layoutParams.topMargin += (int) ((p1.y + (p2.y - p1.y) * animationf) * dh);

            // The opposite margins are set from the container size as well, so the image keeps its
            // own size.
            layoutParams.bottomMargin = viewContainerHeight - layoutParams.topMargin - v.getHeight();
            layoutParams.rightMargin = viewContainerWidth - layoutParams.leftMargin - v.getWidth();





            // Fixed centre at p1.x. At animationf 0.5 the span is 0.4 × 0.5 = 0.2, so the shift is
            // −0.02 and the area is 0.3–0.7.
            filter.setOrtogonalCenter(p1.x);
            filter.setShift(-(float) ((p2.x-p1.x) * animationf) * 0.1f);
            filter.setArea(p2.y - (float) ((p2.x-p1.x) * animationf), p2.y + (float) ((p2.x-p1.x) * animationf));
            diatortionView.requestRender();
            // Reposting happens only while runnable is set, so cancelling stops the loop even
            // mid-frame.
            if (runnable != null) {
                handler.post(this);
            }
            v.setLayoutParams(layoutParams);
            v.requestLayout();

            ((FrameLayout) v.getParent()).requestLayout();
        }
    }
}
