/*
 * Main-thread half of the capture: invalidates the owner's controller so the fresh cacheGl gets
 * drawn.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

class GlCacheRefreshRunnable implements Runnable {
    final GlCacheCaptureRunnable owner;

    GlCacheRefreshRunnable(GlCacheCaptureRunnable glCacheCaptureRunnable) {
        this.owner = glCacheCaptureRunnable;
    }

    @Override
    public void run() {
        owner.controller.invalidate();
    }
}
