/*
 * Adapts a ToothViewFragment2 to View.OnClickListener, so that each click passes the clicked view
 * on to the fragment's _lambda$init$0$ToothViewFragment2 method.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.view.View;

public final class _$$Lambda$ToothViewFragment2$hp76y5FzZ_OmYnbgOGj7vFijarc implements View.OnClickListener {
    private final ToothViewFragment2 fragment;

    public _$$Lambda$ToothViewFragment2$hp76y5FzZ_OmYnbgOGj7vFijarc(ToothViewFragment2 toothViewFragment2) {
        this.fragment = toothViewFragment2;
    }

    @Override
    public final void onClick(View view) {
        this.fragment._lambda$init$0$ToothViewFragment2(view);
    }
}
