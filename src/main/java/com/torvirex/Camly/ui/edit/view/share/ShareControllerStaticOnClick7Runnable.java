/*
 * A shared, stateless Runnable whose run calls the static ShareController._lambda$onClick$7; use
 * INSTANCE because the constructor is private.
 */
package com.torvirex.Camly.ui.edit.view.share;

public final class ShareControllerStaticOnClick7Runnable implements Runnable {
    public static final ShareControllerStaticOnClick7Runnable INSTANCE = new ShareControllerStaticOnClick7Runnable();

    private ShareControllerStaticOnClick7Runnable() {
    }

    @Override
    public final void run() {
        ShareController._lambda$onClick$7();
    }
}
