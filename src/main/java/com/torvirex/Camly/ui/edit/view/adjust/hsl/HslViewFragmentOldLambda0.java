/*
 * Adapts a HslViewFragmentOld to Kotlin's one-argument function type: invoke casts its argument to
 * Integer and returns _lambda$init$0$HslViewFragmentOld's result.
 */
package com.torvirex.Camly.ui.edit.view.adjust.hsl;

import kotlin.jvm.functions.Function1;

public final class HslViewFragmentOldLambda0 implements Function1 {
    private final HslViewFragmentOld fragment;

    public HslViewFragmentOldLambda0(HslViewFragmentOld hslViewFragmentOld) {
        this.fragment = hslViewFragmentOld;
    }

    @Override
    public final Object invoke(Object obj) {
        return fragment._lambda$init$0$HslViewFragmentOld((Integer) obj);
    }
}
