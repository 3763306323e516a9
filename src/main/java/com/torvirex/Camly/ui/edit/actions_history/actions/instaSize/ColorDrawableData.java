package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * A plain colour background of an instasize frame; only the colour is serialized.
 */
public class ColorDrawableData {
    private int color = 0xffffffff;

    public Drawable getDrawable() {
        return new ColorDrawable(color);
    }

    public void setColor(int color) {
        this.color = color;
    }
}
