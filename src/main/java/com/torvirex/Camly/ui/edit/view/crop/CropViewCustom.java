/*
 * Draws the crop overlay on top of the CropView image and returns the cropped bitmap from applay.
 * On each draw it dims everything outside the crop rectangle, outlines the rectangle in white,
 * splits it into thirds with faint grid lines and puts a dot drawable on each corner. One Paint
 * object is reused for every pass, so each pass sets its own colour, style and width first.
 * setCropVisible turns the whole overlay off, and setImageBitmap rebuilds the crop frame whenever
 * a new image arrives.
 */
package com.torvirex.Camly.ui.edit.view.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.torvirex.Camly.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class CropViewCustom extends CropView {
	private Drawable drawableDot;
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.considerExifParams(true)
	.build();
	/**
	 * Alpha 102 out of 255 gives about 40% opacity for both the grid lines and the outside shade.
	 */
	private int colorGrid = Color.argb(102, 255, 255, 255);
	private int colorSahdow = Color.argb(102, 0, 0, 0);
	private int colorRect = Color.BLACK;
    
	private Paint paint = new Paint();
	/**
	 * When false, onDraw paints only the image. The flag is read on the next draw, since setting
	 * it does not invalidate.
	 */
	private boolean isCropVisible = true;

    public CropViewCustom(Context context) {
        super(context);
        init();
    }
    
    public CropViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public CropViewCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
    	drawableDot = getResources().getDrawable(R.drawable.edit_tool_crop_dot);

        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }
    
    /**
     * Centres the dot on (x, y) at its intrinsic size; a 20x20 dot at (100, 50) gets bounds (90,
     * 40, 110, 60). The bounds are always set on drawableDot.
     */
    private void setBounds(float x, float y, Drawable drawable) {
    	int left = (int) x - drawableDot.getIntrinsicWidth() / 2;
    	int top = (int) y - drawableDot.getIntrinsicHeight() / 2;
    	int right = drawableDot.getIntrinsicWidth() + left;
    	int bottom = drawableDot.getIntrinsicHeight() + top;
    	drawableDot.setBounds(left, top, right, bottom);
    }
    
    public Bitmap applay() {
    	return getCroppedImage();
    }

    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (isCropVisible && getDrawable() != null) {
			RectF cropRect = getCropRect();
			// The float crop rectangle is truncated to whole pixels so the shade, border, grid and
			// dots all line up on the same edges.
			Rect rect = new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
			
        	paint.setColor(colorSahdow);
        	paint.setStyle(Paint.Style.FILL);
        	paint.setStrokeWidth(0);
    		// The top and bottom bands span the full width, while the side bands span only from
    		// rect.top to rect.bottom, so no area is shaded twice and none comes out darker.
    		canvas.drawRect(0, 0, canvas.getWidth(), rect.top, paint);
    		canvas.drawRect(0, rect.bottom, canvas.getWidth(), canvas.getHeight(), paint);
    		canvas.drawRect(0, rect.top, rect.left, rect.bottom, paint);
    		canvas.drawRect(rect.right, rect.top, canvas.getWidth(), rect.bottom, paint);
        	
			paint.setColor(Color.WHITE);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(3);
	        canvas.drawLine(rect.left, rect.top, rect.left, rect.bottom, paint);
	        canvas.drawLine(rect.left, rect.top, rect.right, rect.top, paint);
	        canvas.drawLine(rect.left, rect.bottom, rect.right, rect.bottom, paint);
	        canvas.drawLine(rect.right, rect.top, rect.right, rect.bottom, paint);
	        
	        paint.setColor(colorGrid);
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setStrokeWidth(1);
	        // The grid lines sit a third of the way in from each edge using integer division; with
	        // left 0 and width 301 the vertical lines fall at 100 and 201.
	        canvas.drawLine(rect.left + rect.width() / 3, rect.top, rect.left + rect.width() / 3, rect.bottom, paint);
	        canvas.drawLine(rect.left, rect.top + rect.height() / 3, rect.right, rect.top + rect.height() / 3, paint);
	        canvas.drawLine(rect.left, rect.bottom - rect.height() / 3, rect.right, rect.bottom - rect.height() / 3, paint);
	        canvas.drawLine(rect.right - rect.width() / 3, rect.top, rect.right - rect.width() / 3, rect.bottom, paint);
	        
	        // The dots are drawn last so they sit above the border and grid at each corner.
	        setBounds(rect.left, rect.top, drawableDot);
	        drawableDot.draw(canvas);
	        setBounds(rect.left, rect.bottom, drawableDot);
	        drawableDot.draw(canvas);
	        setBounds(rect.right, rect.top, drawableDot);
	        drawableDot.draw(canvas);
	        setBounds(rect.right, rect.bottom, drawableDot);
	        drawableDot.draw(canvas);
		}
	};
    
    public void setCropVisible(boolean isCropVisible) {
    	this.isCropVisible = isCropVisible;
    }
    
    /**
     * Each new bitmap resets the crop points and scales the initial crop again, so a frame from
     * the previous image is not reused.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
    	super.setImageBitmap(bitmap);
    	resetPoints();
    	scaleInitialCrop();
    }
}
