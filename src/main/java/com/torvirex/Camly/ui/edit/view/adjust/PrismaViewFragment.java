/*
 * Lets the user place a two-centre effect area on the photo with gestures and sets the filter
 * strength from the seek bar percent. updatePercentage creates the filter and sets its blur size
 * and aspect ratio. The area starts in getStartAreaInBitmap at fixed fractions of the bitmap. The
 * listener maps that area through the MatrixController matrix, writes normalised centres and
 * radius to the filter, and re-renders. A single-finger press inside the area sends that gesture
 * to the MatrixController; other touches go to the original listener. applyFilterChild copies the
 * filter's current values into the saved action.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torvirex.Camly.R;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.adjust.paint.PaintViewController;
import com.torvirex.Camly.ui.edit.view.design.instasize.controller.MatrixController;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.gpufilters.GPUImagePrismaFilter;

public class PrismaViewFragment extends BasePercentViewFragment
{
	/**
	 * Created lazily in updatePercentage. applyFilterChild and the matrix listener read it, so
	 * updatePercentage must have run before either of them.
	 */
	private GPUImagePrismaFilter filter;

	/**
	 * Untransformed area, built once from the first usable bitmap. The listener always maps from
	 * this area, so each new gesture matrix replaces the previous placement instead of adding to
	 * it.
	 */
	private Area areaStartInBitmap = null;
	/**
	 * Area after the gesture matrix is applied, in bitmap pixels, and used for hit tests on
	 * touch-down.
	 */
	private Area areaInBitmap = new Area();
	/**
	 * Bounding box of the start area handed to the MatrixController. It stays null until onLayout
	 * sees a usable bitmap.
	 */
	private RectF initialRect;

	private MatrixController gestureDetector;

	public PrismaViewFragment(Context context)
	{
		super(context);
		gestureDetector = new MatrixController(getContext());
	}

	public PrismaViewFragment(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		gestureDetector = new MatrixController(getContext());
	}

	public PrismaViewFragment(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		gestureDetector = new MatrixController(getContext());
	}


	@Override
	public void initMaskFilter()
	{
		super.initMaskFilter();
		paintViewController.hideMasksFilters();

		gestureDetector.setListener(matirixChangeListener);

		if (initialRect != null)
		{
			gestureDetector.setInitialRect(initialRect);
		}


		gestureDetector.setMatrixEditEnable(true);
		updateGestureDetectorScale();
	}

	/**
	 * Returns null while there is no usable bitmap. After that the result is cached, so a later
	 * bitmap of another size keeps the old values. Example with a 1000x800 bitmap: centres at
	 * (500,320) and (500,480), radius 160. It also seeds areaInBitmap so hit tests work before any
	 * gesture.
	 */
	private Area getStartAreaInBitmap()
	{
		if (areaStartInBitmap == null)
		{
			if (gpuImage == null || gpuImage.getBitmapSrc() == null) return null;
			if (gpuImage.getBitmapSrc().isRecycled()) return null;

			Bitmap bitmap = gpuImage.getBitmapSrc();
			float width = bitmap.getWidth();
			float height = bitmap.getHeight();
			float size = Math.min(width, height);

			areaStartInBitmap = new Area();
			areaStartInBitmap.x1 = width * 0.5f;
			areaStartInBitmap.x2 = width * 0.5f;
			areaStartInBitmap.y1 = height * 0.4f;
			areaStartInBitmap.y2 = height * 0.6f;
			areaStartInBitmap.radius = size * 0.2f;

			areaInBitmap.x1 = areaStartInBitmap.x1;
			areaInBitmap.x2 = areaStartInBitmap.x2;
			areaInBitmap.y1 = areaStartInBitmap.y1;
			areaInBitmap.y2 = areaStartInBitmap.y2;
			areaInBitmap.radius = areaStartInBitmap.radius;
		}
		return areaStartInBitmap;
	}

	private void updateGestureDetectorScale()
	{
		if (gestureDetector == null) return;
		if (gpuImage == null) return;
		if (gpuImage.getBitmapSrc() == null) return;
		if (gpuImage.getBitmapSrc().isRecycled()) return;
		if (gpuImage.getGlSurfaceView() == null) return;
		if (gpuImage.getGlSurfaceView().getWidth() == 0) return;
		if (gpuImage.getGlSurfaceView().getHeight() == 0) return;
		if (motionMatrix == null) return;


		float scaleX = Utils.getMatrixScaleX(motionMatrix);
		float scaleY = Utils.getMatrixScaleY(motionMatrix);

		View surfaceView = gpuImage.getGlSurfaceView();
		Bitmap bitmap = gpuImage.getBitmapSrc();
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		float size = Math.min(width, height);

		// Fit scale of the bitmap in the surface. For example, a 1080x1920 surface and a 1000x800
		// bitmap give min(1.08, 2.4) = 1.08. With a motion-matrix scaleX of 2, the X factor is
		// 1/1.08/2 ≈ 0.46.
		float scale = Math.min((float) surfaceView.getWidth() / width, (float) surfaceView.getHeight() / height);

		gestureDetector.setScaleXTranslate((1f / scale) / scaleX);
		gestureDetector.setScaleYTranslate((1f / scale) / scaleY);
	}

	@Override
	protected AdjustAction applyFilterChild()
	{
		AdjustAction action = new AdjustAction("zoom_prisma", getSeekBar().getPercent(), getContext());

		Effect ef = action.getFilter().getEffects().get(0);

		// The order of these seven values is the layout stored in the effect's hsl array, so
		// reordering them changes what saved actions hold.
		float params[] = {
				filter.getCenterX1(),
				filter.getCenterY1(),
				filter.getCenterX2(),
				filter.getCenterY2(),
				filter.getRadius1(),
				filter.getRadius2(),
				filter.getAspectRatio()
		};

		ef.setHsl(params);

		return action;
	}

	@Override
	public String getScreenTitleForTrack()
	{
		return "android.camly.ui.edit.Prisma";
	}

	@Override
	protected void init()
	{
		super.init();
		getSeekBar().setFromZero(true);
		getSeekBar().setCountItems(10);

		setTitle(R.string.edit_tool_lights_alpha_blur);

		setPurchaseBySubscription(true);

		getGlSurfaceView().setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// A new single-finger press inside the current area switches routing to the area's
				// gesture detector for the rest of that gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if (event.getPointerCount() == 1)
					{
						PointF point = convertPointFromGlViewToBitmap(event.getX(), event.getY());

						if (areaInBitmap.isInArea(point))
						{
							isTouchGl = false;
						}
					}
				}

				if (isTouchGl)
				{
					originalTouchListener.onTouch(view, event);
				}
				else
				{
					gestureDetector.onTouchEvent(event);
				}

				// Routing returns to the original listener only when the last pointer ends the
				// gesture.
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
					if (event.getPointerCount() <= 1)
						isTouchGl = true;


				// Every event is consumed, whichever handler received it.
				return true;
			}
		});
	}


	/**
	 * True routes touches to the original listener; false routes them to the area's gesture
	 * detector.
	 */
	private boolean isTouchGl = true;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		Area areaInBitmap = getStartAreaInBitmap();

		if (initialRect == null && areaInBitmap != null)
		{

			// With the example start area, this gives RectF(340, 160, 660, 640).
			initialRect = new RectF(areaInBitmap.x1 - areaInBitmap.radius, areaInBitmap.y1 - areaInBitmap.radius,
					areaInBitmap.x2 + areaInBitmap.radius, areaInBitmap.y2 + areaInBitmap.radius);

			gestureDetector.setInitialRect(initialRect);
		}
	}

	@Override
	protected boolean isSaveMatrixSupport()
	{
		return false;
	}

	@Override
	protected void onMotionMatrixChanged()
	{
		super.onMotionMatrixChanged();
		updateGestureDetectorScale();
	}

	@Override
	public void setBitmap(Bitmap bitmap)
	{
		super.setBitmap(bitmap);
		updateGestureDetectorScale();
	}

	@Override
	protected void subscribeOriginalByLongTouch()
	{

	}

	@Override
	protected void updatePercentage(float percentage)
	{
		if (filter == null) filter = new GPUImagePrismaFilter();

		gpuImage.setFilter(filter);

		Bitmap bitmap = gpuImage.getBitmapSrc();
		if (bitmap != null && !bitmap.isRecycled())
		{
			// Width over height, for example 1000/800 = 1.25.
			filter.setAspectRatio(1f * bitmap.getWidth() / bitmap.getHeight());
		}

		filter.setBlurSize(percentage);
	}


	private MatrixController.Listener matirixChangeListener = new MatrixController.Listener()
	{
		@Override
		public void update()
		{
			try
			{
				// Area updates are ignored while a paint mode is active.
				if (paintViewController.getMode() != PaintViewController.Mode.none) return;
				if (gpuImage == null) return;
				if (gpuImage.getBitmapSrc() == null) return;
				if (gpuImage.getBitmapSrc().isRecycled()) return;

				Bitmap bitmap = gpuImage.getBitmapSrc();
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				float size = Math.min(width, height);

				Area area = getStartAreaInBitmap();

				Matrix matrix = gestureDetector.matrix;

				// Both circles share the mapped radius, which mapRadius scales by the matrix's
				// overall scale.
				areaInBitmap.radius = matrix.mapRadius(area.radius);

				float[] pointsDraw = new float[4];
				pointsDraw[0] = area.x1;
				pointsDraw[1] = area.y1;
				pointsDraw[2] = area.x2;
				pointsDraw[3] = area.y2;

				matrix.mapPoints(pointsDraw);

				areaInBitmap.x1 = pointsDraw[0];
				areaInBitmap.y1 = pointsDraw[1];
				areaInBitmap.x2 = pointsDraw[2];
				areaInBitmap.y2 = pointsDraw[3];

				// Centres are normalised by the bitmap width and height, and the radius by the
				// shorter side. For example, 500/1000 = 0.5 and 160/800 = 0.2.
				filter.setCenterX1(areaInBitmap.x1 / width);
				filter.setCenterY1(areaInBitmap.y1 / height);
				filter.setCenterX2(areaInBitmap.x2 / width);
				filter.setCenterY2(areaInBitmap.y2 / height);
				filter.setRadius1(areaInBitmap.radius / size);
				filter.setRadius2(areaInBitmap.radius / size);

				gpuImage.requestRender();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
	};


	// Two circle centers plus their midpoint, sharing one radius, in bitmap coordinates
	class Area
	{
		/**
		 * areaInBitmap keeps these defaults until getStartAreaInBitmap copies bitmap-sized values
		 * into it. Until then, hit tests compare pixel points against these values.
		 */
		private float x1 = 0.5f, x2 = 0.5f, y1 = 0.4f, y2 = 0.6f, radius = 0.2f;

		/**
		 * A point is inside when it lies strictly within the radius of either centre or of their
		 * midpoint. With centres (500,320) and (500,480) and radius 160, the point (500,560) is 80
		 * from the second centre, so it returns true.
		 */
		public boolean isInArea(PointF point)
		{
			PointF p1 = new PointF(x1, y1);
			PointF p2 = new PointF(x2, y2);
			PointF p3 = new PointF(x1 + (x2 - x1) / 2f, y1 + (y2 - y1) / 2);

			double dist1 = UtilsRect.distance(point, p1);
			double dist2 = UtilsRect.distance(point, p2);
			double dist3 = UtilsRect.distance(point, p3);

			if (dist1 < radius)
			{
				return true;
			}
			if (dist2 < radius)
			{
				return true;
			}
			if (dist3 < radius)
			{
				return true;
			}
			return false;
		}
	}


}
