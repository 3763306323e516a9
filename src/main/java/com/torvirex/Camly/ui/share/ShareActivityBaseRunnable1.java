/*
 * Stateless Runnable shared through INSTANCE; each run calls the static
 * ShareActivityBase._lambda$onClick$1 method and holds no activity reference.
 */
package com.torvirex.Camly.ui.share;

public final class ShareActivityBaseRunnable1 implements Runnable {
    public static final ShareActivityBaseRunnable1 INSTANCE = new ShareActivityBaseRunnable1();

    private ShareActivityBaseRunnable1() {
    }

    @Override
    public final void run() {
        ShareActivityBase._lambda$onClick$1();
    }
}
