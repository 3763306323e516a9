/*
 * Holds a View and, when run, passes it to the static ToolPopularController._lambda$init$0 method;
 * no controller instance is kept.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.view.View;

public final class ToolPopularControllerInitRunnable implements Runnable
{
    private final View view;
    
    public ToolPopularControllerInitRunnable(final View view) {
        this.view = view;
    }
    
    @Override
    public final void run() {
        ToolPopularController._lambda$init$0(this.view);
    }
}
