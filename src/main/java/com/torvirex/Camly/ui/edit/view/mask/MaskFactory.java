/*
 * Turns a mask type id into a MaskDrawable. Ids 1 and 6 to 9 wrap pattern bitmaps from resources,
 * 2 to 5 use dedicated subclasses, and 0 or any other id gives a plain MaskDrawable. If
 * construction throws, in-memory caches are emptied and the plain mask is returned, so the result
 * is never null.
 */
package com.torvirex.Camly.ui.edit.view.mask;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MaskFactory {

    public MaskDrawable getMaskById(int id, Context context)
    {
        MaskDrawable dr;

        try {
            switch (id) {
                case 0: {
                    dr = new MaskDrawable();
                }
                break;
                case 1: {
                    // The cast requires the resource to come back as a BitmapDrawable; any failure
                    // is handled by the catch below.
                    dr = new MaskDrawableImage((BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_2));
                }
                break;
                case 2: {
                    dr = new MaskDrawable2();
                }
                break;
                case 3: {
                    dr = new MaskDrawable3();
                }
                break;
                case 4: {
                    dr = new MaskDrawable4();
                }
                break;
                case 5: {
                    dr = new MaskDrawable5();
                }
                break;
                case 6: {
                    dr = new MaskDrawableImage((BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_7));
                }
                break;
                case 7: {
                    dr = new MaskDrawableImage((BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_8));
                }
                break;
                case 8: {
                    dr = new MaskDrawableImage((BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_9));
                }
                break;
                case 9: {
                    dr = new MaskDrawableImage((BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_10));
                }
                break;
                default: {
                    dr = new MaskDrawable();
                }
                break;
            }

        } catch (Throwable e) {
            // Empties the image loader's memory cache and the SVG map and requests garbage
            // collection, then falls back to the plain mask.
            e.printStackTrace();
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();

            dr = new MaskDrawable();
        }

        return dr;
    }
}
