package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with header and footer views that scroll with the items, each on a row of its own and
 * as wide as the grid. Every header or footer takes a whole row of cells: its first cell holds the
 * view (in a holder measured to the grid's width), the others stay empty. The items start on the
 * row after the headers and the footers on the row after the last item.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private ListAdapter adapter;
    private WrapperAdapter wrapper;
    private int requestedColumns; // set by GridView's constructor too, hence no initializer

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void addHeaderView(View view) {
        headers.add(holder(view));
        refresh();
    }

    public void addFooterView(View view) {
        footers.add(holder(view));
        refresh();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (wrapper != null) {
            wrapper.release();
        }
        wrapper = adapter == null ? null : new WrapperAdapter(adapter);
        super.setAdapter(wrapper);
    }

    private void refresh() {
        if (adapter != null) {
            setAdapter(adapter);
        }
    }

    private View holder(View view) {
        FrameLayout holder = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                        - GridViewWithHeaderAndFooter.this.getPaddingLeft()
                        - GridViewWithHeaderAndFooter.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        };
        holder.addView(view);
        return holder;
    }

    @Override
    public void setNumColumns(int numColumns) {
        requestedColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    /** The laid-out column count; before the first layout the one asked for. */
    private int columns() {
        return getNumColumns() > 0 ? getNumColumns() : Math.max(1, requestedColumns);
    }

    private class WrapperAdapter extends BaseAdapter {
        private final ListAdapter inner;
        private final DataSetObserver observer;

        WrapperAdapter(ListAdapter inner) {
            this.inner = inner;
            inner.registerDataSetObserver(observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private void release() {
            inner.unregisterDataSetObserver(observer);
        }

        private int headerCells() {
            return headers.size() * columns();
        }

        /** Items plus the empty cells that end their last row. */
        private int itemCells() {
            int count = inner.getCount();
            int columns = columns();
            return (count + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            return headerCells() + itemCells() + footers.size() * columns();
        }

        /** The header or footer at this cell, null for an item cell or an empty one. */
        private View fixedView(int position) {
            int columns = columns();
            if (position < headerCells()) {
                return position % columns == 0 ? headers.get(position / columns) : null;
            }
            int footerPosition = position - headerCells() - itemCells();
            if (footerPosition >= 0) {
                return footerPosition % columns == 0 ? footers.get(footerPosition / columns) : null;
            }
            return null;
        }

        private int itemIndex(int position) {
            int index = position - headerCells();
            return index >= 0 && index < inner.getCount() ? index : -1;
        }

        @Override
        public Object getItem(int position) {
            int index = itemIndex(position);
            return index >= 0 ? inner.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            int index = itemIndex(position);
            return index >= 0 ? inner.getItemId(index) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return inner.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            int index = itemIndex(position);
            return index >= 0 ? inner.getItemViewType(index) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean isEnabled(int position) {
            int index = itemIndex(position);
            return index >= 0 && inner.isEnabled(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = itemIndex(position);
            if (index >= 0) {
                return inner.getView(index, convertView, parent);
            }
            View fixed = fixedView(position);
            if (fixed != null) {
                return fixed;
            }
            View empty = new View(parent.getContext());
            empty.setVisibility(INVISIBLE);
            return empty;
        }
    }
}
