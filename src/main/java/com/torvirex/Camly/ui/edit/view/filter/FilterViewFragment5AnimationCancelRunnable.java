/*
 * Adapts a FilterViewFragment$5 listener into a Runnable, so that running it later calls the
 * listener's _lambda$onAnimationCancel$1$FilterViewFragment$5 method on the thread that runs it.
 */
package com.torvirex.Camly.ui.edit.view.filter;

public final class FilterViewFragment5AnimationCancelRunnable implements Runnable
{
    private final FilterViewFragment$5 animatorListener;
    public FilterViewFragment5AnimationCancelRunnable(final FilterViewFragment$5 animatorListener) {
        this.animatorListener = animatorListener;
    }

    @Override
    public final void run() {
        this.animatorListener._lambda$onAnimationCancel$1$FilterViewFragment$5();
    }
}
