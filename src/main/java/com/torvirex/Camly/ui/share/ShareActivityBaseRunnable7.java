/*
 * Stateless Runnable shared through INSTANCE; each run calls the static
 * ShareActivityBase._lambda$onClick$7 method and holds no activity reference.
 */
package com.torvirex.Camly.ui.share;

public final class ShareActivityBaseRunnable7 implements Runnable {
    public static final ShareActivityBaseRunnable7 INSTANCE = new ShareActivityBaseRunnable7();

    private ShareActivityBaseRunnable7() {
    }

    @Override
    public final void run() {
        ShareActivityBase._lambda$onClick$7();
    }
}
