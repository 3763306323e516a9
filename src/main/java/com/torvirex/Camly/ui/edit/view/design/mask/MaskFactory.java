/*
 * Maps a numeric mask type to a MaskDrawable. Ids 0 and 2 to 5 give path-based shapes, ids 1 and 6
 * to 9 wrap a bitmap pattern from app resources, and any other id gives a plain MaskDrawable. If
 * building a mask throws any Throwable, the exception is swallowed: image and SVG caches are
 * cleared, a collection is requested and a plain MaskDrawable is returned. Callers therefore
 * always receive a non-null mask.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MaskFactory {

	public MaskDrawable getMaskById(int id, Context context) {
		try {
		
		switch (id) {
	        case 0:
	            return new MaskDrawable_square();
	        case 1:
	        	// The resource must resolve to a BitmapDrawable. Any other drawable type fails the
	        	// cast and lands in the catch below.
	        	BitmapDrawable pattern2 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_2); 
	        	return new MaskDrawableImage(pattern2);
	        case 2:
	            return new MaskDrawable2();
	        case 3:
	            return new MaskDrawable3();
	        case 4:
	            return new MaskDrawable4();
	        case 5:
	            return new MaskDrawable5();
	        case 6:
	        	BitmapDrawable pattern7 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_7);
	        	return new MaskDrawableImage(pattern7);
	        case 7:
	        	BitmapDrawable pattern8 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_8);
	        	return new MaskDrawableImage(pattern8);
	        case 8:
	        	BitmapDrawable pattern9 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_9);
	        	return new MaskDrawableImage(pattern9);
	        case 9:
	        	BitmapDrawable pattern10 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_10);
	        	return new MaskDrawableImage(pattern10);
            default:
                return new MaskDrawable();
	    }
		} catch(Throwable e) {
			e.printStackTrace();
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
			
			return new MaskDrawable();
		}
	}

}
