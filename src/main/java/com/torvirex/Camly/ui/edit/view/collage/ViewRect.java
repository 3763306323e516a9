/*
 * Holds a rectangle given as four floats and a main flag, both set only in the constructor;
 * getRect returns the stored RectF itself, so callers can change it.
 */
package com.torvirex.Camly.ui.edit.view.collage;

import android.graphics.RectF;

public class ViewRect {

    private RectF rect = new RectF(0f, 0f, 1f, 1f);
    private boolean isMain = false;

    public ViewRect(float left, float top, float right, float bottom, boolean isMain) {
        super();
        this.rect = new RectF(left, top, right, bottom);
        this.isMain = isMain;
    }

    public RectF getRect() {
        return rect;
    }

    public boolean isMain() {
        return isMain;
    }
}
