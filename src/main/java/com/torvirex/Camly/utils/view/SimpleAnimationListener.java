package com.torvirex.Camly.utils.view;

import android.view.animation.Animation;

/**
 * An Animation.AnimationListener that does nothing, for callers that override only the callbacks
 * they need.
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
