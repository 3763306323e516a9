/*
 * Keeps one process-wide map from asset path to parsed SVG drawable, created lazily; its weak keys
 * let entries vanish once no other code still holds the key string.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers;

import android.graphics.drawable.PictureDrawable;

import java.util.Map;
import java.util.WeakHashMap;

public class SvgHash {
    private static SvgHash instance;
    public static SvgHash getInstance(){
        if (instance == null)
            instance = new SvgHash();

        return instance;
    }

    private Map<String, PictureDrawable> map = new WeakHashMap<>();

    public Map<String, PictureDrawable> getMap() {
        return map;
    }
}
