/*
 * Stateless Runnable shared through INSTANCE; each run calls the static
 * ShareActivityBase._lambda$onClick$5 method and holds no activity reference.
 */
package com.torvirex.Camly.ui.share;

public final class ShareActivityBaseRunnable5 implements Runnable {
    public static final ShareActivityBaseRunnable5 INSTANCE = new ShareActivityBaseRunnable5();

    private ShareActivityBaseRunnable5() {
    }

    @Override
    public final void run() {
        ShareActivityBase._lambda$onClick$5();
    }
}
