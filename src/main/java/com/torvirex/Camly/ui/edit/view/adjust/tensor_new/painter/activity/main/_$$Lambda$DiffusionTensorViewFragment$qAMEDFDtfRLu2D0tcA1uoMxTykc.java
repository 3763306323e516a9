/*
 * Forwards each run call to one fixed DiffusionTensorViewFragment's
 * _lambda$onClick$1$DiffusionTensorViewFragment method.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

public final class _$$Lambda$DiffusionTensorViewFragment$qAMEDFDtfRLu2D0tcA1uoMxTykc implements Runnable {

    private final DiffusionTensorViewFragment fragment;

    public _$$Lambda$DiffusionTensorViewFragment$qAMEDFDtfRLu2D0tcA1uoMxTykc(final DiffusionTensorViewFragment diffusionTensorViewFragment) {
        this.fragment = diffusionTensorViewFragment;
    }

    @Override
    public final void run() {
        // Every run targets the fragment given to the constructor.
        this.fragment._lambda$onClick$1$DiffusionTensorViewFragment();
    }
}
