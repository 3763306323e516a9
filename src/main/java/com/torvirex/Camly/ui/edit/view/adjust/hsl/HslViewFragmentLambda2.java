/*
 * Wraps a HslViewFragment as a Runnable, so running it calls _lambda$init$2$HslViewFragment on
 * that fragment.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

public final class HslViewFragmentLambda2 implements Runnable {
    private final HslViewFragment fragment;

    public HslViewFragmentLambda2(HslViewFragment hslViewFragment) {
        this.fragment = hslViewFragment;
    }

    @Override
    public final void run() {
        fragment._lambda$init$2$HslViewFragment();
    }
}
