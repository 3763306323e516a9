/*
 * Defers a call on a FilterApplayViewFragment$6 callback. The constructor captures the callback,
 * an EditActivity and a VincentFilter. Run hands the activity and the filter, in that order, to
 * _lambda$invoke$0$FilterApplayViewFragment$6.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentFilter;

public final class FilterApplayViewFragment6Runnable implements Runnable
{
    private final FilterApplayViewFragment$6 callback;
    private final EditActivity activity;
    private final VincentFilter filter;
    
    /**
     * The three values are stored as given and read only when run executes, so they must still be
     * usable at that later time.
     */
    public FilterApplayViewFragment6Runnable(final  FilterApplayViewFragment$6 callback, final EditActivity activity, final VincentFilter filter) {
        this.callback = callback;
        this.activity = activity;
        this.filter = filter;
    }
    
    @Override
    public final void run() {
        this.callback._lambda$invoke$0$FilterApplayViewFragment$6(this.activity, this.filter);
    }
}
