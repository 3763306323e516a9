/*
 * Adapts a PixelizeViewFragment to Runnable by holding a reference to it and calling its
 * _lambda$initMaskFilter$1$PixelizeViewFragment method, with no arguments, when run is invoked.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

public final class _$$Lambda$PixelizeViewFragment$GD__wi3IcFYDVJlqr4az5KfX9Pc implements Runnable {
    private final PixelizeViewFragment fragment;

    public _$$Lambda$PixelizeViewFragment$GD__wi3IcFYDVJlqr4az5KfX9Pc(PixelizeViewFragment pixelizeViewFragment) {
        this.fragment = pixelizeViewFragment;
    }

    @Override
    public final void run() {
        this.fragment._lambda$initMaskFilter$1$PixelizeViewFragment();
    }
}
