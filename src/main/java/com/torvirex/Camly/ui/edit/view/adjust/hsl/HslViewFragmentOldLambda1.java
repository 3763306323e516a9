/*
 * Adapts a HslViewFragmentOld to Kotlin's no-argument function type, so invoke returns whatever
 * _lambda$init$1$HslViewFragmentOld returns for that fragment.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import kotlin.jvm.functions.Function0;

public final class HslViewFragmentOldLambda1 implements Function0 {
    private final HslViewFragmentOld fragment;

    public HslViewFragmentOldLambda1(HslViewFragmentOld hslViewFragmentOld) {
        this.fragment = hslViewFragmentOld;
    }

    @Override
    public final Object invoke() {
        return fragment._lambda$init$1$HslViewFragmentOld();
    }
}
