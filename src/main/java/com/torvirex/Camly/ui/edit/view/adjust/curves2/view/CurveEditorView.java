/*
 * Custom view that edits a tone curve by touch: init wires one CurveModel to a CurveController,
 * which changes it from touches, and to a CurveDrawer, which paints it. Each onDraw pushes the
 * current size, paddings, section count, aspect ratio and line colour into the drawer before
 * drawing. Touches are normalised to the unit square with y flipped and passed to the controller;
 * when it reports a change, the view redraws and informs the listener. A toggle cycles between a
 * five-section grid and a hidden state.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvirex.Camly.R;

public class CurveEditorView extends View {

    /**
     * Paired by index with sections: the icon at sectionsPosition matches the current grid state.
     */
    private int[] iconsList = new int[] { R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off };
    /**
     * Section counts cycled by switchSectionsCount; a count of 1 hides the view.
     */
    private int[] sections = new int[] { 5, 1 };
    private int sectionsPosition = 0;

    private CurveModel curveModel;
    private CurveController curveController;
    private CurveDrawer curveDrawer;
    private OnCurveChangeListener listener;
    private int lineColor = Color.parseColor("#ffffffff");
    private float aspectRation;

    public CurveEditorView(Context context) {
        super(context);
        init();
    }

    public CurveEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurveEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CurveEditorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        curveModel = new CurveModel();
        curveController = new CurveController(curveModel);
        curveDrawer = new CurveDrawer(curveModel, getContext());
    }

    /**
     * Redraws, then calls the listener only when one is set and the model has a curve point list,
     * passing the shared model itself.
     */
    private void notifyUpdate() {
        invalidate();

        if (listener != null && curveModel != null && curveModel.getCurveLinePoints() != null)
            listener.onCurveChanged(curveModel);
    }

    public float getAspectRation() {
        return aspectRation;
    }

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    public CurveModel getModel() {
        return curveModel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width and height set here are replaced inside CurveDrawer.draw by the canvas size.
        curveDrawer.setSectionCount(sections[sectionsPosition]);
        curveDrawer.setViewWidth(getWidth());
        curveDrawer.setViewHeight(getHeight());
        curveDrawer.setPaddingTop(getPaddingTop());
        curveDrawer.setPaddingBottom(getPaddingBottom());
        curveDrawer.setPaddingLeft(getPaddingLeft());
        curveDrawer.setPaddingRight(getPaddingRight());
        curveDrawer.setAspectRation(aspectRation);
        curveDrawer.setLineColor(lineColor);
        curveDrawer.draw(canvas);
    }

    @Override
    public void onMeasure(int wms, int hms) {
        int width = MeasureSpec.getSize(wms);
        int height = MeasureSpec.getSize(hms);

        int max = (int) (0.5 + height * aspectRation);
        if(width > max)
            width = max;
        else
            height = (int) (0.5 + width / aspectRation);

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        if (event == null)
            return true;

        // Normalises to the padded area, so touches outside it give values below 0 or above 1; 1 -
        // y then flips y to match the drawer's upward axis.
        float x = (event.getX() - getPaddingLeft()) / (getWidth() - getPaddingLeft() - getPaddingRight());
        float y = (event.getY() - getPaddingTop()) / (getHeight() - getPaddingTop() - getPaddingBottom());
        int action = event.getAction();

        if (getVisibility() == VISIBLE && curveController.onTouch(x, 1 - y, action))
            notifyUpdate();

        // Returning true keeps delivering the rest of the gesture to this view.
        return true;
    }

    public void setAspectRation(float aspectRation) {
        this.aspectRation = aspectRation;
    }

    public void setCurveController(CurveController curveController) {
        this.curveController = curveController;
    }

    public void setCurveDrawer(CurveDrawer curveDrawer) {
        this.curveDrawer = curveDrawer;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Hands the same model to controller and drawer so edits and drawing stay in step; both must
     * already exist.
     */
    public void setModel(CurveModel curveModel) {
        this.curveModel = curveModel;
        this.curveController.setModel(curveModel);
        this.curveDrawer.setModel(curveModel);
    }

    public void setOnCurveChangeListener(OnCurveChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Advances cyclically through sections, e.g. from index 1 back to 0, then updates visibility.
     */
    public void switchSectionsCount() {
        sectionsPosition++;

        if (sectionsPosition >= sections.length)
            sectionsPosition = 0;

        invalidate();

        updateSectionsCount();
    }

    /**
     * Hides the view with GONE when the current count is 1 and shows it otherwise.
     */
    public void updateSectionsCount() {
        if (sections[sectionsPosition] == 1) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    public interface OnCurveChangeListener {
        void onCurveChanged(CurveModel model);
    }

}
