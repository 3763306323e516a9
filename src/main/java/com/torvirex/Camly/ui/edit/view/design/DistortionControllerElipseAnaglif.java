/*
 * Lets the user drag out an anaglyph ellipse effect on the preview, and can play a looping hint
 * animation that does the same drag for them. A drag sets the filter's two corner points from the
 * touch-down point and the current point, both scaled to 0..1 of the view size. Each finished drag
 * leaves its filter in the view and appends a fresh collapsed one, so later drags stack more
 * ellipses. The animation runs on the main looper and moves a finger image together with the
 * filter. Any touch stops the animation and turns the setting that starts it off.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;

public class DistortionControllerElipseAnaglif implements DistortionController {

    /**
     * The filter that the next drag or animation frame moves; it is always the filter most
     * recently added to the view.
     */
    private GPUImageAnaglifElipsFilter filter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    private float TOUCH_SLOP = 0.03f;
    private float startX = 0;
    private float startY = 0;
    private DiatortionView diatortionView;

    public DistortionControllerElipseAnaglif(DiatortionView diatortionView) {
        this.diatortionView = diatortionView;
    }

    private void createNewFilter() {
        filter = new GPUImageAnaglifElipsFilter();
        // Both points start at the origin until a drag or animation frame sets them.
        filter.setPosition(0, 0,0,0);
        diatortionView.addFilter(filter);
        diatortionView.updateFilterGroup();
        diatortionView.requestRender();
    }

    public void animate() {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        if (settingsApp.getShiftChannelAnimation()) {
            // Replaces the collapsed filter left by init or by the last drag, so the animation's
            // filter takes its place instead of being stacked on top.
            diatortionView.removeLast();

            filter = new GPUImageAnaglifElipsFilter();

            diatortionView.addFilter(filter);
            diatortionView.updateFilterGroup();

            runnable = new AnimationRunnable();

            // Calling run directly draws the first frame at once; later frames come from the
            // repost inside run.
            runnable.run();
        }

    }

    /**
     * Does nothing when no animation is running. Clearing runnable stops a running frame from
     * reposting itself, and the removed animation filter is then replaced by a fresh, collapsed one.
     */
    public void canceAnimation() {
        if (runnable != null) {
            filter = null;
            diatortionView.removeLast();
            handler.removeCallbacks(runnable);
            runnable = null;

            createNewFilter();

            if (diatortionView instanceof FrameLayout) {
                View v = ((FrameLayout) diatortionView).findViewById(R.id.help_view);
                v.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void init() {
        diatortionView.removeLast();
        createNewFilter();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching during the animation turns the setting off, so a later animate call does
        // nothing.
        if (runnable != null) {
            SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
            settingsApp.setShiftChannelAnimation(false);
        }
        canceAnimation();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            filter.setPosition(0, 0,0,0);
            diatortionView.requestRender();

        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Touch coordinates are in pixels and the filter takes fractions of the view; for
            // example x = 270 in a 1080-pixel-wide view gives 0.25.
            float startXNorm = startX / v.getWidth();
            float startYNorm = startY / v.getHeight();

            float eventXNorm = event.getX() / v.getWidth();
            float eventYNorm = event.getY() / v.getHeight();
            filter.setPosition(startXNorm,startYNorm,eventXNorm,eventYNorm);

            diatortionView.requestRender();

        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // The dragged filter keeps its last shape, and a new collapsed filter is appended for
            // the next gesture.
            createNewFilter();
            startX = 0;
            startY = 0;
        }
        return true;
    }

    /**
     * Draws one frame of a 7000 ms loop per call and reposts itself until canceAnimation clears
     * runnable.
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
            // Offsets that centre the surface in the container; a 1080-wide container and a
            // 1000-wide surface give dx = 40.
            int dx = (viewContainerWidth - dw) / 2;
            int dy = (viewContainerHeight - dh) / 2;

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();

            layoutParams.leftMargin = dx;
            layoutParams.topMargin = dy;

            PointF p1 = new PointF(0.1f,0.1f);
            PointF p2 = new PointF(0.9f,0.9f);

            if (filter == null) {
                DistortionControllerElipseAnaglif.this.diatortionView.removeLast();
                filter = new GPUImageAnaglifElipsFilter();
                DistortionControllerElipseAnaglif.this.diatortionView.addFilter(filter);
                DistortionControllerElipseAnaglif.this.diatortionView.updateFilterGroup();
            }

            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }


            double animationf = 0;
            long animSpeed = 7000;
            // The elapsed time wraps every 7000 ms: 0–500 finger1 at p1, 500–3500 growing toward
            // p2, 3500–4000 held at p2, 4000–7000 shrinking back to p1.
            long currentTime = (System.currentTimeMillis() - startTime) % animSpeed;
            if (0 <= currentTime && currentTime < 500) {
                v.setBackgroundResource(R.drawable.finger1);
            }

            long startWithFinger = 500;
            long hand = 0;
            if (startWithFinger <= currentTime && currentTime < 3500) {
                double duration = 3000;
                // At 2000 ms into the loop, (2000 − 500) / 3000 gives 0.5, halfway from p1 to p2.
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
                // At 5500 ms, (5500 − 4000) / 3000 = 0.5, so this gives 1 − 0.5 = 0.5 on the way
                // back to p1.
                animationf = 1-normillizedTime;
                v.setBackgroundResource(R.drawable.finger2);
            }



            // set pos of touch emul
            layoutParams.leftMargin += (int) ((p1.x + (p2.x - p1.x) * animationf) * dw);
            // With dw = 1000, dx = 40 and animationf = 0.5, the left margin becomes 40 + (int)(0.5
            // × 1000) = 540.
            layoutParams.topMargin += (int) ((p1.y + (p2.y - p1.y) * animationf) * dh);

            // The opposite margins are set from the container size as well, so the image keeps its
            // own size at the new position.
            layoutParams.bottomMargin = viewContainerHeight - layoutParams.topMargin - v.getHeight();
            layoutParams.rightMargin = viewContainerWidth - layoutParams.leftMargin - v.getWidth();





            // The ellipse stays anchored at p1 while its second corner follows the finger; at
            // animationf 0.5 this is (0.1, 0.1)–(0.5, 0.5).
            filter.setPosition(p1.x,p1.y,(float) (p1.x + (p2.x -p1.x) * animationf),(float) (p1.y + (p2.y -p1.y) * animationf));
            diatortionView.requestRender();
            // Reposting happens only while runnable is set, so canceAnimation stops the loop even
            // if a frame is already running.
            if (runnable != null) {
                handler.post(this);
            }
            v.setLayoutParams(layoutParams);
            v.requestLayout();

            ((FrameLayout) v.getParent()).requestLayout();
        }
    }

}
