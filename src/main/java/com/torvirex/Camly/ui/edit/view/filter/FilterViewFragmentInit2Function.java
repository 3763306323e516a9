/*
 * Exposes the fragment's _lambda$init$2$FilterViewFragment as a Kotlin Function0; each invoke runs
 * it on the stored fragment and returns its result unchanged.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import kotlin.jvm.functions.Function0;

public final class FilterViewFragmentInit2Function implements Function0
{
    private final FilterViewFragment fragment;
    public FilterViewFragmentInit2Function(final FilterViewFragment fragment) {
        this.fragment = fragment;
    }

    public final Object invoke() {
        return this.fragment._lambda$init$2$FilterViewFragment();
    }
}
