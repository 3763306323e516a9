/*
 * Adapts a PixelizeViewFragment to View.OnClickListener, so that each click passes the clicked
 * view on to the fragment's _lambda$init$0$PixelizeViewFragment method.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.view.View;

public final class _$$Lambda$PixelizeViewFragment$Xxv_rd9Nc_nClIM5XVHiDUXPFD4 implements View.OnClickListener {
    private final PixelizeViewFragment fragment;

    public _$$Lambda$PixelizeViewFragment$Xxv_rd9Nc_nClIM5XVHiDUXPFD4(PixelizeViewFragment pixelizeViewFragment) {
        this.fragment = pixelizeViewFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment._lambda$init$0$PixelizeViewFragment(view);
    }
}
