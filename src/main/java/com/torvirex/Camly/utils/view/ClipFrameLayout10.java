/*
 * Variant of ClipFrameLayout with 10 dp corners instead of 15.
 */
package com.torvirex.Camly.utils.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class ClipFrameLayout10 extends ClipFrameLayout {

    public ClipFrameLayout10(Context context) {
        super(context);
    }

    public ClipFrameLayout10(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipFrameLayout10(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipFrameLayout10(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        // init runs from the superclass constructor after its field initialiser set 15, so this
        // assignment replaces it before the first layout builds the path.
        this.roundSize = 10;
        super.init();
    }
}
