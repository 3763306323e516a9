/*
 * Runnable that holds one EditActivity$16 instance and, when run, calls its
 * _lambda$run$0$EditActivity$16 method with no arguments.
 */
package com.torvirex.Camly.ui.edit;

public final class _$$Lambda$EditActivity$16$wmRrMh7JdHX79Iy4dG0a0ByT_G8 implements Runnable {
    private final EditActivity$16 f$0;

    public _$$Lambda$EditActivity$16$wmRrMh7JdHX79Iy4dG0a0ByT_G8(EditActivity$16 listener) {
        this.f$0 = listener;
    }

    @Override
    public final void run() {
        this.f$0._lambda$run$0$EditActivity$16();
    }
}
