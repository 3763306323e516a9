/*
 * Base for adjusters that each wrap one GPUImage filter; subclasses implement adjust and supply
 * the apply text and filter title.
 */
package com.torvirex.Camly.ui.edit.view.design;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public abstract class Adjuster<T extends GPUImageFilter> {

	protected T filter;

	public Adjuster(T filter) {
		this.filter = filter;
	}

	public abstract void adjust(double percentage);

	public double mapPercentage(double percentage) {
		return percentage;
	}

	/**
	 * Interpolates linearly; for example, percentage 0.25 between 0 and 2 gives 0.5.
	 */
	public float range(double percentage, double start, double end) {
		return (float) (start + (percentage) * (end - start));
	}

	public T getFilter() {
		return filter;
	}

	public abstract String getApplyText();

	public abstract String getFilterTitle();
}
