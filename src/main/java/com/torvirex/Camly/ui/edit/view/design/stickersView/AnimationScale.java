/*
 * Drives no view itself: over 250 ms it reports step-by-step scale factors through onScale, and
 * subclasses override onScale to apply them. The running product of those factors follows 1 - 2t,
 * so it goes from 1 down through 0 to -1.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationScale extends Animation {

    
    private static final long DURATION = 250;
    
    private float scaleOld = 1f;
    
    public AnimationScale() {
        setDuration(DURATION);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each factor is target over the product so far. With frames at t=0.25 and t=0.75, the
        // factors are 0.5 and then -1. A factor that would make the product zero is replaced by 1.
        float val = 1 - interpolatedTime * 2;
        float scl = 1;
        if (scaleOld != 0)
            scl = val / scaleOld;
        if (scl * scaleOld == 0)
            scl = 1;
        scaleOld *= scl;
        onScale(scl);
    }
    
    public void onScale(float delta) {
    }
    
    @Override
    public void cancel() {
        super.cancel();
        applyTransformation(1f, null);
    }
    
}
