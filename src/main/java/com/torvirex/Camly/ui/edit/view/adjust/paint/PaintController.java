/*
 * Contract for a painting tool plugged into PaintView: it takes touch events and draws the bitmap
 * with a given matrix, and PaintView calls init when switching to it and recycle when replacing
 * it.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

public interface PaintController {
	public boolean onTouchEvent(MotionEvent ev, PaintView paintView);
	public void draw(Canvas canvas, Bitmap image, Matrix additionMatrix);
	
	public void init(Context context);
	public void onConfigurationChanged(Configuration newConfig);
	public void recycle();
	
}
