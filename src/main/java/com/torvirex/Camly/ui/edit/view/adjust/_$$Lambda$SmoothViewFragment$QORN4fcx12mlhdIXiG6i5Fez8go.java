/*
 * Adapts a SmoothViewFragment to View.OnClickListener, so that each click passes the clicked view
 * on to the fragment's _lambda$init$0$SmoothViewFragment method.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.view.View;

public final class _$$Lambda$SmoothViewFragment$QORN4fcx12mlhdIXiG6i5Fez8go implements View.OnClickListener {
    private final SmoothViewFragment fragment;

    public _$$Lambda$SmoothViewFragment$QORN4fcx12mlhdIXiG6i5Fez8go(SmoothViewFragment smoothViewFragment) {
        this.fragment = smoothViewFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment._lambda$init$0$SmoothViewFragment(view);
    }
}
