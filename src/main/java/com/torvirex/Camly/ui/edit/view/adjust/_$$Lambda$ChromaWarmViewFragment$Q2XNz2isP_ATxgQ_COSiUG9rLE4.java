/*
 * Adapts a ChromaWarmViewFragment to Runnable by holding a reference to it and calling its
 * _lambda$init$0$ChromaWarmViewFragment method, with no arguments, each time run is invoked.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

public final class _$$Lambda$ChromaWarmViewFragment$Q2XNz2isP_ATxgQ_COSiUG9rLE4 implements Runnable {
    private final ChromaWarmViewFragment fragment;

    public _$$Lambda$ChromaWarmViewFragment$Q2XNz2isP_ATxgQ_COSiUG9rLE4(ChromaWarmViewFragment chromaWarmViewFragment) {
        this.fragment = chromaWarmViewFragment;
    }

    @Override
    public final void run() {
        this.fragment._lambda$init$0$ChromaWarmViewFragment();
    }
}
