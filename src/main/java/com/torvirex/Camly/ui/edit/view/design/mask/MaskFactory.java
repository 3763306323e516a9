package com.torvirex.Camly.ui.edit.view.design.mask;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MaskFactory {

	/**
	 * Maps type ids 0..9 to masks, and any other id gets a plain MaskDrawable. Any Throwable, such
	 * as running out of memory while loading a pattern, clears the image and SVG caches and
	 * returns a plain MaskDrawable.
	 */
	public MaskDrawable getMaskById(int id, Context context) {
		try {
		
		switch (id) {
	        case 0:
	            return new MaskDrawable_square();
	        case 1:
	        	// The resource must be a BitmapDrawable, or the cast fails and the catch block
	        	// returns the fallback.
	        	BitmapDrawable bitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_2); 
	        	return new MaskDrawableImage(bitmap);
	        case 2:
	            return new MaskDrawable2();
	        case 3:
	            return new MaskDrawable3();
	        case 4:
	            return new MaskDrawable4();
	        case 5:
	            return new MaskDrawable5();
	        case 6:
	        	BitmapDrawable bitmap2 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_7);
	        	return new MaskDrawableImage(bitmap2);
	        case 7:
	        	BitmapDrawable bitmap3 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_8);
	        	return new MaskDrawableImage(bitmap3);
	        case 8:
	        	BitmapDrawable bitmap4 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_9);
	        	return new MaskDrawableImage(bitmap4);
	        case 9:
	        	BitmapDrawable bitmap5 = (BitmapDrawable) context.getResources().getDrawable(R.drawable.edit_tool_mask_pattern_10);
	        	return new MaskDrawableImage(bitmap5);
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
