package com.torvirex.Camly.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports each layout pass (for example when the soft keyboard resizes the
 * window) to its listener, either at once or posted after the pass has finished.
 */
public class LinearLayoutResized extends LinearLayout {
    public interface OnLayoutListener_ {
        void onLayout_(boolean changed, int left, int top, int right, int bottom);
    }

    private OnLayoutListener_ listener;
    private boolean post = false;

    public LinearLayoutResized(Context context) {
        super(context);
    }

    public LinearLayoutResized(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener_ listener) {
        this.listener = listener;
        this.post = false;
    }

    /** The listener runs after the layout pass, so it may request another layout. */
    public void setOnLayoutListenerPost(OnLayoutListener_ listener) {
        this.listener = listener;
        this.post = true;
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        final OnLayoutListener_ listener = this.listener;
        if (listener == null)
            return;
        if (!post) {
            listener.onLayout_(changed, l, t, r, b);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onLayout_(changed, l, t, r, b);
                }
            });
        }
    }
}
