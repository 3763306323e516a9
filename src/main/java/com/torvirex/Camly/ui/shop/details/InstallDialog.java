/*
 * Full-screen dialog, closed only by its close button or back key, that turns FilterStorage
 * install callbacks into one progress fraction across all packs. Each stage callback works out the
 * fraction from the current pack index and the pack count set by onInit. setPercent both
 * broadcasts the fraction and moves the progress bar. The close button and the back key go through
 * closeDialog, which stops the storage, updates or finishes the host activity and dismisses.
 */
package com.torvirex.Camly.ui.shop.details;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity;

public class InstallDialog extends Dialog implements View.OnClickListener, FilterStorage.Listener {

	private View closeView;
	private Object baseView;
	private ProgressBar progressView;
	private FilterStorage flterStorage;
	private AppCompatActivity activity;

	/**
	 * Set by onInit; the stage callbacks divide by it, so onInit must come first.
	 */
	private int packsCount;
	private int currentPack;
	/**
	 * Becomes true once the user closes the dialog, and isCanceledForce exposes it.
	 */
	private boolean isCanceledForce = false;

	public InstallDialog(Context context) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	public InstallDialog(Context context, int theme) {
		super(context, theme);
	}

	public InstallDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	private void closeDialog() {
		isCanceledForce = true;

		if (flterStorage != null) flterStorage.cancelForce();

		// Which host reaction happens depends on the activity passed to setActivity; a null or
		// other activity gets none.
		if (activity instanceof ShopDetailsBundleActivity) ((ShopDetailsBundleActivity) activity).hideLoadWaiter();
		if (activity instanceof ShopDetailsActivity) ((ShopDetailsActivity) activity).hideLoadWaiter();

		if (activity instanceof UpgradeBannerActivity) ((UpgradeBannerActivity) activity).finish();
		if (activity instanceof SubscriptionActivity) ((SubscriptionActivity) activity).finish();

		try {
			dismiss();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void setPercent(double percent) {
		// The fraction is also broadcast on this action as a float extra named progress.
		Intent intent = new Intent("EVENT_INSTAL_PROGRESS_CHANGED");
		intent.putExtra("progress", (float) percent);
		getContext().sendBroadcast(intent);

		if (progressView != null) {
			// Maps the 0..1 fraction onto the bar's range and clamps it; with a max of 100, 0.3625
			// becomes 36.
			int time = Math.max(0, (int) (percent * progressView.getMax() * 1.0));

			int timeGets = Math.min(progressView.getMax(), time);

			progressView.setProgress(timeGets);
		}
	}

	@Override
	public void hide() {
		try {
			super.hide();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public boolean isCanceledForce() {
		return isCanceledForce;
	}

	@Override
	public void onClick(View v) {
		if (closeView == v) {
			closeDialog();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setCancelable(false);
		setCanceledOnTouchOutside(false);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
		setContentView(R.layout.view_shop_details_download_dialog);


		closeView = findViewById(R.id.close);
		progressView = (ProgressBar) findViewById(R.id.progress);

		closeView.setOnClickListener(this);

		progressView.setProgress(0);
	}

	@Override
	public void onDownload(double percent) {
		// Downloading fills the first 90% of a pack's share. Example: with 4 packs and pack 1 half
		// downloaded, (1 + 0.45) / 4 = 0.3625.
		double result = (currentPack + percent * 0.90) * 1.0 / packsCount * 1.0;
		setPercent(result);
	}

	@Override
	public void onFinish() {
		setPercent(1.0);
	}

	@Override
	public void onInit(int countPacks) {
		packsCount = countPacks;
		setPercent(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With cancelable turned off, back would do nothing by default; here it closes the dialog
		// and stops the install instead.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			closeDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			closeDialog();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onStart(int index) {
		currentPack = index;
		// A pack's share starts at index / count, before any download progress.
		setPercent((currentPack) * 1.0 / packsCount * 1.0);
	}

	@Override
	public void onStore(int index) {
		currentPack = index;
		// Storing completes the pack: pack 3 of 4 gives (3 + 1) / 4 = 1.0.
		setPercent((currentPack + 1) * 1.0 / packsCount * 1.0);
	}

	@Override
	public void onUnZip(int index) {
		currentPack = index;
		// Unzipping marks 95% of the pack's share, between download's 90% and store's 100%.
		setPercent((currentPack + .95) * 1.0 / packsCount * 1.0);
	}

	public void setActivity(AppCompatActivity activity) {
		this.activity = activity;
	}

	public void setFlterStorage(FilterStorage flterStorage) {
		this.flterStorage = flterStorage;
	}

	@Override
	public void show() {
		try {
			super.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
