/*
 * Wraps one deferred call: running it invokes _lambda$onResume$0$ElipseViewFragment$2 on the owner
 * passed to the constructor.
 */
package com.torvirex.Camly.ui.edit.view.design;

public final class ElipseResumeTask implements Runnable {
    private final ElipseViewFragment$2 owner;

    public ElipseResumeTask(ElipseViewFragment$2 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner._lambda$onResume$0$ElipseViewFragment$2();
    }
}
