/*
 * Lays out two children stacked vertically, a top area and a bottom area, both full width.
 * onMeasure makes the container at least as tall as the screen minus the status bar, and grows it
 * to fit the bottom child plus 54dp. onLayout then gives the bottom child its measured height and
 * the rest to the top, with the top clamped between 54dp and the shorter display side.
 */
package com.torvirex.Camly.ui.shop.details;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.utils.Utils;

public class FrameLayoutMaxSize extends ViewGroup {
	/**
	 * Static, so every instance shares the value last written by init; it stays -1 until the first
	 * instance is built.
	 */
	private static int maxHeight = -1;

	@SuppressWarnings("unused")
	public FrameLayoutMaxSize(Context context) {
		super(context);
		init();
	}

	@SuppressWarnings("unused")
	public FrameLayoutMaxSize(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressWarnings("unused")
	public FrameLayoutMaxSize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		Rect frame = Utils.getDisplaySize(getContext());

		int maxSquareSize = Math.max(frame.height(), frame.width());
		int smallSquareSize = Math.min(frame.height(), frame.width());

		maxHeight = smallSquareSize;
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View top = getChildAt(0);
		View bottom = getChildAt(1);

		int bottomHeight = bottom.getMeasuredHeight();

		int height = getHeight();
		// Example: a container height of 1800 and a bottom of 600 on a 1080x1920 display give a
		// top of 1200. That is capped to 1080, so the bottom stretches to 720.
		int topHeight = height - bottomHeight;
		int maxTopHeight = maxHeight;

		if (topHeight > maxTopHeight) {
			topHeight = maxTopHeight;
			bottomHeight = height - topHeight;
		}

		//minimum 54dp
		int minTopHeight = (int) Utils.dpToPx(54, getContext());
		if (topHeight < minTopHeight) {
			topHeight = minTopHeight;
		}

		// Children are measured again with exact sizes because the heights chosen above differ
		// from the unconstrained ones onMeasure produced.
		top.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(topHeight, MeasureSpec.EXACTLY)
		);

		bottom.measure(
				MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(bottomHeight, MeasureSpec.EXACTLY)
		);


		top.layout(
				0,
				0,
				getWidth(),
				topHeight
		);

		bottom.layout(
				0,
				topHeight,
				getWidth(),
				topHeight + bottomHeight
		);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Rect displaySize = Utils.getDisplaySize(getContext());

		int minimumHeight = displaySize.height() - Utils.getStatusBarHeight(getContext());

		setMinimumHeight(minimumHeight);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		View top = getChildAt(0);
		View bottom = getChildAt(1);

		int widthSpec = MeasureSpec.makeMeasureSpec(displaySize.width(), MeasureSpec.EXACTLY);
		// An unspecified height lets each child report its natural height, which the bottom-height
		// total below relies on.
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		top.measure(widthSpec, heightSpec);
		bottom.measure(widthSpec, heightSpec);

		int height = bottom.getMeasuredHeight() + (int) Utils.dpToPx(54, getContext());

		if (height > minimumHeight) {
			setMeasuredDimension(
					MeasureSpec.makeMeasureSpec(displaySize.width(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
			);
		}
	}
}
