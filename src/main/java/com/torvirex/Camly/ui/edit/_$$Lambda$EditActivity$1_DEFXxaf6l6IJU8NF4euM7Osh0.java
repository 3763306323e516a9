/*
 * Touch listener holding a GestureDetector. Each touch is forwarded with the view and event to the
 * static EditActivity._lambda$showBuyProBanner$1, and its boolean tells Android whether the touch
 * was consumed.
 */
package com.torvirex.Camly.ui.edit;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class _$$Lambda$EditActivity$1_DEFXxaf6l6IJU8NF4euM7Osh0 implements View.OnTouchListener {
    private final GestureDetector f$0;

    public _$$Lambda$EditActivity$1_DEFXxaf6l6IJU8NF4euM7Osh0(GestureDetector gestureDetector) {
        this.f$0 = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return EditActivity._lambda$showBuyProBanner$1(this.f$0, view, motionEvent);
    }
}
