/*
 * A long press calls startDrag, which snapshots the row into hoverCell, hides the row and notifies
 * the drag listener. While hoverCell is non-null, onInterceptTouchEvent claims every event.
 * onTouchEvent then moves the cell with the finger's y, swaps personList entries and scrolls near
 * the edges. Up or cancel ends the drag. Both touch methods record lastY because startDrag
 * computes the finger offset from it. Swaps only show on screen if the adapter reads the same list
 * given to setPersonList.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A ListView whose rows can be reordered: a long press lifts the row (drawn as a hover cell that
 * follows the finger), and the row swaps places with each neighbour the hover cell passes. Near
 * the top or bottom edge the list scrolls along. The order is written into the person list.
 */
public class ItemListViewOrder extends ListView {
    public interface onDragListener {
        void onDradCellStart();

        void onDradCellEnd();
    }

    public interface IVerticalScrollCallback {
        void onVerticalScroll();
    }

    /**
     * Without this list, startDrag refuses every drag.
     */
    private ArrayList<ItemWrapper> personList;
    private onDragListener dragListener;
    private IVerticalScrollCallback verticalScrollCallback;

    /**
     * Snapshot of the lifted row; it is non-null exactly while a drag runs.
     */
    private Bitmap hoverCell;
    private int hoverTop;
    /**
     * Distance from the row's top down to the finger at lift time; it keeps the same point of the
     * cell under the finger.
     */
    private int hoverOffsetY;
    /**
     * Adapter position of the lifted row, updated after each swap.
     */
    private int dragPosition = INVALID_POSITION;
    private int lastY;
    private final Paint hoverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public ItemListViewOrder(Context context) {
        this(context, null);
    }

    public ItemListViewOrder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 220 of 255 makes the hover cell slightly translucent.
        hoverPaint.setAlpha(220);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(view, position);
            }
        });
    }

    public void setPersonList(ArrayList<ItemWrapper> personList) {
        this.personList = personList;
    }

    public void setDragListener(onDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setVerticalScrollCallback(IVerticalScrollCallback verticalScrollCallback) {
        this.verticalScrollCallback = verticalScrollCallback;
    }

    public boolean isHoverCellEnable() {
        return hoverCell != null;
    }

    /** Brings the rows in line with the data after the adapter changed from outside. */
    public void externalUpdate() {
        updateRowVisibility();
        invalidate();
    }

    private boolean startDrag(View row, int position) {
        // Out-of-range and deleted rows do not lift; returning false leaves the long press
        // unconsumed.
        if (personList == null || position < 0 || position >= personList.size() || personList.get(position).deleted)
            return false;
        if (dragListener != null)
            dragListener.onDradCellStart();
        // Bitmap.createBitmap rejects zero sizes, so each side is at least 1.
        hoverCell = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(hoverCell));
        hoverTop = row.getTop();
        // Example: finger at y 130 over a row whose top is 100 gives an offset of 30; a later move
        // to y 200 puts hoverTop at 170.
        hoverOffsetY = lastY - row.getTop();
        dragPosition = position;
        updateRowVisibility();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Recorded before the drag check, so the long-press callback sees the finger's latest y.
        lastY = (int) ev.getY();
        if (hoverCell == null)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                hoverTop = lastY - hoverOffsetY;
                swapIfNeeded();
                scrollIfNeeded();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastY = (int) ev.getY();
        return hoverCell != null || super.onInterceptTouchEvent(ev);
    }

    private void swapIfNeeded() {
        // Target is the row under the cell's centre at mid-width. Example: hoverTop 170 and height
        // 60 give y 200.
        int target = pointToPosition(getWidth() / 2, hoverTop + hoverCell.getHeight() / 2);
        // INVALID_POSITION means the centre is off the rows; the size check stops positions beyond
        // personList.
        if (target == INVALID_POSITION || target == dragPosition || target >= personList.size())
            return;
        // Moves one step to the neighbour under the cell, and dragPosition follows the row.
        Collections.swap(personList, dragPosition, target);
        dragPosition = target;
        if (getAdapter() instanceof BaseAdapter)
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        // Posted so visibility is updated after the rows rebind, which hides whichever child now
        // shows the dragged row.
        post(new Runnable() {
            @Override
            public void run() {
                updateRowVisibility();
            }
        });
    }

    private void scrollIfNeeded() {
        // Example: a height of 80 gives a 40 px edge zone, and each move inside it scrolls 20 px
        // toward that edge.
        int edge = hoverCell.getHeight() / 2;
        int by = hoverTop < edge ? -edge / 2 : hoverTop + hoverCell.getHeight() > getHeight() - edge ? edge / 2 : 0;
        if (by != 0) {
            smoothScrollBy(by, 0);
            if (verticalScrollCallback != null)
                verticalScrollCallback.onVerticalScroll();
        }
    }

    private void endDrag() {
        // Cleared right after recycling, and dispatchDraw checks for null, so the recycled bitmap
        // is never drawn.
        hoverCell.recycle();
        hoverCell = null;
        dragPosition = INVALID_POSITION;
        updateRowVisibility();
        invalidate();
        if (dragListener != null)
            dragListener.onDradCellEnd();
    }

    /** The lifted row's own place in the list stays empty while its hover cell is drawn. */
    private void updateRowVisibility() {
        for (int i = 0; i < getChildCount(); i++) {
            // A child's adapter position is the first visible position plus its index.
            getChildAt(i).setVisibility(getFirstVisiblePosition() + i == dragPosition ? INVISIBLE : VISIBLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the cell floats above them, at x 0.
        if (hoverCell != null)
            canvas.drawBitmap(hoverCell, 0, hoverTop, hoverPaint);
    }
}
