/*
 * Adapts a one-argument callback so that each color it receives goes to
 * ColorLightViewFragment.onColorSelected.
 */
package com.torvirex.Camly.ui.edit.view.adjust.colorLight;

import kotlin.jvm.functions.Function1;

public final class ColorLightColorListener implements Function1 {
   private final ColorLightViewFragment fragment;

   public ColorLightColorListener(ColorLightViewFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public final Object invoke(Object color) {
      // The argument is cast to Integer, and the fragment's return value becomes the callback's
      // result.
      return this.fragment.onColorSelected((Integer) color);
   }
}
