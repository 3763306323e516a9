/*
 * Forwards each click it receives, with the clicked view, to the held InpaintFragment's
 * _lambda$init$0$InpaintFragment method.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.view.View;

public final class InpaintFragmentClickListener implements View.OnClickListener {
    private final InpaintFragment fragment;

    public InpaintFragmentClickListener(InpaintFragment inpaintFragment) {
        this.fragment = inpaintFragment;
    }

    public final void onClick(View view) {
        this.fragment._lambda$init$0$InpaintFragment(view);
    }
}
