package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The gallery grid's RecyclerView (kept in this package by the app): a fling scrolls at a fraction
 * of the finger's speed, so the grid of thumbnails glides slower than a plain list.
 */
public class RecycleView_DecelerateScroll extends RecyclerView {

    private static final double FLING_SCALE = 0.5;

    public RecycleView_DecelerateScroll(Context context) {
        super(context);
    }

    public RecycleView_DecelerateScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecycleView_DecelerateScroll(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int) (velocityX * FLING_SCALE), (int) (velocityY * FLING_SCALE));
    }
}
