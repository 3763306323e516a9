/*
 * Decodes images from BaseImageDownloader streams into bitmaps limited by available heap, then
 * applies the EXIF orientation read through ImageMetadataReader. getBitmapParticle opens the
 * source once to measure it and once to decode it, and getOrientation opens it once more for EXIF.
 * getBitmapSize reports the displayed size, swapping width and height for quarter-turn
 * orientations. getOptimalImageSize caps the pixel count by a share of the maximum heap, and that
 * cap chooses between a plain sampled decode and a region-decoder path.
 */
package com.torvirex.Camly.ui.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;

import com.ImageMyDecodeUtils2;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.bitmap.BitmapDecoder;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class ImageDecoderUtils {

    /**
     * sampleSize feeds both decode paths: it is BitmapFactory's inSampleSize, and on the region
     * path it shrinks the size by (11 - sampleSize) / 10. So 1 keeps the computed size and 3 asks
     * for 80 percent of it. Throws IOException when the size cannot be read. Returns the decoder's
     * result, which may be null, oriented per EXIF when needed.
     */
    public static Bitmap getBitmapParticle(int sampleSize, String urlFile, Context context,  int maxWidth, int maxHeight) throws IOException {
        BaseImageDownloader downloader = new BaseImageDownloader(context);

        InputStream imageStream = downloader.getStream(urlFile, null);
        BitmapDecoder decoder = new BitmapDecoder(context);
        // This stream is consumed by measuring, so a second stream is opened below for the decode
        // itself.
        Rect realSize = decoder.getBitmapSize(imageStream);
        imageStream.close();
        if (realSize == null) {
            throw new IOException("Cannot read image size: " + urlFile);
        }
        Rect size = getOptimalImageSize(realSize);

        imageStream = downloader.getStream(urlFile, null);

        boolean useBitmapFactory = false;
        // The plain BitmapFactory decode is chosen when no sampling is asked for and the whole
        // image fits the memory-derived size. It is also chosen on platforms older than
        // GINGERBREAD_MR1, where BitmapRegionDecoder is not available.
        useBitmapFactory |= (sampleSize == 1 && size.contains(realSize));
        useBitmapFactory |= Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1;

        Bitmap result;

        try {
        if(useBitmapFactory) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            ImageMyDecodeUtils2.update(options);
            result = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } else {
            BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(imageStream, false);
            int calcWidth = size.width();
            int calcHeight = size.height();
            // The memory cap never scales up: if either side would exceed the real image, both
            // sides revert to the real dimensions.
            if(calcWidth > realSize.width() || calcHeight > realSize.height()) {
                calcHeight = realSize.height();
                calcWidth = realSize.width();
            }

            // If either positive limit is exceeded, each side with a positive maximum takes it.
            if(maxWidth > 0 && calcWidth > maxWidth || maxHeight > 0 && calcHeight > maxHeight) {
                // Each positive limit replaces its side outright, without scaling the other side
                // to match. Example: 3000 by 2000 with maxWidth 1000 and maxHeight 0 becomes 1000
                // by 2000.
                calcWidth = maxWidth > 0 ? maxWidth : calcWidth;
                calcHeight = maxHeight > 0 ? maxHeight : calcHeight;
            }

            // Example: 2000 by 1500 with sampleSize 3 asks the decoder for 2000 * 8 / 10 = 1600 by
            // 1500 * 8 / 10 = 1200.
            result = decoder.decode(regionDecoder, calcWidth * (11 - sampleSize) / 10, calcHeight * (11- sampleSize) / 10, 1.18f);
            regionDecoder.recycle();

            imageStream.close();
        }
        } finally {
            imageStream.close();
        }

        // Orientation is read only for a live bitmap. When rotation produced a different bitmap,
        // the unrotated one is recycled to free its memory.
        if(result != null && !result.isRecycled()) {
            int orientation = getOrientation(urlFile, context);
            if(orientation != ExifInterface.ORIENTATION_NORMAL) {
                Bitmap newResult = rotateBitmap(orientation, result);
                if(newResult != null && !newResult.isRecycled() && newResult != result) {
                    if(result != null) {
                        result.recycle();
                    }
                }
                result = newResult;
            }
        }

        return result;
    }

    /**
     * Returns null when the size cannot be read. Otherwise it returns the displayed size: a 4000
     * by 3000 image tagged ROTATE_90 yields 3000 by 4000.
     */
    public static Rect getBitmapSize(String urlFile, Context context) throws IOException {
        BaseImageDownloader downloader = new BaseImageDownloader(context);
        InputStream imageStream = downloader.getStream(urlFile, null);
        BitmapDecoder decoder = new BitmapDecoder(context);
        Rect realSize = decoder.getBitmapSize(imageStream);
        imageStream.close();

        if (realSize != null) {
            int orientation = getOrientation(urlFile, context);
            if(orientation == ExifInterface.ORIENTATION_TRANSPOSE
                    || orientation == ExifInterface.ORIENTATION_TRANSVERSE
                    || orientation == ExifInterface.ORIENTATION_ROTATE_90
                    || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                realSize = new Rect(0, 0, realSize.height(), realSize.width());
            }
        }

        return realSize;
    }

    /**
     * Any failure, including a missing IFD0 directory or a missing orientation tag, yields
     * ORIENTATION_NORMAL. A tag value outside the known constants passes through rotateBitmap
     * unchanged.
     */
    private static int getExifOrientation(InputStream inputStream) {
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if(directory != null) {
                exifOrientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return exifOrientation;
    }

    /**
     * Opens its own stream, so the source is read again. Any failure to open it also gives
     * ORIENTATION_NORMAL.
     */
    private static int getOrientation(String imagePath, Context context) {
        InputStream stream = null;
        try {
            stream = new BaseImageDownloader(context).getStream(imagePath, null);
            int orientation = getExifOrientation(stream);
            Utils.closeStream(stream);
            return orientation;
        } catch (Throwable e) {
            Utils.closeStream(stream);
        }
        return ExifInterface.ORIENTATION_NORMAL;
    }

    /**
     * Builds a Matrix for the whole bitmap from each EXIF orientation. For the mirrored quarter
     * turns, preScale after setRotate mirrors the pixels first and then rotates them. For NORMAL
     * or unknown values the input object itself comes back, and the caller compares by identity
     * before recycling.
     */
    private static Bitmap rotateBitmap(int rotate, Bitmap result) {
        int w = result.getWidth();
        int h = result.getHeight();

        if(rotate == ExifInterface.ORIENTATION_NORMAL) {
            return result;
        } else if(rotate == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
            Matrix m = new Matrix();
            m.preScale(-1, 1);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        } else if(rotate == ExifInterface.ORIENTATION_ROTATE_180) {
            Matrix m = new Matrix();
            m.setRotate(180);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        } else if(rotate == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
            Matrix m = new Matrix();
            m.preScale(1, -1);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        } else if(rotate == ExifInterface.ORIENTATION_TRANSPOSE) {
            Matrix m = new Matrix();
            m.setRotate(270);
            m.preScale(-1, 1);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        } else if(rotate == ExifInterface.ORIENTATION_ROTATE_90) {
            Matrix m = new Matrix();
            m.setRotate(90);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        } else if(rotate == ExifInterface.ORIENTATION_TRANSVERSE) {
            Matrix m = new Matrix();
            m.setRotate(90);
            m.preScale(-1, 1);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        } else if(rotate == ExifInterface.ORIENTATION_ROTATE_270) {
            Matrix m = new Matrix();
            m.setRotate(270);
            return Bitmap.createBitmap(result, 0, 0, w, h, m, false);
        }

        return result;
    }

    public static Rect getOptimalImageSize(Rect realSize) {
        // a quarter of the heap, counted in 4-byte pixels
        long maxMemory = (long) (Runtime.getRuntime().maxMemory() / 4L * 0.25f);
        // The factor is the square root of allowed pixels over actual pixels, so both sides shrink
        // by the same ratio. Example: a 256 MB heap allows 16,777,216 pixels, and an 8000 by 6000
        // image gets a factor of about 0.591, giving about 4729 by 3547. A small image gets a
        // factor above 1, which getBitmapParticle clamps back to the real size.
        double percent = maxMemory * 1.0 / realSize.width() / realSize.height();
        percent = Math.sqrt(percent);

        int width = (int) Math.floor(realSize.width() * percent);
        int height = (int) Math.floor(realSize.height() * percent);

        return new Rect(0, 0, width, height);
    }
}
