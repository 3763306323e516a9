/*
 * A shared, stateless Runnable whose run calls the static ShareController._lambda$onClick$5; use
 * INSTANCE because the constructor is private.
 */
package com.torvirex.Camly.ui.edit.view.share;

public final class ShareControllerStaticOnClick5Runnable implements Runnable {
    public static final ShareControllerStaticOnClick5Runnable INSTANCE = new ShareControllerStaticOnClick5Runnable();

    private ShareControllerStaticOnClick5Runnable() {
    }

    @Override
    public final void run() {
        ShareController._lambda$onClick$5();
    }
}
