/*
 * Adapts a DetailsViewFragment to View.OnClickListener, so that each click passes the clicked view
 * on to the fragment's _lambda$init$0$DetailsViewFragment method.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.view.View;

public final class _$$Lambda$DetailsViewFragment$nEX89Efl87MhoohWmv025TilxsI implements View.OnClickListener {
    private final DetailsViewFragment fragment;

    public _$$Lambda$DetailsViewFragment$nEX89Efl87MhoohWmv025TilxsI(DetailsViewFragment detailsViewFragment) {
        this.fragment = detailsViewFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment._lambda$init$0$DetailsViewFragment(view);
    }
}
