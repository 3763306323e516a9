/*
 * A Runnable that calls the held StampImageView's _lambda$init$1$StampImageView method each time
 * it runs.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

public final class StampImageViewRunnable implements Runnable {
    private final StampImageView view;

    public StampImageViewRunnable(StampImageView stampImageView) {
        this.view = stampImageView;
    }

    public final void run() {
        this.view._lambda$init$1$StampImageView();
    }
}
