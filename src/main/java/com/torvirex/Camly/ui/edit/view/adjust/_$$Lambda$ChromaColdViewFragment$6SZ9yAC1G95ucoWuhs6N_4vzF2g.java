/*
 * Adapts a ChromaColdViewFragment to Runnable by holding a reference to it and calling its
 * _lambda$init$0$ChromaColdViewFragment method, with no arguments, each time run is invoked.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

public final class _$$Lambda$ChromaColdViewFragment$6SZ9yAC1G95ucoWuhs6N_4vzF2g implements Runnable {
    private final ChromaColdViewFragment fragment;

    public _$$Lambda$ChromaColdViewFragment$6SZ9yAC1G95ucoWuhs6N_4vzF2g(ChromaColdViewFragment chromaColdViewFragment) {
        this.fragment = chromaColdViewFragment;
    }

    @Override
    public final void run() {
        this.fragment._lambda$init$0$ChromaColdViewFragment();
    }
}
