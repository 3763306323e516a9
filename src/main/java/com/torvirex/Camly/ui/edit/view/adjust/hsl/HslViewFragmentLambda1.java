/*
 * Adapts a HslViewFragment to Kotlin's no-argument function type, so invoke returns whatever
 * _lambda$init$1$HslViewFragment returns for that fragment.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import kotlin.jvm.functions.Function0;

public final class HslViewFragmentLambda1 implements Function0 {
    private final HslViewFragment fragment;

    public HslViewFragmentLambda1(HslViewFragment hslViewFragment) {
        this.fragment = hslViewFragment;
    }

    @Override
    public final Object invoke() {
        return fragment._lambda$init$1$HslViewFragment();
    }
}
