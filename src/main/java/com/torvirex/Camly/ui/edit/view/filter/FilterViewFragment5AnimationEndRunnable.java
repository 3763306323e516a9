/*
 * Adapts a FilterViewFragment$5 listener into a Runnable whose run calls the listener's
 * _lambda$onAnimationEnd$0$FilterViewFragment$5 method on the thread that runs it.
 */
package com.torvirex.Camly.ui.edit.view.filter;

public final class FilterViewFragment5AnimationEndRunnable implements Runnable
{
    private final FilterViewFragment$5 animatorListener;
    public FilterViewFragment5AnimationEndRunnable(final FilterViewFragment$5 animatorListener) {
        this.animatorListener = animatorListener;
    }

    @Override
    public final void run() {
        this.animatorListener._lambda$onAnimationEnd$0$FilterViewFragment$5();
    }
}
