/*
 * Adapts a HslViewFragment to Kotlin's one-argument function type: invoke casts its argument to
 * Integer and returns _lambda$init$0$HslViewFragment's result.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import kotlin.jvm.functions.Function1;

public final class HslViewFragmentLambda0 implements Function1 {
    private final HslViewFragment fragment;

    public HslViewFragmentLambda0(HslViewFragment hslViewFragment) {
        this.fragment = hslViewFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        return fragment._lambda$init$0$HslViewFragment((Integer) obj);
    }
}
