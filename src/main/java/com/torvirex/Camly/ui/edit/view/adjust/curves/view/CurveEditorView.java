/*
 * Shows an editable curve as a square custom View. It builds a CurveModel and hands that same
 * instance to a CurveController, which turns touches into model changes, and to a CurveDrawer,
 * which paints it. Each touch is mapped to 0..1 coordinates over the padded content area, with y
 * pointing up. After a consumed touch the view redraws and reports the model to the listener. A
 * cycling index picks the drawer's section count and a matching icon, and a count of 1 hides the
 * view.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvirex.Camly.R;

public class CurveEditorView extends View {

    private CurveModel curveModel;
    private CurveController curveController;
    private CurveDrawer curveDrawer;

    private OnCurveChangeListener listener;

    /**
     * Parallel to sections: the same sectionsPosition index picks both the icon and the count, so
     * the two arrays must stay the same length.
     */
    private int iconsList[] = new int[]{
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_on,
            R.drawable.edit_tool_mask_greed_off,
    };
    /**
     * Section counts handed to the drawer on each draw; the entry 1 makes updateSectionsCount hide
     * the view.
     */
    private int sections[] = new int[]{
            3,
            6,
            12,
            1
    };

    /**
     * Index into both arrays, kept in 0..3 by the wrap in switchSectionsCount.
     */
    private int sectionsPosition = 0;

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

    /**
     * The model is created first because the controller and drawer both take it in their
     * constructors.
     */
    private void init(){
        curveModel = new CurveModel();
        curveController = new CurveController(curveModel);
        curveDrawer = new CurveDrawer(curveModel, getContext());
    }

    /**
     * Always schedules a redraw, but calls the listener only when the model and its sampled line
     * list are non-null.
     */
    private void notifyUpdate(){
        invalidate();
        if (listener != null){
            if (curveModel != null && curveModel.getCurveLinePoints() != null)
                listener.onCurveChanged(curveModel);
        }
    }

    public int getIconResId(){
        return iconsList[sectionsPosition];
    }

    public CurveModel getModel() {
        return curveModel;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size, padding and section count are pushed on every draw, so layout or padding changes
        // are picked up without extra calls.
        curveDrawer.setSectionCount(sections[sectionsPosition]);
        curveDrawer.setViewWidth(getWidth());
        curveDrawer.setViewHeight(getHeight());
        curveDrawer.setPaddingTop(getPaddingTop());
        curveDrawer.setPaddingBottom(getPaddingBottom());
        curveDrawer.setPaddingLeft(getPaddingLeft());
        curveDrawer.setPaddingRight(getPaddingRight());
        curveDrawer.draw(canvas);
    }

    /**
     * Makes the view square, sized to the smaller of the available width and height.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthVal = MeasureSpec.getSize(widthMeasureSpec);
        int heightVal = MeasureSpec.getSize(heightMeasureSpec);

        int height;
        // For a 1080x800 spec the width is cut to 800, giving 800x800; for 600x900 the height
        // becomes 600, giving 600x600.
        if (widthVal > heightVal * 1f) {
            height = heightVal;
            widthVal = (int) ((heightVal * 1f) + 0.5);
        } else {
            height = (int) ((widthVal / 1f) + 0.5);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(widthVal, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        if (ev == null) return true;

        // Normalises against the content area, for example width 1000 with 50 padding per side and
        // x 525 gives (525-50)/900, about 0.53; y is then flipped so the bottom is 0, and both are
        // clamped so drags past an edge pin to 0 or 1.
        float x = (ev.getX() - getPaddingLeft()) / (getWidth() - getPaddingLeft() - getPaddingRight());
        float y = (ev.getY() - getPaddingTop()) / (getHeight() - getPaddingTop()  - getPaddingBottom());
        int action = ev.getAction();
        boolean consumed = curveController.onTouch(Math.min(1f, Math.max(0f, x)),
                Math.min(1f, Math.max(0f, 1f - y)), action);
        if (consumed){
            notifyUpdate();
        }
        return consumed;
    }

    /**
     * Swaps the model in the controller and drawer too, so all three keep sharing one instance; it
     * neither redraws nor notifies the listener.
     */
    public void setModel(CurveModel curveModel) {
        this.curveModel = curveModel;
        curveController.setModel(curveModel);
        curveDrawer.setModel(curveModel);
    }

    public void setOnCurveChangeListener(OnCurveChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Steps through 3, 6, 12, 1 and back to 3, then redraws and updates visibility for the new
     * count.
     */
    public void switchSectionsCount(){
        sectionsPosition++;
        if (sectionsPosition >= sections.length)
            sectionsPosition = 0;
        invalidate();
        updateSectionsCount();
    }

    /**
     * GONE only for the count of 1; every other count makes the view VISIBLE again.
     */
    public void updateSectionsCount(){
        if (sections[sectionsPosition] == 1)
            setVisibility(GONE);
        else setVisibility(VISIBLE);
    }

    /**
     * Receives the view's own live model, not a snapshot.
     */
    public interface OnCurveChangeListener {
        void onCurveChanged(CurveModel curveModel);
    }

}
