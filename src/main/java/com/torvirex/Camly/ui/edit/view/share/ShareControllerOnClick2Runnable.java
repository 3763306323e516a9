/*
 * Wraps a ShareController as a Runnable: each run calls _lambda$onClick$2$ShareController on the
 * controller given to the constructor.
 */
package com.torvirex.Camly.ui.edit.view.share;

public final class ShareControllerOnClick2Runnable implements Runnable {
    private final ShareController controller;

    public ShareControllerOnClick2Runnable(ShareController shareController) {
        this.controller = shareController;
    }

    @Override
    public final void run() {
        this.controller._lambda$onClick$2$ShareController();
    }
}
