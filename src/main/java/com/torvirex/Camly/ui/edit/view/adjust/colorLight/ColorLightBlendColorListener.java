/*
 * Forwards a color picked in a selector to ColorLightBlendViewFragment.onColorSelected and returns
 * that call's result as the callback's result.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import kotlin.jvm.functions.Function1;

public final class ColorLightBlendColorListener implements Function1 {
   private final ColorLightBlendViewFragment fragment;

   public ColorLightBlendColorListener(ColorLightBlendViewFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final Object invoke(Object color) {
      // The argument must be an Integer, or the cast throws ClassCastException before the fragment
      // is called.
      return this.fragment.onColorSelected((Integer) color);
   }
}
