/*
 * Stateless Runnable shared through INSTANCE; each run calls the static
 * ShareActivityBase._lambda$onClick$3 method and holds no activity reference.
 */
package com.torvirex.Camly.ui.share;

public final class ShareActivityBaseRunnable3 implements Runnable {
    public static final ShareActivityBaseRunnable3 INSTANCE = new ShareActivityBaseRunnable3();

    private ShareActivityBaseRunnable3() {
    }

    @Override
    public final void run() {
        ShareActivityBase._lambda$onClick$3();
    }
}
