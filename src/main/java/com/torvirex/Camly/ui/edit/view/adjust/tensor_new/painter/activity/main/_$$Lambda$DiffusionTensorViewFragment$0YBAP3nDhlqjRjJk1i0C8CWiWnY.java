/*
 * Forwards each run call to one fixed DiffusionTensorViewFragment's
 * _lambda$onClick$0$DiffusionTensorViewFragment method.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

public final class _$$Lambda$DiffusionTensorViewFragment$0YBAP3nDhlqjRjJk1i0C8CWiWnY implements Runnable {

    /**
     * Set once in the constructor; every run uses this same fragment.
     */
    private final DiffusionTensorViewFragment fragment;

    public _$$Lambda$DiffusionTensorViewFragment$0YBAP3nDhlqjRjJk1i0C8CWiWnY(final DiffusionTensorViewFragment diffusionTensorViewFragment) {
        this.fragment = diffusionTensorViewFragment;
    }

    @Override
    public final void run() {
        this.fragment._lambda$onClick$0$DiffusionTensorViewFragment();
    }
}
