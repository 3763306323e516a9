/*
 * Reports movement along one axis as per-frame steps through onTranslate, which subclasses
 * override; it moves no view itself. Over 250 ms the steps add up to the given distance, 50 by
 * default. cancel pushes the final frame, so the full distance is still reported.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimationTranslate extends Animation {

    
    private static final long DURATION = 250;
    
    private float distance;
    private float translateOld = 0f;
    
    public AnimationTranslate() {
        this(50f);
    }
    
    public AnimationTranslate(float dist) {
        distance = dist;
        setDuration(DURATION);
    }
    
    protected void onTranslate(float delta) {
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each step is the target minus the amount already reported. With distance 50 and frames
        // at t=0.4 and t=1.0, the steps are 20 and 30.
        float val = interpolatedTime * distance;
        float delta = val - translateOld;
        translateOld = val;
        onTranslate(delta);
    }
    
    @Override
    public void cancel() {
        super.cancel();
        applyTransformation(1f, null);
    }
}
