/*
 * Decodes image files into bitmaps sized near a target, optionally cropped to a centered square
 * and turned upright by EXIF orientation, and recycles bitmaps held by views. Most loaders first
 * do a bounds-only decode to read the stored pixel size, then pick an inSampleSize, then decode
 * either the whole file or a region with BitmapRegionDecoder, and finally pass the result through
 * rotateByExif. The loadImage and loadImageCropped overloads funnel into the six-argument
 * loadImageCropped, which maps a crop given in upright coordinates onto stored file pixels. The
 * class holds no mutable state.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils;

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
    
    /**
     * Target size for the default overloads; it only steers inSampleSize, so results are sampled
     * toward 800x800 rather than resized to it exactly.
     */
    public static final int DEFAULT_IMAGE_WIDTH = 800;

    public static final int DEFAULT_IMAGE_HEIGHT = 800;

    public static final boolean IS_QUALITY_PREFER = true;

    /**
     * Applied as inPreferredConfig on every decode in this class.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    
    /**
     * Walks the view tree depth-first; each ImageView showing a BitmapDrawable whose bitmap is not
     * yet recycled has the drawable detached and then the bitmap recycled; other drawables and
     * non-ImageView leaves are left alone.
     */
    public static void clearView(View view) {
        if(view == null)
            return;

        if(view instanceof ImageView) {
            ImageView imageview = (ImageView)view;
            Drawable d = imageview.getDrawable();
        	if(d instanceof BitmapDrawable) {
	            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
	            if(bitmap != null && !bitmap.isRecycled()){
	                // Detaching first means the view no longer draws from the bitmap once it is
	                // recycled.
	                imageview.setImageDrawable(null);
	                bitmap.recycle();
	            }
        	}
        } else if(view instanceof ViewGroup) {
            ViewGroup viewgroup = (ViewGroup)view;
            final int count = viewgroup.getChildCount();
            for(int i = 0; i < count; i++) {
                clearView(viewgroup.getChildAt(i));
            }
        }

    }
    
    
    /**
     * Overwrites the file with its centered square crop, decoded at full resolution from just that
     * region and re-encoded as JPEG quality 100; EXIF orientation is not applied here.
     */
    public static void cropImage(String path) {
		try {
	    	BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = BITMAP_CONFIG;
			// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and
			// allocates no pixels.
			options.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(options);
			BitmapFactory.decodeFile(path, options);

			Rect rect = getCropRect(options.outWidth, options.outHeight);

			options.inPurgeable = true;
			options.inJustDecodeBounds = false;

			final BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder
					.newInstance(path, false);

			Bitmap bmap = bitmapRegionDecoder.decodeRegion(rect, options);

			// Opening the stream truncates the source file, so the crop has to be fully decoded in
			// memory before this point.
			FileOutputStream out = new FileOutputStream(path);
			bmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
			bitmapRegionDecoder.recycle();
			bmap.recycle();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Size from a bounds-only decode, in stored orientation with no EXIF swap; null only if a
     * Throwable is thrown.
     */
    public static final Rect getBitmapSize(final String path) {
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = BITMAP_CONFIG;
			options.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(options);
			BitmapFactory.decodeFile(path, options);
			final int w = options.outWidth;
			final int h = options.outHeight;
			
			return new Rect(0,0,w,h);
		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return null;
	}
    
	/**
	 * Largest centered square; e.g. 1000x600 gives size 600, left 200, right 800, top 0, bottom
	 * 600, and 1001x600 still gives 200..800 through integer division; equal sides take the else
	 * branch with top 0.
	 */
	public static Rect getCropRect(int width, int height) {
		
		int size = Math.min(width, height);
		Rect rect = new Rect();
		if (width > height) {
			rect.top = 0;
			rect.left = (width - size) / 2;
			rect.bottom = height;
			rect.right = (width + size) / 2;
		} else {
			rect.top = (height - size) / 2;
			rect.left = 0;
			rect.bottom = (height + size) / 2;
			rect.right = width;
		}
		return rect;
	}
	
	/**
	 * Same square offset by r's origin; e.g. r (100,50,1100,650) gives (200,0,800,600) shifted to
	 * (300,50,900,650).
	 */
	public static Rect getCropRect(Rect r) {
		Rect rect = getCropRect(r.width(), r.height());
		rect.bottom += r.top;
		rect.top += r.top;
		rect.left += r.left;
		rect.right += r.left;
		return rect;
	}
	
	/**
	 * Float version without truncation; unlike the Rect overload, the result is relative to (0,0)
	 * and does not add rf's left and top.
	 */
	public static RectF getCropRect(RectF rf) {
		final float width = rf.width();
		final float height = rf.height();
		final float size = Math.min(width, height);
		RectF rect = new RectF();
		if (width > height) {
			rect.top = 0;
			rect.left = (width - size) / 2;
			rect.bottom = height;
			rect.right = (width + size) / 2;
		} else {
			rect.top = (height - size) / 2;
			rect.left = 0;
			rect.bottom = (height + size) / 2;
			rect.right = width;
		}
		return rect;
	}
	
	/**
	 * True only when the size can be read and both stored dimensions reach the requested ones.
	 */
	public final static boolean isBitmapContains(String path, int width, int height) {
		Rect r = getBitmapSize(path);
		return r != null && r.width() >= width && r.height() >= height;
	}

	public static Bitmap loadImage(String path) {
		return loadImage(path, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
	}
	
	/**
	 * Unit rectangles select the whole image: ratioW becomes the file width divided by 1, so the
	 * crop spans every pixel.
	 */
	public static Bitmap loadImage(String path, int width, int height) {
		return loadImageCropped(path, new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1), width, height);
	}
	
	public static Bitmap loadImage(String path, boolean crop) {
		System.gc();
		return crop ? loadImageCropped(path) : loadImage(path);
	}
	
	/**
	 * Swaps width and height for 90 and 270 orientations so the square is chosen in upright
	 * coordinates; e.g. a 4000x3000 file tagged ROTATE_90 is treated as 3000x4000, giving crop
	 * (0,500,3000,3500), which rotateRectByExif later maps back.
	 */
	public static Bitmap loadImageCropped(String path) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = BITMAP_CONFIG;
		options.inJustDecodeBounds = true;
		ImageMyDecodeUtils2.update(options);
		BitmapFactory.decodeFile(path, options);
		int o = ExifInterface.ORIENTATION_NORMAL;
		try {
			ExifInterface ei = new ExifInterface(path);
			 o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
			           ExifInterface.ORIENTATION_NORMAL);
			 } catch (Throwable t) {}
		int width = options.outWidth;
		int height = options.outHeight;
		if (o == ExifInterface.ORIENTATION_ROTATE_90 || o == ExifInterface.ORIENTATION_ROTATE_270) {
			width = options.outHeight;
			height = options.outWidth;
		}
		final Rect r = getCropRect(width, height);
		return loadImageCropped(path, new RectF(r.left, r.top, r.right, r.bottom), new RectF(0, 0, width, height));
	}
	
	public static Bitmap loadImageCropped(final String path, final RectF cropRectF, final RectF fullRectF) {
		return loadImageCropped(path, cropRectF, fullRectF, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
	}
	
	public static Bitmap loadImageCropped(final String path, final RectF cropRectF, final RectF fullRectF, final int width, final int height) {
		return loadImageCropped(path, cropRectF, fullRectF, width, height, false);
	}

	/**
	 * Returns null on IOException, and a 1x1 bitmap when region decoding fails or still runs out
	 * of memory at the largest sample size.
	 */
	public static Bitmap loadImageCropped(final String path, RectF cropRectF, RectF fullRectF, final int width, final int height, final boolean useSmartRound) {
		try {
			// A crop that falls outside the full rectangle is replaced by the centered square of
			// the full rectangle.
			if (!fullRectF.contains(cropRectF)) {
				final Rect r = getCropRect((int)fullRectF.width(), (int)fullRectF.height());
				cropRectF = new RectF(r.left, r.top, r.right, r.bottom);
			}
			// The crop is converted before fullRectF because rotateRectByExif needs the unrotated
			// full size to mirror the crop.
			cropRectF = rotateRectByExif(path, cropRectF, fullRectF);
			fullRectF = rotateRectByExif(path, fullRectF, fullRectF);
			
			// With fullRectF at (0,0) and the crop inside it, both offsets are 0 and the crop is
			// unchanged.
			float offsetLeft = Math.min(cropRectF.left, fullRectF.left);
			float offsetTop = Math.min(cropRectF.top, fullRectF.top);
			cropRectF.left -= offsetLeft;
			cropRectF.right -= offsetLeft;
			cropRectF.top -= offsetTop;
			cropRectF.bottom -= offsetTop;
			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = BITMAP_CONFIG;
			options.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(options);
			BitmapFactory.decodeFile(path, options);
			final int w = options.outWidth;
			final int h = options.outHeight;
			
			// Scale from full-rectangle units to stored pixels; e.g. a 1x1 full rectangle over a
			// 4000x3000 file gives ratioW 4000 and ratioH 3000.
			final float ratioW = w / fullRectF.width();
			final float ratioH = h / fullRectF.height();
			
			Rect cropRect = new Rect();
	        cropRect.left = Math.round(cropRectF.left * ratioW);
	        cropRect.right = Math.round(cropRectF.right * ratioW);
	        cropRect.top = Math.round(cropRectF.top * ratioH);
	        cropRect.bottom = Math.round(cropRectF.bottom * ratioH);

			options.inJustDecodeBounds = false;
						
			// Takes the larger rounded ratio; e.g. a 4000x3000 crop at target 800x800 gives max(5,
			// round(3.75)=4) = 5, while smartRound gives max(6, 4) = 6; a crop smaller than the
			// target gives 0, clamped to 1 below.
			options.inSampleSize = Math.max((int) Math.round((cropRect.width() * 1.0) / width), (int) Math
					.round((cropRect.height() * 1.0) / height));
			if (useSmartRound) 
				options.inSampleSize = Math.max(smartRound(cropRect.width() * 1.0 / width), smartRound(cropRect.height() * 1.0/ height));
			
			options.inSampleSize = Math.max(1, options.inSampleSize);

			options.inPurgeable = true;
			final BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(path, false);
			// Starting at 5, an out-of-memory retry tries 10, 20 and 40, then gives up once sample
			// reaches 80.
			int sample = options.inSampleSize; 
			// retry with a doubled sample size while decoding runs out of memory
			while (sample <= 64) {
				try {
					final Bitmap bitmap = bitmapRegionDecoder.decodeRegion(cropRect, options);
					// The decoder is recycled on each exit path, after the decoded region no
					// longer needs it.
					bitmapRegionDecoder.recycle();
					return rotateByExif(path, bitmap);
				} catch (OutOfMemoryError e) {
					System.gc();
					sample *= 2;
					options.inSampleSize = sample;
					continue;
				} catch (Throwable e) {
				}
				break;
			}
			bitmapRegionDecoder.recycle();
			// A placeholder is returned instead of null so callers still get a drawable bitmap.
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Tries inSampleSize 1, 2, 3 up to 49 and returns the first upright, mutable bitmap that
	 * decodes and rotates without running out of memory; null if every attempt fails.
	 */
	public static Bitmap loadImageMaxSize(String path) {
		for (int scale = 1; scale < 50; scale++) {
            Bitmap temp = null;
			Bitmap bitmap = null;
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = BITMAP_CONFIG;
				options.inJustDecodeBounds = true;
				ImageMyDecodeUtils2.update(options);
				BitmapFactory.decodeFile(path, options);
				options.inSampleSize = scale;
				options.inSampleSize = Math.max(1, options.inSampleSize);
				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inMutable = true;
				ImageMyDecodeUtils2.update(options);
				temp = BitmapFactory.decodeFile(path, options);
				bitmap = rotateByExif(path, temp);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			// When rotation runs out of memory, bitmap stays null while temp holds the decoded
			// pixels, so temp is freed before the next, smaller attempt.
			if (temp != bitmap && temp != null && !temp.isRecycled()) {
				temp.recycle();
				temp = null;
			}
			if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
	}
	

	/**
	 * Integer division picks the sample; e.g. 4000x3000 gives max(5, 3) = 5, and images under 800
	 * pixels give 0, clamped to 1; any Throwable yields a 1x1 bitmap.
	 */
	public static Bitmap loadImageNoCrop(String path) {

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = BITMAP_CONFIG;
			options.inJustDecodeBounds = true;
			ImageMyDecodeUtils2.update(options);
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = Math.max(
					options.outWidth / DEFAULT_IMAGE_WIDTH,
					options.outHeight / DEFAULT_IMAGE_HEIGHT);
			options.inSampleSize = Math.max(1, options.inSampleSize);
			options.inJustDecodeBounds = false;
			options.inPurgeable = true;
			ImageMyDecodeUtils2.update(options);
			Bitmap temp = BitmapFactory.decodeFile(path, options);
			Bitmap bitmap = rotateByExif(path, temp);
			if (bitmap != temp && temp != null && !temp.isRecycled()) { 
				temp.recycle();
				temp = null;
			}
			return bitmap;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	}

	/**
	 * Scale is applied, then rotation; createBitmap with the matrix returns a copy sized to the
	 * rotated bounds, and the input is recycled whenever a new bitmap comes back, so callers must
	 * stop using it.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree,
			int scaleX, int scaleY) {
		Matrix matrix = new Matrix();
		matrix.preScale(scaleX, scaleY);
		matrix.preRotate(orientationDegree);
		if(bitmap.getWidth() <= 0 || bitmap.getHeight() < 0){
			Log.e("tag", "size is null");
		}
		Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		if(bitmap != rotateBitmap) bitmap.recycle();
		return rotateBitmap;
	}

	/**
	 * Turns the bitmap upright for EXIF 90, 180 and 270; every other orientation, or an unreadable
	 * EXIF, returns the input as is.
	 */
	private static Bitmap rotateByExif(String imgPath, Bitmap bitmap) {
		int exifOrientation;
		try {
			ExifInterface exfInterface = new ExifInterface(imgPath);
			exifOrientation = exfInterface.getAttributeInt("Orientation", 1);
		} catch (Throwable t) {
			return bitmap;
		}
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return rotateBitmap(bitmap, 90, 1, 1);
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return rotateBitmap(bitmap, 180, 1, 1);
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return rotateBitmap(bitmap, 270, 1, 1);
		} else {
			return bitmap;
		}
	}

	/**
	 * Converts a rectangle from upright coordinates to stored-image coordinates by swapping axes
	 * and mirroring one of them; e.g. for ROTATE_90 with full (0,0,3000,4000), crop
	 * (0,500,3000,3500) swaps to (500,0,3500,3000), and mirroring top and bottom against width
	 * 3000 keeps 0..3000, giving a crop inside the stored 4000x3000.
	 */
	private static RectF rotateRectByExif(String path, RectF rect, RectF fullRect) {
		int exifOrientation;
		try {
			ExifInterface exfInterface = new ExifInterface(path);
			exifOrientation = exfInterface.getAttributeInt("Orientation", 1);
		} catch (Throwable t) {
			return rect;
		}
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			RectF rotated = new RectF();
			rotated.left = rect.top;
			rotated.top = rect.left;
			rotated.right = rect.bottom;
			rotated.bottom = rect.right;
			float left = Math.min(fullRect.width()- rotated.top, fullRect.width()- rotated.bottom);
			float right = Math.max(fullRect.width()- rotated.top, fullRect.width()- rotated.bottom);
			rotated.top = left;
			rotated.bottom = right;
			return rotated;
			
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			RectF rotated = new RectF();
			rotated.left = rect.top;
			rotated.top = rect.left;
			rotated.right = rect.bottom;
			rotated.bottom = rect.right;
			// Sorting keeps top above bottom after the swap.
			float left = Math.min(rotated.top, rotated.bottom);
			float right = Math.max(rotated.top, rotated.bottom);
			rotated.top = left;
			rotated.bottom = right;
			
			// For 270 the horizontal span is mirrored against the full height instead.
			left = Math.min(fullRect.height()- rotated.left, fullRect.height()- rotated.right);
			right = Math.max(fullRect.height()- rotated.left, fullRect.height()- rotated.right);
			rotated.left = left;
			rotated.right = right;
			return rotated;
		} else {
			return rect;
		}
	}
	
	/**
	 * Always floor plus one, so 3.75 gives 4 and an exact 5.0 gives 6.
	 */
	private final static int smartRound(final double value) {
		return (int) Math.floor(value) + 1;
	}
}
