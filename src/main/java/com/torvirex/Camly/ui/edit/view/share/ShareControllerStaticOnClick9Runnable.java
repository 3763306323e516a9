/*
 * A shared, stateless Runnable whose run calls the static ShareController._lambda$onClick$9; use
 * INSTANCE because the constructor is private.
 */
package com.torvirex.Camly.ui.edit.view.share;

public final class ShareControllerStaticOnClick9Runnable implements Runnable {
    public static final ShareControllerStaticOnClick9Runnable INSTANCE = new ShareControllerStaticOnClick9Runnable();

    private ShareControllerStaticOnClick9Runnable() {
    }

    @Override
    public final void run() {
        ShareController._lambda$onClick$9();
    }
}
