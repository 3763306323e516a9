/*
 * Shows a straighten panel where the user tilts the image up to MAX_ANGLE either way with a seek
 * bar or a percent scroller, with a grid overlay toggled from a header button. Both controls map a
 * position from 0 to 1 onto -MAX_ANGLE..+MAX_ANGLE and pass the angle to ImageViewRotate. show()
 * must follow construction to supply the EditActivity, insert the panel and add the grid button.
 * Apply runs on the UI thread: it inverts the view's rotate matrix, bakes it into the bitmap
 * through a BitmapTransformAction, records that in history and closes through onCancel.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.view.GreedView;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RotateViewFragment extends FrameLayout implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PercentScroller.Listener, IBitmapLoadListener {

    private ImageViewRotate imageView;
    private PercentScroller percentScroller;
    private SeekBar seekBar;

    private View applayView;
    private View cancelView;

    private View toolbarView;
    private ImageView gridView;

    private EditActivity activity;

    /**
     * Largest tilt in either direction; the middle of either control maps to zero.
     */
    public static final int MAX_ANGLE = 25;


    /**
     * Gates onClick; onApplay clears it and sets it again only when the bitmap is null or applying
     * throws.
     */
    private boolean isClickable = true;

    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();

    public RotateViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public RotateViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotateViewFragment(Context context) {
        super(context);
        init();
    }

    private void close() {
        onCancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back-key press closes the panel and is consumed; other key events return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                this.close();
                return true;
            }
        }
        return false;
    }

    public PercentScroller getPercentScroller() {
        return percentScroller;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Copies all nine matrix values and returns the one at the given index.
     */
    private float getValue(Matrix matrix, int whichValue) {
        float[] mMatrixValues = new float[9];
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());

        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_rotate, this);

        imageView = (ImageViewRotate) findViewById(R.id.cropView);

        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
        // The scroller gets 10 items and a multiply index of 5, then the seek bar is centered:
        // with a max of 100 it sits at 50, which onProgressChanged maps to angle 0.
        percentScroller.setCountItems(10);
        percentScroller.setMultiplyIndex(5);
        seekBar.setProgress(seekBar.getMax() / 2);


        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);


        this.toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        seekBar.setOnSeekBarChangeListener(this);

        // Percent 0.5 maps to angle 0 in onPercentChanged, matching the centered seek bar.
        percentScroller.setPercent(0.5D);
        percentScroller.setListener(this);

        imageView.setRotationChangeListener(this);

        // Switched once here, so the grid starts one step past its default section count.
        imageView.getGreedView().switchSectionsCount();
    }

    private void onApplay() {
        isClickable = false;
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Straighten.Apply");

        try {

            activity.clearFingerMaskCache();


            Bitmap bitmap = imageView.getBitmap();

            if (bitmap != null) {

                // The rotate matrix is built for the bitmap's own pixel size, not the view's size.
                Matrix m = imageView.getRotateMatrix(bitmap.getWidth(), bitmap.getHeight());

                RectF rect = new RectF(0f, 0f, bitmap.getWidth(), bitmap.getHeight());

                Matrix inverse = new Matrix();

                m.invert(inverse);
                BitmapTransformAction transform = new BitmapTransformAction();

                // The action gets the inverse of the view's rotate matrix and a rectangle covering
                // the whole bitmap.
                transform.setMatrix(inverse, rect);

                Bitmap b = transform.apply(bitmap);

                // The action is recorded before the activity receives the new bitmap, and the
                // panel closes only after both.
                activity.getHistory().addAction(transform);
                activity.setBitmap(b);

                this.onCancel();
            } else {
                isClickable = true;
            }

        } catch (Throwable e) {
            // On failure, including OutOfMemoryError, clicks come back, the image loader memory
            // cache and SVG cache are cleared and a GC is requested; the panel stays open so the
            // user can retry.
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        // The current scroller position is reapplied so the newly loaded image shows the chosen
        // tilt.
        onPercentChanged(percentScroller.getPercent());
        activity.hideWater();
    }

    private void onCancel() {
        if (getParent() instanceof ViewGroup) {
            // The drawable is dropped only while the panel is still attached, just before it is
            // detached.
            imageView.setImageDrawable(null);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);
        // The grid button lives in the activity's header, so it is removed separately.
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
    }

    @Override
    public void onClick(View v) {
        if (isClickable) {
            if (applayView == v)
                onApplay();
            if (cancelView == v)
                close();

            if (gridView == v) {
                switchGreed();
            }
        }
    }

    private void switchGreed() {
        GreedView greedView = imageView.getGreedView();
        greedView.switchSectionsCount();
        // The header icon follows the grid's new section count, and invalidate redraws the
        // overlay.
        gridView.setImageResource(greedView.getIconResId());
        imageView.invalidate();
	}

	@Override
	public void onPercentChanged(double percent) {
		// Example: percent 0.75 gives (1.5 - 1) * 25 = 12.5; percent 0 gives -25.
		float progress = (float) ((percent * 2d - 1.0d)) * MAX_ANGLE;

		imageView.setRotationCustom(progress);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Example: progress 25 of max 100 gives f = 0.25, so (0.5 - 1) * 25 = -12.5.
		float f = (float) progress / (float) seekBar.getMax();

		float progress2 = (float) ((f * 2f - 1)) * MAX_ANGLE;

		imageView.setRotationCustom(progress2);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}

	public void setBitmap(Bitmap bitmap) {
		// A null bitmap is ignored, so the view keeps its previous image.
		if (bitmap != null) {
			this.imageView.setImageBitmap(bitmap);
		}
	}

	private void setValue(Matrix mSuppMatrix, int witch, float value) {
		// getValues fills the first nine slots; the chosen index is replaced and the values
		// written back.
		float[] values = new float[10];
		mSuppMatrix.getValues(values);
		values[witch] = value;
		mSuppMatrix.setValues(values);
	}

	public void show(EditActivity activity) {
		this.setActivity(activity);
		this.setBitmap(activity.getBitmap());
		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);

		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();

		// The grid button is added to the header only when the panel is shown, and onCancel
		// removes it.
		this.initGridSwitcher(activity);

		// With no bitmap yet, the loading indicator stays until onBitmapLoadedComplete hides it.
		if (activity.getBitmap() == null) {
			activity.showWater();
		}

		GoogleAnalyticsUtils.getInstance(activity).trackScreen(
				"android.camly.ui.edit.Straighten");
	}
}
