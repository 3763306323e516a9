/*
 * Full-screen editing panel that warps the activity's image by four parameters: horizontal and
 * vertical perspective, rotation and aspect stretch. Each parameter is a percent in [0,1], and 0.5
 * means no change. The percent scroller edits whichever parameter the current State selects.
 * Rotate, pinch and drag gestures on the image go through a rotate controller and change the same
 * percents. Every change rebuilds one combined matrix in getResultMatrix and pushes it to the
 * image view. show must run first so that activity is set before layout, clicks or apply use it;
 * applying builds a SkewAction on a worker thread and commits it on the main thread.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;
import com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.view.PercentScroller;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class SkewViewFragment extends FrameLayout implements View.OnClickListener, PercentScroller.Listener, IBitmapLoadListener {

    /**
     * Picks which percent the scroller edits and which switcher button is drawn as selected;
     * gestures change percents regardless of this value.
     */
    enum State {
        horizontal,
        vertical,
        rotate,
        ratio
    }

    protected EditActivity activity;
    private ImageViewSkew imageView;
    protected boolean isClickable=true;
    private View toolbarView;
    private View cancelView;
    private View applayView;

    private View switcherHorizontal;
    private View switcherVertical;
    private View switcherRotate;
    private View buttonBucket;
    private View switcherRatio;

    protected PercentScroller percentScroller;

    private GreedDrawer greedDrawer;
    private ImageView gridView;

    /**
     * Set by onCancel so that an apply result still queued for the main thread is dropped instead
     * of adding history and replacing the bitmap after the panel is gone.
     */
    private boolean isCanceled = false;

    private RotateController rotateController;
    /**
     * Each percent stays in [0,1] through clamping or the scroller, with 0.5 as the neutral value
     * that resetRotations restores.
     */
    private float percentHorizontal=0.5f;
    private float percentRotate = 0.5f;
    private float percentVertical=0.5f;
    private float percentRatio = 0.5f;

    private State state = State.horizontal;

    public SkewViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SkewViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SkewViewFragment(Context context) {
        super(context);
        init();
    }

    /**
     * The touch listener reads rotateController only when a touch arrives, so creating the
     * controller at the end of init is early enough.
     */
    protected void init(){
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_rotate, this);

        imageView = findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        percentScroller = findViewById(R.id.percentScroller);
        greedDrawer = new GreedDrawer(getContext());

        switcherHorizontal = findViewById(R.id.horizontal);
        switcherVertical = findViewById(R.id.vertical);
        switcherRotate = findViewById(R.id.rotate);
        switcherRatio = findViewById(R.id.ratio);
        buttonBucket = findViewById(R.id.bucket);



        imageView.setGreedDrawer(greedDrawer);

        switcherHorizontal.setOnClickListener(this);
        switcherVertical.setOnClickListener(this);
        switcherRotate.setOnClickListener(this);
        switcherRatio.setOnClickListener(this);
        buttonBucket.setOnClickListener(this);
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        percentScroller.setListener(this);


        imageView.setOnTouchListener(new View.OnTouchListener() {
            private GPUImageFilter filterTemp = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the image goes to the controller, and returning true consumes it
                // so the image view does no touch handling of its own.
                rotateController.onTouchEvent(event);
                return true;
            }
        });

        imageView.setThis(this);

        // Marks the horizontal switcher as selected to match the initial state.
        setRotateButtonSelection();

        initRotateController();
    }

    private void initRotateController(){

        // Each override acts only when the controller's own gesture state matches, changes the
        // matching percent, and moves the scroller only if the panel is currently showing that
        // parameter.
        rotateController = new RotateControllerSingleAction(getContext()){

            @Override
            public void onRotation(double rotation, Point startPoint, Point endPoint) {
                super.onRotation(rotation, startPoint, endPoint);

                if (getState() == RotateControllerSingleAction.State.rotate) {

                    // The angle is converted to degrees and divided by 50, which is the full span
                    // of getRotationMatrix's range of plus or minus 25 degrees, so the image turns
                    // one-for-one with the fingers until clamping; a 5 degree twist adds 0.1.
                    percentRotate += Math.toDegrees(rotation)/50;
                    percentRotate = (float) Utils.clampD(percentRotate, 0, 1);

                    if (SkewViewFragment.this.state == SkewViewFragment.State.rotate) {
                        percentScroller.setPercent(percentRotate);
                    }

                    updateFilterValues();
                    imageView.invalidate();
                }
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                // A scaleY pinch divides and a scaleX pinch multiplies, so the two move the ratio
                // in opposite directions; from 0.5 with factor 1.1, scaleX gives 0.55 and scaleY
                // about 0.4545.
                if (getState() == RotateControllerSingleAction.State.scaleY){
                    float v = detector.getScaleFactor();

                    percentRatio = percentRatio / v;
                    percentRatio = (float) Utils.clampD(percentRatio, 0, 1);

                    if (SkewViewFragment.this.state == SkewViewFragment.State.ratio) {
                        percentScroller.setPercent(percentRatio);
                    }

                    updateFilterValues();
                    imageView.invalidate();
                }

                if (getState() == RotateControllerSingleAction.State.scaleX){
                    float v = detector.getScaleFactor();

                    percentRatio = percentRatio * v;
                    percentRatio = (float) Utils.clampD(percentRatio, 0, 1);

                    if (SkewViewFragment.this.state == SkewViewFragment.State.ratio) {
                        percentScroller.setPercent(percentRatio);
                    }

                    updateFilterValues();
                    imageView.invalidate();
                }


                // The superclass still receives the detector so the controller keeps its own
                // gesture tracking.
                return super.onScale(detector);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                if (getState() == RotateControllerSingleAction.State.moveY){
                    // GestureDetector reports distance as previous position minus current, so
                    // dragging up raises the vertical percent; 300dp of drag covers the whole
                    // range, so a 150dp drag moves it by 0.5.
                    percentVertical += distanceY / Utils.dpToPx(300, getContext());
                    percentVertical = (float) Utils.clampD(percentVertical, 0, 1);
                    if (SkewViewFragment.this.state == SkewViewFragment.State.vertical) {
                        percentScroller.setPercent(percentVertical);
                    }

                    updateFilterValues();
                    imageView.invalidate();
                }

                if (getState() == RotateControllerSingleAction.State.moveX){
                    // distanceX is negated so dragging right raises the horizontal percent, by the
                    // same 300dp-per-range rule as vertical.
                    percentHorizontal += -distanceX / Utils.dpToPx(300, getContext());
                    percentHorizontal = (float) Utils.clampD(percentHorizontal, 0, 1);
                    if (SkewViewFragment.this.state == SkewViewFragment.State.horizontal) {
                        percentScroller.setPercent(percentHorizontal);
                    }

                    updateFilterValues();
                    imageView.invalidate();
                }


                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        };
    }

    protected void close() {
        onCancel();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel itself so it does not fall through to views
        // beneath it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Cleared while apply runs, which blocks every button including cancel until the worker
        // reports failure or the panel closes.
        if (!isClickable) return;

        if (applayView == v) {
            onApplay();
        }

        if (cancelView == v) {
            close();
        }

        if (gridView == v) {
            switchGreed();
        }

        if (buttonBucket == v){
            resetRotations();
        }

        // Switching parameters only changes which stored percent the scroller shows; the other
        // percents and the matrix stay as they are.
        if (switcherHorizontal == v){
            state = State.horizontal;
            percentScroller.setPercent(percentHorizontal);
            setRotateButtonSelection();
        }

        if (switcherVertical == v){
            state = State.vertical;
            percentScroller.setPercent(percentVertical);
            setRotateButtonSelection();
        }

        if (switcherRotate == v){
            state = State.rotate;
            percentScroller.setPercent(percentRotate);
            setRotateButtonSelection();
        }

        if (switcherRatio == v) {
            state = State.ratio;
            percentScroller.setPercent(percentRatio);
            setRotateButtonSelection();
        }

    }

    /**
     * Every percent returns to 0.5, so the scroller can be set to 0.5 whatever the current state
     * is.
     */
    private void resetRotations(){
        percentHorizontal = 0.5f;
        percentRotate = 0.5f;
        percentVertical = 0.5f;
        percentRatio = 0.5f;
        percentScroller.setPercent(0.5f);
        updateFilterValues();
        imageView.invalidate();
    }

    private void setRotateButtonSelection(){
        switcherHorizontal.setSelected(state == State.horizontal);
        switcherVertical.setSelected(state == State.vertical);
        switcherRotate.setSelected(state == State.rotate);
        switcherRatio.setSelected(state == State.ratio);
    }

    @Override
    public void onPercentChanged(double p) {

        switch (state){
            case horizontal:
                percentHorizontal = (float) p;
                updateFilterValues();
                imageView.invalidate();
                break;
            case vertical:
                percentVertical = (float) p;
                updateFilterValues();
                imageView.invalidate();
                break;
            case rotate:
                percentRotate = (float) p;
                updateFilterValues();
                imageView.invalidate();
                break;
            case ratio:
                percentRatio = (float) p;
                updateFilterValues();
                imageView.invalidate();
                break;
            default:
                updateFilterValues();
                imageView.invalidate();
                break;
        }

    }

    /**
     * The whole matrix is rebuilt from all four percents each time, so the image view keeps no
     * step-by-step transform state.
     */
    private void updateFilterValues() {
        Matrix m = getResultMatrix();
        imageView.setImageMatrixSkew(m);
    }

    /**
     * The result is built in the bitmap's own rectangle coordinates, so every partial transform
     * pivots on or moves points of src.
     */
    private Matrix getResultMatrix(){

        RectF src = imageView.getBitmapRect();
        RectF dst = new RectF(0,0, 1,1);
        Matrix pixelToNormalMatrix = new Matrix();
        pixelToNormalMatrix.setRectToRect(src,dst, Matrix.ScaleToFit.FILL);
        Matrix normalToPixelMatrix = new Matrix();
        normalToPixelMatrix.setRectToRect(dst,src, Matrix.ScaleToFit.FILL);

        float sX=0,sY=0;

        // Maps the ratio to s in [-1,1]: a positive s stretches X by 1+s and a negative s
        // stretches Y by 1+|s|; for example 0.75 gives s=0.5 and a 1.5 X scale, and 0.5 gives s=0
        // and no scaling.
        float s = (percentRatio*2)-1;

        if (s > 0) {
            sX = Math.abs(s);
        }
        else{
            sY = Math.abs(s);
        }

        Matrix matrixScale = new Matrix();
        matrixScale.postScale(sX + 1, sY + 1, src.centerX(), src.centerY());

        Matrix matrixRotate = getRotationMatrix();

        Matrix matrixHorizontal = new Matrix();
        // The offset d is a third of the shorter side times twice the distance from 0.5; for a
        // 600x900 bitmap at 0.75, d = 200 * 0.5 = 100, and at exactly 0.5 neither branch runs,
        // leaving the identity.
        if (percentHorizontal>0.5) {
            //Horizontal + >>
            PointF[] one = UtilsRect.rectToPoints(src);
            PointF[] two = UtilsRect.rectToPoints(src);
            float minSize = Math.min(src.width(), src.height())/3f  * ((percentHorizontal-0.5f)*2);

            // Points 1 and 2 move right by d while their y values spread apart by d each, and
            // poly-to-poly maps the original four points onto the moved ones to make a perspective
            // warp.
            two[1].x += minSize;
            two[1].y -= minSize;

            two[2].x += minSize;
            two[2].y += minSize;


            matrixHorizontal = UtilsRect.getMatrixPolyToPoly(one, two);
        }else
        if (percentHorizontal<0.5) {
            //Horizontal + <<
            PointF[] one = UtilsRect.rectToPoints(src);
            PointF[] two = UtilsRect.rectToPoints(src);
            float minSize = Math.min(src.width(), src.height())/3f  * ((0.5f - percentHorizontal)*2);

            // For the opposite direction, points 0 and 3 move left by d and spread apart
            // vertically instead.
            two[0].x -= minSize;
            two[0].y -= minSize;

            two[3].x -= minSize;
            two[3].y += minSize;


            matrixHorizontal = UtilsRect.getMatrixPolyToPoly(one, two);
        }


        Matrix matrixVertical = new Matrix();
        if (percentVertical>0.5){

            PointF[] one = UtilsRect.rectToPoints(src);
            PointF[] two = UtilsRect.rectToPoints(src);
            // Same offset rule as horizontal, but here points 0 and 1 spread apart in x and both
            // move up by d.
            float minSize = Math.min(src.width(), src.height())/3f  * ((percentVertical-0.5f)*2);


            two[0].x -= minSize;
            two[0].y -= minSize;

            two[1].x += minSize;
            two[1].y -= minSize;

            matrixVertical = UtilsRect.getMatrixPolyToPoly(one,two);
        }else
        if (percentVertical<0.5) {

            PointF[] one = UtilsRect.rectToPoints(src);
            PointF[] two = UtilsRect.rectToPoints(src);
            float minSize = Math.min(src.width(), src.height())/3f  * ((0.5f-percentVertical)*2);

            // Below 0.5, points 2 and 3 spread apart in x and both move down by d.
            two[2].x += minSize;
            two[2].y += minSize;

            two[3].x -= minSize;
            two[3].y += minSize;

            matrixVertical = UtilsRect.getMatrixPolyToPoly(one,two);

        }

        Matrix matrix = new Matrix();

        // With postConcat the horizontal warp is applied first, then vertical, then stretch, then
        // rotation; each was built from the untransformed src, so changing the order changes the
        // result.
        matrix.postConcat(matrixHorizontal);
        matrix.postConcat(matrixVertical);
        matrix.postConcat(matrixScale);
        matrix.postConcat(matrixRotate);

        return matrix;
    }

    /**
     * Reads one of the nine values Matrix.getValues fills in row-major order; an index outside 0
     * to 8 throws.
     */
    private float getValue(Matrix matrix, int index){
        float[] m = new float[9];
        matrix.getValues(m);

        return m[index];
    }

    /**
     * The angle is (percent - 0.5) * 50 degrees, for example 0.7 gives 10 degrees, and it is
     * followed by an enlargement about the same center sized by getScaleNeeded.
     */
    private Matrix getRotationMatrix(){
        RectF src = imageView.getBitmapRect();
        Matrix matrixRotate = new Matrix();

        float all = (percentRotate -0.5f)*50f;

        matrixRotate.postRotate(all, src.centerX(), src.centerY());

        float c = getScaleNeeded(all, src);

        matrixRotate.postScale(c,c, src.centerX(), src.centerY());

        return matrixRotate;
    }

    /**
     * Maps three corners of a rect of the same size back through the inverse rotation about its
     * center and grows the scale for any that land left of or above the rect; at angle 0 the
     * corners map to themselves and the result stays 1.
     */
    public float getScaleNeeded(float pAngle, RectF pRect)
    {
        Matrix t_rotation = new Matrix();
        Matrix t_inverse  = new Matrix();

        t_rotation.postRotate(pAngle, pRect.width()/2, pRect.height()/2);
        t_rotation.invert(t_inverse);

        float[] t_Coord = {0,0,pRect.width(),0,0,pRect.height()};

        t_inverse.mapPoints(t_Coord);

        float t_scale = 1f;

        t_scale = scaleDot(t_Coord[0], t_Coord[1], t_scale, pRect);
        t_scale = scaleDot(t_Coord[2], t_Coord[3], t_scale, pRect);
        t_scale = scaleDot(t_Coord[4], t_Coord[5], t_scale, pRect);

        return(t_scale);
    }

    /**
     * The candidate is the point's distance from the center in half-widths or half-heights, and
     * the larger of it and pCurrent is kept; with width 100 and pX = -10 it gives (50 + 10) / 50 =
     * 1.2.
     */
    private float scaleDot(float pX, float pY, float pCurrent, RectF pRect)
    {
        float t_return = pCurrent;

        if( pX < 0 )
        {
            float t_max_x = pRect.width()/2;

            float t_possible = (t_max_x-pX)/t_max_x;

            if( t_possible > t_return )
            {
                t_return = t_possible;
            }
        }

        if( pY <= 0 )
        {

            float t_max_y = pRect.height()/2;

            float t_possible = (t_max_y-pY)/t_max_y;

            if( t_possible > t_return )
            {
                t_return = t_possible;
            }
        }

        return(t_return);
    }

    /**
     * Matrix building and bitmap apply run on a new thread, and results go back through a
     * main-looper Handler because views and activity state are changed only there.
     */
    protected void onApplay() {
        isClickable = false;
        activity.showWater();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {


                    activity.clearFingerMaskCache();

                    final Action action = getAdjustAction();
                    // An exception here, or a null or recycled result, takes the catch path, which
                    // adds no history and leaves the activity bitmap unchanged.
                    final Bitmap bitmap = action.apply(imageView.getBitmap());


                    if (bitmap != null && !bitmap.isRecycled()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // If the panel was cancelled while the worker ran, the finished
                                // action is discarded.
                                if (isCanceled) return;
                                activity.getHistory().addAction(action);
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                    } else {
                        throw new IllegalStateException("Skew apply produced no bitmap");
                    }
                } catch (final Throwable e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Clicks are enabled again before close, so the failure path leaves no
                            // blocked state behind.
                            isClickable = true;
                            e.printStackTrace();
                            activity.hideWater();
                            close();
                        }
                    });
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * The action gets the inverted rotation matrix and the full result matrix, each paired with
     * the bitmap rect they were built in.
     */
    protected Action getAdjustAction() {
        SkewAction action = new SkewAction();
        RectF src = imageView.getBitmapRect();

        Matrix matrixRotate = getRotationMatrix();
        Matrix matrixRotateInvert = new Matrix();
        matrixRotate.invert(matrixRotateInvert);
        action.setTransformRotation(matrixRotateInvert, src);

        action.setResultMatrix(getResultMatrix(), src);


        return action;
    }


    /**
     * Adds the grid switcher to the activity header instead of to this panel, which is why
     * onCancel has to remove it from the header explicitly.
     */
    private void initGridSwitcher(final EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * Moves the grid drawer to its next section count, redraws the image and updates the button
     * icon to match.
     */
    private void switchGreed() {
        greedDrawer.switchSectionsCount();
        imageView.invalidate();
        gridView.setImageResource(greedDrawer.getIconResId());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a real size change reloads the bitmap; this reads activity, so show must have set
        // it before the first layout.
        if (changed) {
            final Bitmap bitmap = activity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                setBitmap(bitmap);
            }
        }

    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    protected void onCancel() {
        // Set first so that any apply result still queued on the main thread sees the cancel and
        // does nothing.
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(VISIBLE);
        activity.getHeaderLayout().removeView(gridView);

        activity.hideWater();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Adds the panel to the activity's center view, hides back and share, and takes focus so the
     * back key reaches dispatchKeyEvent.
     */
    public void show(EditActivity activity) {

        setActivity(activity);
        setBitmap(activity.getBitmap());

        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        initGridSwitcher(activity);

        // With no bitmap yet, the water view stays shown until onBitmapLoadedComplete sets the
        // bitmap and hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back acts on key down only; other keys return false without going through super, so this
        // panel's children do not receive them.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
            close();
            return true;
        }
        return false;
    }

    @Override
    public void onEndTouch() {
        PercentScroller.Listener.super.onEndTouch();
    }

    /**
     * Called once the activity's bitmap is ready; it loads that bitmap into the image view and
     * calls hideWater.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }
}
