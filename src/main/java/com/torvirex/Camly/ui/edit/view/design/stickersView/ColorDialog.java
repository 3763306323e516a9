/*
 * Bottom-anchored, full-screen color picker with three inputs: a touch on the palette image, an
 * alpha slider, and a button that opens a ColorPaletteDialog. Every change is previewed through
 * Listener.applayColorFast. The apply button sends the current color through applayColor. The
 * cancel button, back, or any other cancel sends the start color back instead. setStartColor
 * should be called before showing, because color and startColor otherwise stay transparent white.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;

public class ColorDialog extends Dialog implements View.OnClickListener,
		View.OnTouchListener, DialogInterface.OnCancelListener, SeekBar.OnSeekBarChangeListener {

	private final CustomSeekBar alphaSeekBar;
	private View cancelView;
	private View applayView;
	private View holderView;
	private ImageView colorView;
	private ImageView pinView;
	private final ImageView colorPickerButton;
	/**
	 * The working ARGB color that the touch, slider and palette inputs edit. The apply button
	 * sends it.
	 */
	private int color = 0x00FFFFFF;
	/**
	 * Both buttons set this before calling cancel(), and cancel() fires onCancel. The flag stops
	 * onCancel from sending startColor a second time.
	 */
	private boolean isColorChoiced = false;
	private int startColor = 0x00FFFFFF;
	private Listener listener;

	public ColorDialog(Context context) {
		super(context, R.style.ColorDialog);

		setCancelable(true);
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.view_edit_color_picker);

		cancelView = findViewById(R.id.tool_cancel);
		applayView = findViewById(R.id.tool_applay);
		
		holderView = findViewById(R.id.holder);


		colorView = (ImageView) findViewById(R.id.border_color);
		pinView = (ImageView) findViewById(R.id.pin);
		colorPickerButton = (ImageView) findViewById(R.id.color_picker_button);
		alphaSeekBar = (CustomSeekBar) findViewById(R.id.seekBar);

		pinView.setVisibility(View.INVISIBLE);

		cancelView.setOnClickListener(this);
		applayView.setOnClickListener(this);
		colorPickerButton.setOnClickListener(this);
		colorView.setOnTouchListener(this);	
		alphaSeekBar.setOnSeekBarChangeListener(this);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		try {
			getWindow().setDimAmount(0);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		ColorDialog.this.setOnCancelListener(this);
		
        holderView.setOnTouchListener(new SimpleOnTouchListener(true));
		
		alphaSeekBar.isFromCenter = false;
		// Full progress stands for alpha 255. This is set from code, so onProgressChanged sees
		// fromUser false and leaves color unchanged.
		alphaSeekBar.setProgress(alphaSeekBar.getMax());
	}

	private void applayColor(int color) {
		if (listener != null)
			listener.applayColor(color);
	}
	
	private void applayColorFast(int color) {
		if (listener != null)
			listener.applayColorFast(color);
	}

	/**
	 * Turns the touch x inside the image's padded content area into a fraction. That fraction is
	 * scaled to the bitmap width minus one, and the pixel is read from the bitmap's middle row.
	 * Example: content width 500 and x 250 give 0.5, and a 201-pixel bitmap then gives column 100.
	 * It returns 0 when the point falls outside the bitmap or anything throws, such as a drawable
	 * that is not a BitmapDrawable.
	 */
	private int getColorFromDrawablr(MotionEvent event) {
		
        int pixel = 0;
        try {
            Drawable drawable = colorView.getDrawable();
            
            double x = event.getX() - colorView.getPaddingLeft();
            double widthX = colorView.getWidth() - colorView.getPaddingLeft() - colorView.getPaddingRight();
            double percX = x / widthX;
            
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            Rect rect = new Rect(0,0,bitmap.getWidth()-1,bitmap.getHeight()-1);
            x = rect.width() * percX;
            
            // sample the pixel on the horizontal middle line of the palette bitmap
            if (rect.contains((int) x, (rect.bottom - rect.top) / 2))
                pixel = bitmap.getPixel((int) x, bitmap.getHeight()/2);
        } catch (Throwable e) {
            e.printStackTrace();
        }
		
		return pixel;
	}

	/**
	 * Places the pin just above the touched spot and fills it with the picked color. The top
	 * margin is the image's top in its LinearLayout plus that layout's top, minus the pin height,
	 * plus the drawable's mapped top and the top padding. The left margin is the image's window x
	 * plus the touch x, minus half the pin width.
	 */
	private void updatePin(MotionEvent event, int pixel, ImageView view) {
		try {
			Drawable drawable = view.getDrawable();
			final RectF r = new RectF(drawable.getBounds());
			android.graphics.Matrix m = view.getImageMatrix();
			m.mapRect(r);

			pinView.setImageDrawable(new ColorDrawable(pixel));
			// The pin is made visible only on API 11 and later.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				pinView.setVisibility(View.VISIBLE);

			int[] parentLoc = new int[2];
			view.getLocationInWindow(parentLoc);

			LinearLayout parent = (LinearLayout) view.getParent();

			int top = view.getTop() + parent.getTop();

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pinView
					.getLayoutParams();
			params.topMargin = top;
			params.topMargin -= pinView.getHeight();
			params.topMargin += (int) r.top;
			params.topMargin += colorView.getPaddingTop();
			float x = event.getX();
			params.leftMargin = (int) (parentLoc[0] - (pinView.getWidth() / 2)
					+ x);

			pinView.setLayoutParams(params);
			pinView.invalidate();
			((FrameLayout) pinView.getParent()).invalidate();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (!isColorChoiced)
			applayColor(startColor);
	}

	@Override
	public void onClick(View v) {
		if (cancelView == v) {
			isColorChoiced = true;
			applayColor(startColor);
			cancel();
		}

		if (applayView == v) {
			isColorChoiced = true;
			applayColor(color);
			cancel();
		}

		// The palette dialog's updateColor replaces the whole color and resets the slider to full.
		// setColor is called only after show.
		if (colorPickerButton==v) {
		    try {
                ColorPaletteDialog colorPaletteDialog = new ColorPaletteDialog(getContext()) {
                    @Override
                    protected void updateColor(int defValue) {
                        ColorDialog.this.color = defValue;
                        alphaSeekBar.setProgress(alphaSeekBar.getMax());                        
                        applayColorFast(defValue);
                    }
                };
                
                colorPaletteDialog.show();
                colorPaletteDialog.setColor(color);
            } catch (Throwable e) {
                e.printStackTrace();
            }
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if ( seekBar == alphaSeekBar ){
			if( fromUser ){
				// map progress to alpha in range 1..255
				int alphaVal = (int) ((double) progress * 1.0 / (double) seekBar.getMax() * 254.0) + 1;
				
				int red = Color.red(color);
				int blue = Color.blue(color);
				int green = Color.green(color);
				
				color = Color.argb(alphaVal, red, green, blue);
				
				applayColorFast(color);
				
				
				Log.e("TAG", "onProgressChanged alpha="+alphaVal+" color="+red+"x"+green+"x"+blue);
			}
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (view == colorView) {
			int pixel = getColorFromDrawablr(event);

			// A zero pixel, which includes fully transparent black, counts as no pick. The picked
			// pixel keeps its own alpha even though the slider is reset to full.
			if (pixel != 0) {
				this.color = pixel;
				alphaSeekBar.setProgress(alphaSeekBar.getMax());

				applayColorFast(pixel);
				updatePin(event, pixel, colorView);
			}
		}
		// Returning true on every event keeps the move events coming while the finger drags along
		// the palette. The pin is hidden once the gesture ends.
		if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE
				|| event.getAction() == MotionEvent.ACTION_UP) {
			pinView.setVisibility(View.GONE);
		}
		
		return true;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Setting both fields means that pressing apply without any change sends back the same color
	 * that cancel would.
	 */
	public void setStartColor(int color) {
		this.startColor = color;
		this.color = color;
	}

	/**
	 * applayColorFast receives each live preview, and applayColor receives the final or restored
	 * color.
	 */
	public static interface Listener {
		public void applayColor(int color);

		public void applayColorFast(int color);
	}
}
