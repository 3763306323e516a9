/*
 * Turns each drag on a DiatortionView into a GPUImageElipsFilter kept at the end of the view's
 * filter group. A gesture edits that last filter, and on release a fresh filter is appended so
 * finished strokes stay in the group. init must run first to put the working filter in place. When
 * the finger-animation setting is on, animate swaps in a demo filter that AnimationRunnable drives
 * frame by frame alongside a moving help image. The first touch turns the setting off, and
 * canceAnimation replaces the demo filter with a new empty one.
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
import com.torvirex.Camly.utils.gpufilters.GPUImageElipsFilter;

public class DistortionControllerElipse implements DistortionController {

    /**
     * Posts animation frames on the main looper, the thread where the help image and its layout
     * are changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the demo runs. It is both the posted frame callback and the flag that
     * onTouch, canceAnimation and the frame itself check.
     */
    private Runnable runnable;
    /**
     * The filter being edited, normally the last one added to the group.
     */
    private GPUImageElipsFilter filter;
    private DiatortionView diatortionView;
    private float TOUCH_SLOP = 0.03f;
    private float startX = 0, startY = 0;

    public DistortionControllerElipse(DiatortionView diatortionView){
        this.diatortionView = diatortionView;
    }

    /**
     * Appends a filter with an all-zero position, the same state ACTION_DOWN resets to, then
     * rebuilds the group and redraws.
     */
    private void createNewFilter(){
        filter = new GPUImageElipsFilter();
        filter.setPosition(0, 0, 0, 0);
        diatortionView.addFilter(filter);
        diatortionView.updateFilterGroup();
        diatortionView.requestRender();
    }

    /**
     * Acts only when the setting is on: the last filter is replaced by a demo filter and the first
     * frame runs at once; each later frame reposts itself.
     */
    public void animate(){
        if (InitDI.Companion.injectSettingsApp().getFingerAnimation()) {
            diatortionView.removeLast();
            filter = new GPUImageElipsFilter();
            diatortionView.addFilter(filter);
            diatortionView.updateFilterGroup();
            runnable = new AnimationRunnable();
            runnable.run();
        }
    }

    /**
     * Does nothing unless the demo is running. Afterwards the demo filter is gone and
     * createNewFilter supplies an empty filter for editing.
     */
    public void canceAnimation(){
        // Clearing runnable as well as removing callbacks also stops a frame that is already
        // running from posting another.
        if (runnable != null){
            filter = null;
            diatortionView.removeLast();
            handler.removeCallbacks(runnable);
            runnable = null;
            createNewFilter();
            if (diatortionView instanceof FrameLayout){
                ((FrameLayout) diatortionView).findViewById(R.id.help_view).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each frame places the help image over the GL surface and sets the demo filter from the time
     * elapsed in a 7000 ms loop.
     */
    private class AnimationRunnable implements Runnable {

        private long startTime = -1l;

        @Override
        public void run() {

            View helpView;
            helpView = ((FrameLayout)diatortionView).findViewById(R.id.help_view);
            helpView.setVisibility(View.VISIBLE);

            int width = ((FrameLayout) helpView.getParent()).getWidth();
            int height = ((FrameLayout) helpView.getParent()).getHeight();

            View glSurfaceView = ((FrameLayout) diatortionView).findViewById(R.id.gl_surface_view);

            int sw = glSurfaceView.getWidth();
            int sh = glSurfaceView.getHeight();

            // Half the spare space, which is the surface's offset when it is centred; a 1080-wide
            // parent and an 800-wide surface give x = 140.
            int x = (width - sw) / 2;
            int y = (height - sh) / 2;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) helpView.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;

            // The demo drag runs from 10% to 90% of the surface on both axes.
            PointF point0 = new PointF(0.1f, 0.1f);
            PointF point1 = new PointF(0.9f, 0.9f);

            // Without a filter, the group's last filter is replaced by a fresh one before drawing.
            if (filter == null){
                diatortionView.removeLast();
                filter = new GPUImageElipsFilter();
                diatortionView.addFilter(filter);
                diatortionView.updateFilterGroup();
            }

            if (startTime == -1l)
                startTime = System.currentTimeMillis();

            long time = System.currentTimeMillis() - startTime;
            time = time % 7000 ;

            // phases: pause, drag out, hold, drag back
            long start = 500;
            long dur0 = 3000;
            long dur1 = 500;
            long dur2 = 3000;

            double per = 0;

            // The phases add up to 7000 ms: 0–500 still at per 0, 500–3500 rising to 1, 3500–4000
            // held at 1, 4000–7000 falling back to 0. For example, time 2000 gives (2000−500)/3000
            // = 0.5.
            if (time >= 0 && time < start) {
                per = 0.;
                helpView.setBackgroundResource(R.drawable.finger1);
            }

            if (time >= start && time < start + dur0) {
                time = time - start;
                per = (1. * time %  dur0) / dur0;
                helpView.setBackgroundResource(R.drawable.finger2);
            }

            if (time >= start + dur0 && time < start + dur0 + dur1) {
                per = 1.;
                helpView.setBackgroundResource(R.drawable.finger2);
            }

            if (time >= start + dur0 + dur1 && time < start + dur0 + dur1 + dur2) {
                time = time - start - dur0 - dur1;
                per = 1 - (1. * time %  dur2) / dur2;
                helpView.setBackgroundResource(R.drawable.finger2);
            }

            // Moves the help image in pixels along the same path as the filter's end point; at per
            // 0.5 on an 800-pixel surface this adds 400 to the left margin.
            params.leftMargin += (int) (sw * (point0.x + (point1.x - point0.x) * per));
            params.topMargin += (int) (sh * (point0.y + (point1.y - point0.y) * per));
            // The right and bottom margins are derived from the image's current size, so it keeps
            // that size at the new position.
            params.bottomMargin = height - params.topMargin - helpView.getHeight();
            params.rightMargin = width - params.leftMargin - helpView.getWidth();

            // The start stays at (0.1, 0.1) and the end follows per, matching the help image.
            filter.setPosition(point0.x, point0.y, (float) (point0.x + (point1.x - point0.x) * per), (float) (point0.y + (point1.y - point0.y) * per));
            diatortionView.requestRender();

            // Reposts only while the demo is active, so canceAnimation ends the loop.
            if (runnable != null)
                handler.post(this);
            helpView.setLayoutParams(params);
            helpView.requestLayout();
            ((FrameLayout) helpView.getParent()).requestLayout();
        }

    }

    @Override
    public void init() {
        // Drops the group's current last filter, then appends an empty one. This runs at start.
        diatortionView.removeLast();
        createNewFilter();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first touch during the demo switches the finger-animation setting off before the
        // demo filter is replaced.
        if (runnable != null)
            InitDI.Companion.injectSettingsApp().setFingerAnimation(false);

        canceAnimation();

        // Down zeroes the current filter. Move sets it from the press point to the finger in 0..1
        // surface units. Release appends a new filter so the finished stroke stays in the group.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            filter.setPosition(0, 0, 0, 0);
            diatortionView.requestRender();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float fromX = startX / v.getWidth();
            float fromY = startY / v.getHeight();
            float toX = event.getX() / v.getWidth();
            float toY = event.getY() / v.getHeight();
            filter.setPosition(fromX, fromY, toX, toY);
            diatortionView.requestRender();
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            createNewFilter();
            startX = 0;
            startY = 0;
        }
        return true;
    }

}
