/*
 * Shows a still image in an ImageView over a GPUImage surface while filter work runs. onApplay
 * stores in cacheBitmap what Utils.saveGlPixels returns for the surface on the GL thread, shows it
 * on the main thread, and 100 ms later calls the subclass's applyWithoutCache; onApplyFinished
 * hides the overlay and passes cacheBitmap to Utils.resycle. cacheBitmap is written on the GL
 * thread and read on the main thread.
 */
package com.torvirex.Camly.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public abstract class CachedGlApply {

	private GPUImage gpuImage;
	private SurfaceView glSurfaceView;
	private ImageView cacheGlImageView;
	private Bitmap cacheBitmap = null;


	public CachedGlApply(final GPUImage gpuImage, SurfaceView  glSurfaceView, ImageView cacheGlImageView, boolean requireStaticBitmapDraw) {
		this(gpuImage, glSurfaceView, cacheGlImageView, requireStaticBitmapDraw, false);
	}

	/**
	 * cacheGlImageView must be non-null, as its context is read at once. With
	 * requireStaticBitmapDraw inside EditActivity the overlay shows the activity's bitmap until
	 * the renderer has run two queued draw passes, each followed by a 1 ms main-thread post; only
	 * then is it hidden.
	 */
	public CachedGlApply(final GPUImage gpuImage, SurfaceView  glSurfaceView, final ImageView cacheGlImageView, boolean requireStaticBitmapDraw, boolean noLoadStart) {
		this.gpuImage = gpuImage;
		this.glSurfaceView = glSurfaceView;
		this.cacheGlImageView = cacheGlImageView;
		Context context = cacheGlImageView.getContext();

		if(requireStaticBitmapDraw && context instanceof EditActivity) {
			if(noLoadStart) {
				// Takes the filter view's image matrix so the overlay matches the image already on
				// screen.
				cacheGlImageView.setScaleType(ImageView.ScaleType.MATRIX);
				cacheGlImageView.setImageMatrix(((EditActivity) context).getFilterViewFragment().getImageView().getImageMatrix());
			} else {
				cacheGlImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			cacheGlImageView.setImageBitmap(((EditActivity) context).getBitmap());
			cacheGlImageView.setVisibility(View.VISIBLE);

			gpuImage.getRenderer().runOnDrawGl(new GPUImageRenderer.RunnableGl() {
				@Override
				public void run(GL10 gl) {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							gpuImage.getRenderer().runOnDrawGl(new GPUImageRenderer.RunnableGl() {
								@Override
								public void run(GL10 gl) {
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											cacheGlImageView.setVisibility(View.GONE);
         
										}
									}, 1);
								}
							});
							gpuImage.requestRender();
						}
					}, 1);
				}
			});
			gpuImage.requestRender();
		}

	}

	private void onApplayFinishedNotSafe() {
		if(cacheGlImageView != null) {
			cacheGlImageView.setVisibility(View.GONE);
		}
		Utils.resycle(cacheBitmap);
	}



	protected abstract void applyWithoutCache();

	public void onApplay() {
		
		
		cacheGlImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		Utils.resycle(cacheBitmap);

        // Without a renderer, surface or overlay there is nothing to snapshot, so the work runs at
        // once.
        if(gpuImage == null) {
            applyWithoutCache();
			return;
        }

        if(glSurfaceView == null) {
			applyWithoutCache();
			return;
		}

		if(cacheGlImageView == null) {
			applyWithoutCache();
			return;
		}

		showWaiter();

		gpuImage.getRenderer().runOnDrawGl(new GPUImageRenderer.RunnableGl() {
			@Override
			public void run(GL10 gl) {
				try {
					Utils.resycle(cacheBitmap);
					cacheBitmap = Utils.saveGlPixels(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				// Views are touched only on the main thread, and only an existing, unrecycled
				// snapshot is shown.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						try {
							System.gc();
							if(cacheBitmap != null && !cacheBitmap.isRecycled()) {
								cacheGlImageView.setImageBitmap(cacheBitmap);
								cacheGlImageView.setVisibility(View.VISIBLE);
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}

						// applyWithoutCache runs on the main thread 100 ms after the overlay is
						// shown.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
                                applyWithoutCache();
                            }
						}, 100);
					}

				});
			}
		});
        gpuImage.requestRender();
	}
	
	/**
	 * If cleanup throws on the calling thread, it is posted to the main thread and tried once
	 * more.
	 */
	public void onApplyFinished() {

		try {
			onApplayFinishedNotSafe();
		} catch (Throwable t) {
			t.printStackTrace();
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						onApplayFinishedNotSafe();
					} catch (Throwable t2) {
						t2.printStackTrace();
					}

				}
			});
		}
	}
	
	
	protected void showWaiter() {
		Context context = cacheGlImageView.getContext();
		if(context instanceof EditActivity) {
			((EditActivity) context).showWater();
		}
	}

}
