/*
 * View click listener holding one EditActivity. A click passes the clicked view to that activity's
 * _lambda$showBuyProBanner$0$EditActivity method.
 */
package com.torvirex.Camly.ui.edit;

import android.view.View;

public final class _$$Lambda$EditActivity$_Y73816VqEJ3dE8iGLr_TL2o0nk implements View.OnClickListener {
    private final EditActivity f$0;

    public _$$Lambda$EditActivity$_Y73816VqEJ3dE8iGLr_TL2o0nk(EditActivity editActivity) {
        this.f$0 = editActivity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showBuyProBanner$0$EditActivity(view);
    }
}
