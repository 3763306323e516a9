/*
 * Forwards each color received through the callback to
 * ColorShadowBlendViewFragment.onColorSelected and returns whatever that method returns.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import kotlin.jvm.functions.Function1;

public final class ColorShadowBlendColorListener implements Function1 {
   private final ColorShadowBlendViewFragment fragment;

   public ColorShadowBlendColorListener(ColorShadowBlendViewFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final Object invoke(Object color) {
      // A non-Integer argument fails the cast with ClassCastException, so the fragment is never
      // reached.
      return this.fragment.onColorSelected((Integer) color);
   }
}
