/*
 * Builds a mask from a bitmap rather than from a path. updatePath is left empty, so draw alone
 * decides the shape.
 */
package com.torvirex.Camly.ui.edit.view.design.mask;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;

public class MaskDrawableImage extends MaskDrawable{

	private BitmapDrawable drawable;

	public MaskDrawableImage(BitmapDrawable drawable){
		this.drawable = drawable;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawColor(this.color);
		this.drawable.setBounds(getBounds());
		// DST_OUT erases the color fill wherever the bitmap is opaque, which leaves see-through
		// holes in the bitmap's shape.
		this.drawable.getPaint().setXfermode( new PorterDuffXfermode(PorterDuff.Mode.DST_OUT) );
		this.drawable.draw(canvas);
	}
	
	@Override
	protected void updatePath(int x1, int y1, int x2, int y2, Path path) {
			
	}
}
