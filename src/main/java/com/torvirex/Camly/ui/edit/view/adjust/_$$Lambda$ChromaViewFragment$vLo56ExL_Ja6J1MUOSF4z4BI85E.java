/*
 * Adapts a ChromaViewFragment to Runnable by holding a reference to it and calling its
 * _lambda$init$0$ChromaViewFragment method, with no arguments, whenever run is invoked.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

public final class _$$Lambda$ChromaViewFragment$vLo56ExL_Ja6J1MUOSF4z4BI85E implements Runnable {
    private final ChromaViewFragment fragment;

    public _$$Lambda$ChromaViewFragment$vLo56ExL_Ja6J1MUOSF4z4BI85E(ChromaViewFragment chromaViewFragment) {
        this.fragment = chromaViewFragment;
    }

    @Override
    public final void run() {
        this.fragment._lambda$init$0$ChromaViewFragment();
    }
}
