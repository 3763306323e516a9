/*
 * Wraps a deferred call as a Kotlin Function0. The constructor captures an owner together with a
 * bitmap, a URI string and a view, and invoke later hands exactly those captured values to the
 * owner's loading-complete handler and returns its result.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize;

import android.graphics.Bitmap;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class LoadingCompleteAction implements Function0 {
    private final SizeViewFragment$8 owner;
    private final Bitmap bitmap;
    private final String uri;
    private final View view;

    public LoadingCompleteAction(SizeViewFragment$8 owner, Bitmap bitmap, String uri, View view) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.uri = uri;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        return this.owner._lambda$onLoadingComplete$0$SizeViewFragment$8(this.bitmap, this.uri, this.view);
    }
}
