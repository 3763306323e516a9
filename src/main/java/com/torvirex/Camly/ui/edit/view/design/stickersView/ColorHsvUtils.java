/*
 * Reads and writes a color's hue, saturation and value as fractions from 0 to 1. Hue is divided by
 * 360, while saturation and value are stored inverted as 1 minus the value. Each setter applies
 * the same mapping as its getter, so a value read from a getter can be passed back to its setter.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.graphics.Color;

public class ColorHsvUtils {
	
	public static float getColorHue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[0]/360f;
	}
	
	public static float getColorSaturation(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return 1f - hsv[1];
	}
	
	public static float getColorValue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return 1f - hsv[2];
	}
	
	/**
	 * point selects the HSV slot: 0 is hue in degrees, 1 is saturation, 2 is value.
	 * Color.HSVToColor without an alpha argument returns an opaque color, so the input's alpha is
	 * dropped. Example: setColorHue(c, 0.5f) sets the hue to 180 degrees.
	 */
	public static int setColorHsvPoint(int color, int point, float value) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[point] = value;
		color = Color.HSVToColor(hsv);
		return color;
	}
	
	public static int setColorHue(int color, float value) {
		return setColorHsvPoint(color, 0, value * 360f);
	}
	
	public static int setColorSaturation(int color, float value) {
		return setColorHsvPoint(color, 1, 1f - value);
	}
	
	public static int setColorValue(int color, float value) {
		return setColorHsvPoint(color, 2, 1f - value);
	}
	
}
