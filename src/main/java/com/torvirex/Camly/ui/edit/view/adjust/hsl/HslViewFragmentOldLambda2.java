/*
 * Wraps a HslViewFragmentOld as a Runnable, so running it calls _lambda$init$2$HslViewFragmentOld
 * on that fragment.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

public final class HslViewFragmentOldLambda2 implements Runnable {
    private final HslViewFragmentOld fragment;

    public HslViewFragmentOldLambda2(HslViewFragmentOld hslViewFragmentOld) {
        this.fragment = hslViewFragmentOld;
    }

    @Override
    public final void run() {
        fragment._lambda$init$2$HslViewFragmentOld();
    }
}
