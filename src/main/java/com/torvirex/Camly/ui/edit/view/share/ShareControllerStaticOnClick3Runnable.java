/*
 * A shared, stateless Runnable whose run calls the static ShareController._lambda$onClick$3; use
 * INSTANCE because the constructor is private.
 */
package com.torvirex.Camly.ui.edit.view.share;

public final class ShareControllerStaticOnClick3Runnable implements Runnable {
    public static final ShareControllerStaticOnClick3Runnable INSTANCE = new ShareControllerStaticOnClick3Runnable();

    private ShareControllerStaticOnClick3Runnable() {
    }

    @Override
    public final void run() {
        ShareController._lambda$onClick$3();
    }
}
