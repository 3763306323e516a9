/*
 * Holds a DiffusionTensorViewFragment$3 callback together with an EditActivity and a Filter. On
 * run, it passes that activity and filter to the callback's
 * _lambda$invoke$0$DiffusionTensorViewFragment$3 method.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.EditActivity;

public final class _$$Lambda$DiffusionTensorViewFragment$3$NGiLKRz7y2lZlpLv4NQg7EsAlHQ implements
                                                                                       Runnable {

    private final DiffusionTensorViewFragment$3 callback;
    private final EditActivity                  activity;
    private final Filter                        filter;

    public _$$Lambda$DiffusionTensorViewFragment$3$NGiLKRz7y2lZlpLv4NQg7EsAlHQ(
            final DiffusionTensorViewFragment$3 callback,
            final EditActivity activity,
            final Filter filter) {
        this.callback = callback;
        this.activity = activity;
        this.filter = filter;
    }

    @Override
    public final void run() {
        // All three fields are fixed at construction, so each run passes the same activity and
        // filter to the same callback.
        this.callback._lambda$invoke$0$DiffusionTensorViewFragment$3(this.activity, this.filter);
    }
}
