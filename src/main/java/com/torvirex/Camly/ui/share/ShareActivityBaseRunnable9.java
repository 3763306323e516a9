/*
 * Stateless Runnable shared through INSTANCE; each run calls the static
 * ShareActivityBase._lambda$onClick$9 method and holds no activity reference.
 */
package com.torvirex.Camly.ui.share;

public final class ShareActivityBaseRunnable9 implements Runnable {
    public static final ShareActivityBaseRunnable9 INSTANCE = new ShareActivityBaseRunnable9();

    private ShareActivityBaseRunnable9() {
    }

    @Override
    public final void run() {
        ShareActivityBase._lambda$onClick$9();
    }
}
