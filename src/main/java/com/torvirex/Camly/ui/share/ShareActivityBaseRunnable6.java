/*
 * Runnable that calls _lambda$onClick$6$ShareActivityBase on the ShareActivityBase instance it was
 * constructed with each time it runs.
 */
package com.torvirex.Camly.ui.share;

public final class ShareActivityBaseRunnable6 implements Runnable {
    private final ShareActivityBase shareActivityBase;

    public ShareActivityBaseRunnable6(ShareActivityBase shareActivityBase) {
        this.shareActivityBase = shareActivityBase;
    }

    @Override
    public final void run() {
        this.shareActivityBase._lambda$onClick$6$ShareActivityBase();
    }
}
