/*
 * Adapts a MirrorViewFragment to Runnable by holding a reference to it and calling its
 * _lambda$init$0$MirrorViewFragment method, with no arguments, whenever run is invoked.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

public final class _$$Lambda$MirrorViewFragment$eoYjzSpZo7j8PTOhRf27u9rf_n8 implements Runnable {
    private final MirrorViewFragment fragment;

    public _$$Lambda$MirrorViewFragment$eoYjzSpZo7j8PTOhRf27u9rf_n8(MirrorViewFragment mirrorViewFragment) {
        this.fragment = mirrorViewFragment;
    }

    @Override
    public final void run() {
        this.fragment._lambda$init$0$MirrorViewFragment();
    }
}
