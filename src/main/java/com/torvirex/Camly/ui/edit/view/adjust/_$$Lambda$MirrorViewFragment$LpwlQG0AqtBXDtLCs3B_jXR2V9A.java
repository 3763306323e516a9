/*
 * Adapts a MirrorViewFragment to View.OnClickListener, so that each click passes the clicked view
 * on to the fragment's _lambda$initMaskFilter$1$MirrorViewFragment method.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.view.View;

public final class _$$Lambda$MirrorViewFragment$LpwlQG0AqtBXDtLCs3B_jXR2V9A implements View.OnClickListener {
    private final MirrorViewFragment fragment;

    public _$$Lambda$MirrorViewFragment$LpwlQG0AqtBXDtLCs3B_jXR2V9A(MirrorViewFragment mirrorViewFragment) {
        this.fragment = mirrorViewFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment._lambda$initMaskFilter$1$MirrorViewFragment(view);
    }
}
