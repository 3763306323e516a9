/*
 * Loads, crops, scales and rotates bitmaps from image files, and frees bitmaps held by view trees.
 * Most loaders decode only the bounds first, pass the Options to ImageMyDecodeUtils2.update, then
 * pick an inSampleSize and decode for real. The cropping loaders take a crop in the upright
 * coordinates of originalRect, map it into the file's stored orientation with rotateRectByExif,
 * decode just that region, and turn the result upright with rotateByExif.
 */
package com.torvirex.Camly.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ImageMyDecodeUtils2;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	private final static Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	public static final boolean IS_QUALITY_PREFER = true;

	/**
	 * Default target size for loadImage and the three-rectangle loadImageCropped; sample sizes are
	 * picked from the ratio of region size to these values.
	 */
	public static final int DEFAULT_IMAGE_HEIGHT = 800;
	public static final int DEFAULT_IMAGE_WIDTH = 800;


	/**
	 * Walks the view tree depth first; each ImageView holding a live BitmapDrawable is detached
	 * and its bitmap recycled, so any other holder of that bitmap can no longer draw it.
	 */
	public static void clearView(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			Drawable d = imageView.getDrawable();
			if (d instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					// Detaching first keeps the view from drawing a recycled bitmap.
					imageView.setImageDrawable(null);
					bitmap.recycle();
				}

			}
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int number = vg.getChildCount();
			for (int i = 0; i < number; ++i) {
				clearView(vg.getChildAt(i));
			}
		}
	}

	/**
	 * Overwrites imagePath with its centred square as a JPEG at quality 100, using stored
	 * dimensions without EXIF orientation; e.g. 1200x800 keeps columns 200 to 1000. Only
	 * IOException is caught.
	 */
	public static void cropImage(String imagePath) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = BITMAP_CONFIG;
			o.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(o);
			BitmapFactory.decodeFile(imagePath, o);
			int width = o.outWidth;
			int height = o.outHeight;
			Rect rect = getCropRect(width, height);
			o.inPurgeable = true;
			o.inJustDecodeBounds = false;
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);
			Bitmap bitmap = decoder.decodeRegion(rect, o);
			// The region is fully decoded before this stream truncates the same file, so the order
			// matters.
			FileOutputStream out = new FileOutputStream(imagePath);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			decoder.recycle();
			bitmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0,0 to the stored width and height, read without decoding pixels; any Throwable
	 * yields null.
	 */
	public final static Rect getBitmapSize(String imagePath) {
		Rect rect = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = BITMAP_CONFIG;
			o.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(o);
			BitmapFactory.decodeFile(imagePath, o);
			int width = o.outWidth;
			int height = o.outHeight;
			rect = new Rect(0, 0, width, height);


		} catch (Throwable e) {
			e.printStackTrace();
		}
		return rect;
	}

	/**
	 * Centres the largest square in the area; e.g. 1200x800 gives left 200, right 1000, top 0,
	 * bottom 800. Equal sides take the second branch and return the whole area.
	 */
	public static Rect getCropRect(int width, int height) {
		int smallSide = Math.min(width, height);
		Rect rect = new Rect();
		if (width > height) {
			rect.top = 0;
			rect.left = (width - smallSide) / 2;
			rect.bottom = height;
			rect.right = (width + smallSide) / 2;
			return rect;
		}
		rect.top = (height - smallSide) / 2;
		rect.left = 0;
		rect.bottom = (height + smallSide) / 2;
		rect.right = width;
		return rect;
	}

	public static Rect getCropRect(Rect rect) {
		Rect cropRect = getCropRect(rect.width(), rect.height());
		cropRect.bottom += rect.top;
		cropRect.top += rect.top;
		cropRect.left += rect.left;
		cropRect.right += rect.left;
		return cropRect;
	}

	/**
	 * Unlike the Rect overload, the result is not shifted by rect's left and top.
	 */
	public static RectF getCropRect(RectF rect) {
		float width = rect.width();
		float height = rect.height();
		float smallSide = Math.min(width, height);
		RectF cropRect = new RectF();
		if (width > height) {
			cropRect.top = 0;
			cropRect.left = (width - smallSide) / 2;
			cropRect.bottom = height;
			cropRect.right = (width + smallSide) / 2;
		} else {
			cropRect.top = (height - smallSide) / 2;
			cropRect.left = 0;
			cropRect.bottom = (height + smallSide) / 2;
			cropRect.right = width;
		}
		return cropRect;
	}

	/**
	 * E.g. 1024x768 against 800x800 is false; an unreadable size is false too.
	 */
	public final static boolean isBitmapContains(String imagePath, int needWidth, int needHeight) {
		Rect rect = getBitmapSize(imagePath);
		if (rect == null) return false;
		if (rect.width() >= needWidth && rect.height() >= needHeight) {
			return true;
		}
		return false;
	}

	public static Bitmap loadImage(String imagePath) {
		return loadImage(imagePath, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
	}

	/**
	 * Unit rectangles for crop and original mean the whole image, since scaling maps 0..1 onto
	 * 0..outWidth and 0..outHeight.
	 */
	public static Bitmap loadImage(String imagePath, int width, int height) {
		return loadImageCropped(imagePath, new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1), width, height);
	}

	public static Bitmap loadImage(String imagePath, boolean isCrop) {
		System.gc();
		if (isCrop) return loadImageCropped(imagePath);

		return loadImage(imagePath);
	}

	/**
	 * For 90 or 270 degree tags width and height are swapped first; e.g. a stored 4000x3000 tagged
	 * 90 gives crop 0,500,3000,3500 inside 0,0,3000,4000.
	 */
	public static Bitmap loadImageCropped(String imagePath) {
				/*
				1       = 0th row is at the top, and 0th column is on the left (the "normal").
				2       = 0th row is at the top, and 0th column is on the right.
				3       = 0th row is at the bottom, and 0th column is on the right.
				4       = 0th row is at the bottom, and 0th column is on the left.
				5       = 0th row is on the left, and 0th column is the top.
				6       = 0th row is on the right, and 0th column is the top.
				7       = 0th row is on the right, and 0th column is the bottom.
				8       = 0th row is on the left, and 0th column is the bottom.
    			*/

		int rotate = ExifInterface.ORIENTATION_NORMAL;
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = BITMAP_CONFIG;
		o.inJustDecodeBounds = true;
		ImageMyDecodeUtils2.update(o);
		BitmapFactory.decodeFile(imagePath, o);
		try {
			rotate = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Throwable ignored) {

		}

		int width = o.outWidth;
		int height = o.outHeight;

		if (rotate == ExifInterface.ORIENTATION_ROTATE_90 || rotate == ExifInterface.ORIENTATION_ROTATE_270) {
			width = o.outHeight;
			height = o.outWidth;
		}

		Rect rect = getCropRect(width, height);
		return loadImageCropped(imagePath, new RectF(rect.left, rect.top, rect.right, rect.bottom), new RectF(0, 0, width, height));
	}

	public static Bitmap loadImageCropped(String imagePath, RectF cropRect, RectF originalRect) {
		return loadImageCropped(imagePath, cropRect, originalRect, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
	}

	public static Bitmap loadImageCropped(String imagePath, RectF cropRect, RectF originalRect, int widthNew, int heightNew) {
		return loadImageCropped(imagePath, cropRect, originalRect, widthNew, heightNew, false);
	}


	/**
	 * Swaps the x and y axes, then mirrors the vertical span against bounds.width() for 90 or the
	 * horizontal span against bounds.height() for 270; other tags and read failures return rect
	 * itself. E.g. tag 90, bounds 0,0,3000,4000, rect 0,500,3000,3500 becomes 500,0,3500,3000.
	 */
	private static RectF rotateRectByExif(String imagePath, RectF rect, RectF bounds) {
		int rotate = ExifInterface.ORIENTATION_NORMAL;
		try {
			rotate = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Throwable ignored) {
			return rect;
		}

		if (rotate == ExifInterface.ORIENTATION_ROTATE_90) {
			RectF out_rect = new RectF();
			out_rect.left = rect.top;
			out_rect.top = rect.left;
			out_rect.right = rect.bottom;
			out_rect.bottom = rect.right;

			float left = Math.min(bounds.width() - out_rect.top, bounds.width() - out_rect.bottom);
			float right = Math.max(bounds.width() - out_rect.top, bounds.width() - out_rect.bottom);
			out_rect.top = left;
			out_rect.bottom = right;

			return out_rect;

		} else if (rotate == ExifInterface.ORIENTATION_ROTATE_270) {


				RectF out_rect = new RectF();
				out_rect.left = rect.top;
				out_rect.top = rect.left;
				out_rect.right = rect.bottom;
				out_rect.bottom = rect.right;

				float left = Math.min(out_rect.top, out_rect.bottom);
				float right = Math.max(out_rect.top, out_rect.bottom);
				out_rect.top = left;
				out_rect.bottom = right;

				left = Math.min(bounds.height() - out_rect.left, bounds.height() - out_rect.right);
				right = Math.max(bounds.height() - out_rect.left, bounds.height() - out_rect.right);
				out_rect.left = left;
				out_rect.right = right;

				return out_rect;

			} else {
				return rect;
			}

	}

	/**
	 * Floor plus one, so whole numbers go up too: 2.0 and 2.7 both give 3.
	 */
	private static final int smartRound(double num) {
		double floor = Math.floor(num);
		return (int) floor + 1;
	}

	/**
	 * A crop not inside originalRect becomes the centred square of originalRect's size at 0,0.
	 * Returns null on IOException, a 1x1 bitmap if decoding fails, else the region turned upright.
	 */
	public static Bitmap loadImageCropped(String imagePath, RectF cropRect, RectF originalRect, int widthNew, int heightNew, boolean isHighQuality) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = BITMAP_CONFIG;
		try {
			if (!originalRect.contains(cropRect)) {
				Rect rect = getCropRect((int) originalRect.width(), (int) originalRect.height());
				cropRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);
			}

			Bitmap bitmap;
			// With no rotation these return the same objects, so the shifts below may change the
			// caller's cropRect.
			cropRect = rotateRectByExif(imagePath, cropRect, originalRect);
			originalRect = rotateRectByExif(imagePath, originalRect, originalRect);

			// Puts the smaller of the two top-left corners at 0,0 before scaling to pixels.
			float leftOffset = Math.min(cropRect.left, originalRect.left);
			float topOffset = Math.min(cropRect.top, originalRect.top);

			cropRect.left -= leftOffset;
			cropRect.right -= leftOffset;
			cropRect.top -= topOffset;
			cropRect.bottom -= topOffset;

			o.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(o);
			BitmapFactory.decodeFile(imagePath, o);

			// Stored pixels per originalRect unit, taken after rotation so both sides are in the
			// stored frame.
			float scaleX = o.outWidth / originalRect.width();
			float scaleY = o.outHeight / originalRect.height();

			Rect rect = new Rect();
			rect.left = Math.round(cropRect.left * scaleX);
			rect.right = Math.round(cropRect.right * scaleX);
			rect.top = Math.round(cropRect.top * scaleY);
			rect.bottom = Math.round(cropRect.bottom * scaleY);

			o.inJustDecodeBounds = false;
			o.inPurgeable = true;
			// E.g. a 3000 pixel region for 800 gives round(3.75) = 4; 2400 gives 3.
			int scaledWidth = (int) Math.round(rect.width() * 1d / widthNew);
			int scaledHeight = (int) Math.round(rect.height() * 1d / heightNew);
			o.inSampleSize = Math.max(scaledWidth, scaledHeight);

			// smartRound never gives less than rounding: 2400/800 = 3.0 gives 4.
			if (isHighQuality) {
				int smartScaledWidth = smartRound(rect.width() * 1d / widthNew);
				int smartScaledHeight = smartRound(rect.height() * 1d / heightNew);
				o.inSampleSize = Math.max(smartScaledWidth, smartScaledHeight);
			}


			// Ratios under 0.5 round to 0.
			o.inSampleSize = Math.max(1, o.inSampleSize);

			// on OutOfMemoryError retry with a doubled sample size
			BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imagePath, false);
			// Starting at 3 the tries are 3, 6, 12, 24 and 48.
			for (; o.inSampleSize <= 64; o.inSampleSize *= 2) {
				// The retries end once the sample size passes 64, and at once on any other error.
				// The decoder is recycled after a successful decode or once the retries end.
				try {
					bitmap = decoder.decodeRegion(rect, o);
					decoder.recycle();
					return rotateByExif(imagePath, bitmap);


				} catch (OutOfMemoryError out_of_memory) {
					System.gc();

				} catch (Throwable t) {
					break;
				}
			}
			decoder.recycle();
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Tries sample sizes 1 to 49 on the whole image and returns the first that decodes and rotates
	 * without OutOfMemoryError, or null.
	 */
	public static Bitmap loadImageMaxSize(String path) {
		for (int sample = 1; sample < 50; sample++) {
			Bitmap full_size = null;
			Bitmap before = null;
			try {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inPreferredConfig = BITMAP_CONFIG;
				o.inJustDecodeBounds = true;
				ImageMyDecodeUtils2.update(o);
				BitmapFactory.decodeFile(path, o);
				o.inSampleSize = sample;

				o.inSampleSize = Math.max(1, o.inSampleSize);
				o.inJustDecodeBounds = false;
				o.inPurgeable = true;
				o.inMutable = true;
				ImageMyDecodeUtils2.update(o);

				before = BitmapFactory.decodeFile(path, o);

				full_size = rotateByExif(path, before);
			} catch (OutOfMemoryError out_of_memory) {
				out_of_memory.printStackTrace();
			}

			// rotateBitmap already recycles the decoded bitmap when it returns a new one, so the
			// isRecycled check avoids a second recycle; if rotation ran out of memory full_size is
			// null and the decoded bitmap is freed here.
			if (before != full_size) {
				if (before != null && !before.isRecycled()) {
					before.recycle();
				}
			}

			if (full_size != null && !full_size.isRecycled()) {
				return full_size;
			}
		}
		return null;
	}

	/**
	 * Sample size is the larger of width/800 and height/800 in integer division; e.g. 4000x3000
	 * gives 5, 700x500 gives 0, clamped to 1. Any Throwable yields a 1x1 bitmap.
	 */
	public static Bitmap loadImageNoCrop(String imagePath) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = BITMAP_CONFIG;
			o.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(o);
			BitmapFactory.decodeFile(imagePath, o);
			int scaledWidth = o.outWidth;
			int scaledHeight = o.outHeight;
			o.inSampleSize = Math.max(scaledWidth / 800, scaledHeight / 800);

			o.inSampleSize = Math.max(1, o.inSampleSize);
			o.inJustDecodeBounds = false;
			o.inPurgeable = true;
			ImageMyDecodeUtils2.update(o);

			Bitmap before = BitmapFactory.decodeFile(imagePath, o);

			Bitmap full_size = rotateByExif(imagePath, before);

			if (before != full_size) {
				if (before != null && !before.isRecycled()) {
					before.recycle();
				}
			}

			return full_size;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Only 90, 180 and 270 degree tags rotate; mirrored tags and read failures return the bitmap
	 * as is. Full scale is used, so OutOfMemoryError reaches the caller.
	 */
	private static Bitmap rotateByExif(String imagePath, Bitmap bitmap) {
		int rotate = ExifInterface.ORIENTATION_NORMAL;
		try {
			rotate = new ExifInterface(imagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (Throwable ignored) {
			return bitmap;
		}


		if (rotate == ExifInterface.ORIENTATION_ROTATE_90) {
			return rotateBitmap(bitmap, 90, 1, 1);
		}
		if (rotate == ExifInterface.ORIENTATION_ROTATE_180) {
			return rotateBitmap(bitmap, 180, 1, 1);
		}
		if (rotate == ExifInterface.ORIENTATION_ROTATE_270) {
			return rotateBitmap(bitmap, 270, 1, 1);
		}

		return bitmap;
	}

	/**
	 * Retries at half then quarter size; a third OutOfMemoryError propagates. E.g. 4000x3000
	 * rotated 90 at 0.5 comes back 1500x2000.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
		try {
			return rotateBitmap(bitmap, rotation, 1f, 1f);
		} catch (OutOfMemoryError e) {
			try {
				return rotateBitmap(bitmap, rotation, 0.5f, 0.5f);
			} catch (OutOfMemoryError ee) {
				return rotateBitmap(bitmap, rotation, 0.25f, 0.25f);
			}
		}
	}

	/**
	 * The input is recycled whenever a new bitmap is returned, so callers must not use it
	 * afterwards.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation, float scaleX, float scaleY) {
		Matrix matrix = new Matrix();
		matrix.preScale(scaleX, scaleY);
		matrix.preRotate(rotation);

		if (bitmap.getWidth() > 0 && bitmap.getHeight() >= 0) {
		} else {
			Log.e("tag", "size is null");


		}
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		if (bitmap != bmp) bitmap.recycle();
		return bmp;
	}

}
