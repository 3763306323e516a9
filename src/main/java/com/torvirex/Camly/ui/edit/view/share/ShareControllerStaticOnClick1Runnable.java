/*
 * A shared, stateless Runnable whose run calls the static ShareController._lambda$onClick$1; use
 * INSTANCE because the constructor is private.
 */
package com.torvirex.Camly.ui.edit.view.share;

public final class ShareControllerStaticOnClick1Runnable implements Runnable {
    public static final ShareControllerStaticOnClick1Runnable INSTANCE = new ShareControllerStaticOnClick1Runnable();

    private ShareControllerStaticOnClick1Runnable() {
    }

    @Override
    public final void run() {
        ShareController._lambda$onClick$1();
    }
}
