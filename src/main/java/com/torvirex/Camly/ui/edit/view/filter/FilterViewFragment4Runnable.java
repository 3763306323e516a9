/*
 * Wraps a FilterViewFragment$4 instance as a Runnable; run forwards with no arguments to that
 * instance's _lambda$run$0$FilterViewFragment$4 method.
 */
package com.torvirex.Camly.ui.edit.view.filter;

public final class FilterViewFragment4Runnable implements Runnable
{
    private final FilterViewFragment$4 task;
    public FilterViewFragment4Runnable(final FilterViewFragment$4 task) {
        this.task = task;
    }

    @Override
    public final void run() {
        this.task._lambda$run$0$FilterViewFragment$4();
    }
}
