/*
 * Shows adapter-supplied views as a grid of square cells. setAdapter builds or reuses one child
 * per adapter item straight away and then asks for layout. onMeasure splits the width into equal
 * cells, forces every child to that size and derives its own height from the item count. onLayout
 * places children left to right, row by row, from the sizes that onMeasure stored in each child's
 * layout params, so it relies on measure having run first.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

public class BGGridView extends AdapterView<ListAdapter> {
    private ListAdapter mAdapter;
    private int mColumnMargin;
    private int mColumnNumber;
    private int mRowMargin;
    /**
     * Used only in onLayout, where it caps the children placed at mColumnNumber * mRowNumber; with
     * the default 4 x 4 that is 16, and any further children are measured but never positioned.
     */
    private int mRowNumber;

    /**
     * Selection is not tracked, so this does nothing.
     */
    public void setSelection(int position) {
    }

    /**
     * Returning 0 here and in getPaddingLeft makes measure and layout ignore horizontal padding;
     * top padding still applies in onLayout.
     */
    public int getPaddingRight() {
        return 0;
    }

    public int getPaddingLeft() {
        return 0;
    }

    public BGGridView(Context context) {
        super(context);
        this.mColumnNumber = 4;
        this.mRowNumber = 4;
    }

    public BGGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.mColumnNumber = 4;
        this.mRowNumber = 4;
    }

    public BGGridView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.mColumnNumber = 4;
        this.mRowNumber = 4;
    }

    public BGGridView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.mColumnNumber = 4;
        this.mRowNumber = 4;
    }

    /**
     * Does not request a layout itself, so the new count takes effect at the next measure; it must
     * be positive, because zero makes onMeasure divide by zero.
     */
    public void setNumColumns(int numColumns) {
        this.mColumnNumber = numColumns;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, a width of 1000, 4 columns and a column margin of 10 give 1000 - 30 = 970,
        // and integer division gives a 242 cell, dropping the 2 spare pixels.
        int size = ((View.MeasureSpec.getSize(widthMeasureSpec) - (this.mColumnMargin * (this.mColumnNumber - 1))) - getPaddingLeft()) - getPaddingRight();
        int columns = this.mColumnNumber;
        int cellSize = size / columns;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            // onLayout reads these stored width and height values back to size each child.
            layoutParams.width = cellSize;
            layoutParams.height = cellSize;
            // MeasureSpec.EXACTLY forces every child to exactly cell x cell.
            child.measure(View.MeasureSpec.makeMeasureSpec(cellSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(cellSize, View.MeasureSpec.EXACTLY));
        }
        ListAdapter listAdapter = this.mAdapter;
        if (listAdapter != null) {
            // With 10 items, a 242 cell and 4 columns, this gives 3 rows: 3 * 242 plus two row margins.
            // getDefaultSize only uses this value when the height spec is UNSPECIFIED.
            int rows = (listAdapter.getCount() + columns - 1) / columns;
            int count = (rows * cellSize) + (Math.max(rows - 1, 0) * this.mRowMargin);
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(count, heightMeasureSpec));
            return;
        }
        // Without an adapter the height falls back to the suggested minimum.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int paddingTop = getPaddingTop();
        // Despite its name this is the running x position, reset to the left edge at the start of
        // each row.
        int paddingLeft = 0;
        for (int index = 0; index < childCount && index < this.mColumnNumber * this.mRowNumber; index++) {
            View child = getChildAt(index);
            int columns = this.mColumnNumber;
            int column = index % columns;
            if (column == 0) {
                paddingLeft = getPaddingLeft();
            }
            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            child.layout(paddingLeft, paddingTop, layoutParams.width + paddingLeft, layoutParams.height + paddingTop);
            paddingLeft += layoutParams.width + this.mColumnMargin;
            if (column == columns - 1) {
                // y moves down only after the last column of a row.
                paddingTop += layoutParams.height + this.mRowMargin;
            }
        }
    }

    /**
     * listAdapter must not be null. Existing children are passed to getView as convertView and the
     * returned view is discarded, so the adapter must update that view in place. New children
     * start at 0 x 0 until onMeasure sizes them, and surplus children are removed from the end.
     */
    public void setAdapter(ListAdapter listAdapter) {
        this.mAdapter = listAdapter;
        int childCount = getChildCount();
        int count = this.mAdapter.getCount();
        for (int i = 0; i < childCount && i < count; i++) {
            this.mAdapter.getView(i, getChildAt(i), this);
        }
        for (int index = childCount; index < count; index++) {
            addViewInLayout(this.mAdapter.getView(index, null, this), index, new ViewGroup.LayoutParams(0, 0));
        }
        int surplus = childCount - count;
        if (surplus > 0) {
            removeViewsInLayout(count, surplus);
        }
        requestLayout();
        // The view must already have a parent. The parent is also asked to lay out again because
        // this view's measured height depends on the item count.
        getParent().requestLayout();
    }

    public ListAdapter getAdapter() {
        return this.mAdapter;
    }

    /**
     * With no selection tracking, the first child stands in as the selected view.
     */
    public View getSelectedView() {
        if (getChildCount() > 0) {
            return getChildAt(0);
        }
        return null;
    }
}
