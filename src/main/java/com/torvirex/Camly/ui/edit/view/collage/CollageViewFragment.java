/*
 * Shows the activity's current bitmap in a collage grid picked by index, lets the user set border
 * width, corner rounding and background color, then commits the result or backs out. show attaches
 * the panel to the activity's center view and takes focus so the back key reaches
 * dispatchKeyEvent. Apply renders the collage on the UI thread, then saves an undo copy and builds
 * a history action on a worker thread, posting each outcome to the main looper. The isClickable
 * flag is shared by both threads to ignore taps while an apply runs. Closing detaches the panel
 * and restores the activity's back and share controls.
 */
package com.torvirex.Camly.ui.edit.view.collage;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.view.adjust.CustomSeekBar;
import com.torvirex.Camly.ui.edit.view.design.instasize.ColorView;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class CollageViewFragment extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		IBitmapLoadListener {

	private EditActivity activity;
	private CollageView collageView;
	private FrameLayout centerView;

	private LinearLayout colorsPanelView;
	private View toolbarView;
	private CustomSeekBar seekBar;
	private CustomSeekBar seekBarCorners;
	private View cancelView;
	private View applayView;

	/**
	 * Last background color picked from the colors panel; it is written here but never read back.
	 */
	private int color;

	public CollageViewFragment(Context context, int rectsType) {
		super(context);
		init(rectsType);
	}

	/**
	 * Asks for confirmation only when the collage has unsaved changes; otherwise closes at once.
	 */
	private void checkAndClose(){
		if(collageView.isDirty()){
			showExitDialog();
		}else{
			close();
		}
	}

	private void close() {
		onCancel();
	}

	/**
	 * Cleared when an apply starts or the panel closes, and set back to true only on failure
	 * paths, so after a successful apply every tap is ignored.
	 */
	private boolean isClickable = true;

	private void init(int rectsType) {

		LayoutInflater.from(getContext()).inflate(R.layout.view_edit_collage, this);

		// rectsType indexes VIEW_RECTS directly, so an index outside the table throws from the
		// constructor.
		ViewRect[] rects = ViewRects.VIEW_RECTS[rectsType];
		collageView = new CollageView2(getContext(), rects);

		centerView = (FrameLayout) findViewById(R.id.collage_panel);
		colorsPanelView = (LinearLayout) findViewById(R.id.toolbar_colors);
		toolbarView = findViewById(R.id.toolbar);
		cancelView = findViewById(R.id.tool_cancel);
		applayView = findViewById(R.id.tool_applay);
		seekBar = (CustomSeekBar) findViewById(R.id.seekBar);
		seekBarCorners = (CustomSeekBar) findViewById(R.id.seekBarCorners);
		// Every child of the colors panel gets this listener, but onClick acts only on children
		// that are ColorView instances.
		for (int i = 0; i < colorsPanelView.getChildCount(); i++) {
			colorsPanelView.getChildAt(i).setOnClickListener(this);
		}

		applayView.setOnClickListener(this);
		cancelView.setOnClickListener(this);

		seekBar.setOnSeekBarChangeListener(this);
		seekBarCorners.setOnSeekBarChangeListener(this);

		toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		centerView.addView(collageView, params);

		// Both bars start from their left end: border width at half of max, corners at zero.
		seekBar.isFromCenter = false;
		seekBar.setProgress(seekBar.getMax()/2);
		seekBarCorners.isFromCenter = false;
		seekBarCorners.setProgress(0);
		// The explicit call makes sure the collage gets its starting border proportion even if
		// setProgress did not notify the listener; with a max of 100 this gives 50 / 100 = 0.5.
		onProgressChanged(seekBar, seekBar.getMax()/2, false);
	}

	private void onApplay() {
		// Applying with empty cells is refused; a dialog explains and the panel stays open.
		if(!collageView.isAllViewsLoaded()){
			showNotAllLoadedDialog();
			return;
		}

		GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Collages.Apply");

		// Blocks further apply, cancel and color taps until this apply either fails or closes the
		// panel.
		isClickable = false;

		try {
			activity.showWater();
			activity.clearFingerMaskCache();

			// The collage is rendered here on the UI thread, so the worker thread below only saves
			// the undo copy and builds the action.
			final Bitmap bitmap = collageView.applay();

			final Thread applayThread = new Thread(){
				@Override
				public void run() {
					Thread.currentThread().setPriority(MAX_PRIORITY);
					CollageAction collageActiontmp = null;
					try {
						collageActiontmp = collageView.createAction();
						collageActiontmp.setContext(getContext());

						final CollageAction collageActionCopy = collageActiontmp;

						String savedUri = null;

						// If saving the undo copy fails, the panel becomes clickable again and the
						// overlay is hidden. The return skips the history step, so the bitmap is
						// not replaced.
						try {
							savedUri = Utils.saveBitmapForUndo(bitmap, getContext());
						}catch (final Throwable tt){
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run()
								{
									isClickable = true;
									activity.hideWater();
									activity.showNoSpaceDialog(false, null, tt);
								}
							});
							return;
						}

						collageActionCopy.setOriginalUri(savedUri);

						// Adding the history entry, swapping in the bitmap and closing all run on
						// the main thread, in that order.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								activity.getHistory().addAction(collageActionCopy);
								activity.setBitmap(bitmap);
								close();
							}
						});

					} catch (final Throwable t) {
						// Any other failure frees the image loader's memory cache and the SVG
						// cache before reporting. The action is passed along if it was created and
						// is null if createAction threw.
						t.printStackTrace();
						isClickable = true;
						ImageLoader.getInstance().clearMemoryCache();
						SvgHash.getInstance().getMap().clear();
						System.gc();

						final CollageAction actionCopyFinal = collageActiontmp;

						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run(){
								activity.showNoSpaceDialog(false, actionCopyFinal, t);
							}
						});
					}
				}
			};
			applayThread.start();

		}catch (final Throwable tt){
			// Covers failures before the worker starts, such as during rendering, and reports them
			// at once on the UI thread.
			tt.printStackTrace();
			isClickable = true;
			ImageLoader.getInstance().clearMemoryCache();
			SvgHash.getInstance().getMap().clear();
			System.gc();
			activity.showNoSpaceDialog(false, null, tt);
		}
	}

	private void onCancel() {
		isClickable = false;

		// Images are cleared only when the panel is attached to a ViewGroup, but the activity's
		// controls are restored in every case.
		if (getParent() instanceof ViewGroup) {
			collageView.clearImages();
			((ViewGroup) getParent()).removeView(this);
		}
		activity.setBackAndShareVisibility(View.VISIBLE);
		activity.hideWater();
	}

	private void showExitDialog() {
		final DialogInterface.OnClickListener onNeutralClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int newValue) {
				dialog.dismiss();
			}
		};

		// Wired to the dialog's negative "exit" button. Clearing the dirty flag before close
		// throws away the unsaved changes.
		final DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int newValue) {
				dialog.dismiss();
				collageView.setDirty(false);
				close();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.edit_collage_exit_dialog_title);
		builder.setMessage(R.string.edit_collage_exit_dialog_message);
		builder.setNegativeButton(R.string.edit_collage_exit_dialog_button_exit, onPositiveClickListener);
		builder.setNeutralButton(R.string.edit_collage_exit_dialog_button_cancel, onNeutralClickListener);
		builder.show();
	}

	private void showNotAllLoadedDialog() {
		final DialogInterface.OnClickListener onNeutralClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int newValue) {
				dialog.dismiss();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.edit_collage_notloaded_dialog_title);
		builder.setMessage(R.string.edit_collage_notloaded_dialog_message);
		builder.setNeutralButton(R.string.edit_collage_notloaded_dialog_button_cancel, onNeutralClickListener);
		builder.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the ACTION_DOWN of the back key is consumed; key-up events and other keys return
		// false.
		if (event.getAction()== KeyEvent.ACTION_DOWN){

			if (event.getKeyCode()== KeyEvent.KEYCODE_BACK) {
				checkAndClose();
				return true;
			}

		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch so none reaches the editor views underneath the panel.
		return true;
	}

	public void setActivity(EditActivity activity) {
		this.activity = activity;
	}

	public void show(EditActivity activity) {
		setActivity(activity);
		// The bitmap is loaded before the panel is added to the center view; focus is requested
		// after that so key events reach this panel.
		setBitmap(activity.getBitmap());

		activity.getCenterView().addView(this);
		activity.setBackAndShareVisibility(View.GONE);

		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();

		GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Collages");
	}

	@Override
	public void onBitmapLoadedComplete() {
		// Reloads the collage once the activity reports its bitmap has finished loading.
		setBitmap(activity.getBitmap());
	}

	@Override
	public void onClick(View v) {

		if(!isClickable){
			return;
		}

		// These are separate ifs rather than else branches, so one view is checked against every
		// case.
		if (applayView == v) {
			onApplay();
		}
		if (cancelView == v) {
			checkAndClose();
		}
		if (v instanceof ColorView) {
			color = ((ColorView) v).getColor();
			collageView.setBackgroundColor(color);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (seekBar == this.seekBar) {
			// The 1.0 factor avoids integer division: progress 30 of max 100 gives 0.3 instead of
			// 0.
			collageView.setBorderProportion(1.0 * progress / seekBar.getMax());
		}
		if (seekBar == this.seekBarCorners) {
			// Corner rounding is passed as a fraction from 0 to 1, e.g. 25 of 100 gives 0.25.
			collageView.setCorners((double)progress / (double) seekBar.getMax());
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	public void setBitmap(Bitmap bitmap) {
		collageView.setBitmap(bitmap);
	}
}
