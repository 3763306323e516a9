package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Swipes a row's top view (tag "TopView") to the right to uncover the row's bottom view, from the
 * touch events the activity passes to onRootDispatchTouchEventListener. A row swiped past a third
 * of its width stays open (the item counts as deleted), otherwise it slides back. Rows whose
 * ItemWrapper is not deletable do not move.
 */
public class JBHorizontalSwipe {
    private static final String TAG_TOP_VIEW = "TopView";
    private static final int DURATION = 200;

    public interface IJBHorizontalSwipe {
        void onTopViewVisibilityChange(View swipedView, boolean show);

        void onReposition(float translationXItemView, boolean visibleItemView, float translationXItemTopView);
    }

    public interface IJBHorizontalSwipeAdapter {
        View getSelectedView();
    }

    private final IJBHorizontalSwipe listener;
    private CustomListItem touchedItem;
    private View topView;
    private float downX, downY;
    private boolean swiping = false;

    public JBHorizontalSwipe(IJBHorizontalSwipe listener) {
        this.listener = listener;
    }

    void setTouchedItem(CustomListItem item) {
        touchedItem = item;
    }

    public void onRootDispatchTouchEventListener(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedItem = null;
                topView = null;
                swiping = false;
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX;
                if (!swiping && touchedItem != null && canSwipe(touchedItem)) {
                    int slop = ViewConfiguration.get(touchedItem.getContext()).getScaledTouchSlop();
                    if (dx > slop && Math.abs(dx) > Math.abs(ev.getRawY() - downY)) {
                        swiping = true;
                        topView = touchedItem.findViewWithTag(TAG_TOP_VIEW);
                        // The list must not scroll or take the touch while the row moves.
                        ViewGroup list = (ViewGroup) touchedItem.getParent();
                        if (list != null)
                            list.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping && topView != null) {
                    topView.setTranslationX(Math.max(0, dx));
                    listener.onReposition(touchedItem.getTranslationX(), touchedItem.getVisibility() == View.VISIBLE, topView.getTranslationX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping && topView != null) {
                    if (topView.getTranslationX() > topView.getWidth() / 3f)
                        hideTopView(topView);
                    else
                        slide(topView, 0, null);
                }
                swiping = false;
                break;
        }
    }

    private boolean canSwipe(CustomListItem item) {
        Object tag = item.getTag();
        return !(tag instanceof ItemWrapper) || (((ItemWrapper) tag).deletable && !((ItemWrapper) tag).deleted);
    }

    private void hideTopView(final View view) {
        slide(view, view.getWidth(), new Runnable() {
            @Override
            public void run() {
                listener.onTopViewVisibilityChange(view, false);
            }
        });
    }

    /** Slides the top view back over its row (the undo of a swipe). */
    public void showTopView(final View view) {
        slide(view, 0, new Runnable() {
            @Override
            public void run() {
                listener.onTopViewVisibilityChange(view, true);
            }
        });
    }

    /** Animates the top view's x (0 over its row, its width when swiped away). */
    private void slide(View view, float toX, final Runnable end) {
        view.animate().x(toX).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null)
                    end.run();
            }
        });
    }
}
