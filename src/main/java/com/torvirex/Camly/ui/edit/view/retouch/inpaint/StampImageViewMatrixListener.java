/*
 * Adapts a StampImageView to MatrixController.Listener: each update() call goes, with no
 * arguments, to the held view's _lambda$null$0$StampImageView method.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import com.torvirex.Camly.ui.edit.view.design.instasize.controller.MatrixController;

public final class StampImageViewMatrixListener implements MatrixController.Listener {
    private final StampImageView view;

    public StampImageViewMatrixListener(StampImageView stampImageView) {
        this.view = stampImageView;
    }

    public final void update() {
        this.view._lambda$null$0$StampImageView();
    }
}
