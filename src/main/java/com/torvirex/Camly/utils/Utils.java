/*
 * Static helpers for an image-editing app. They cover colour conversion, pixel and angle math,
 * file storage, gallery registration, intents to other apps, view animations, and Matrix, RectF
 * and 2D vector geometry. Temporary and undo images all go through getOutputMediaFileHashForUndo
 * into one cache folder, which removeFileFromUndo and clearUndoDir later clean up. Finished images
 * go to a folder named after the app label under the public Pictures directory and are then
 * registered through addImageToGallery. Almost every method catches its own exceptions and falls
 * back to null, false, 0 or an empty string rather than throwing.
 */
package com.torvirex.Camly.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.GenericFileProvider;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.HomeActivity;
import com.torvirex.Camly.utils.biling.Base64;
import com.torvirex.Camly.utils.biling.Base64DecoderException;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Every member is static except average, so callers use the class without creating instances.
 */
public class Utils {
    /**
     * Converts an RGB triple to CIE L*a*b* and returns {L, a, b}. With components scaled so 1.0 is
     * full intensity, white r=g=b=1 gives y=1.0, and x and z both divide out to exactly 1. The
     * result is then L=100, a=0, b=0.
     */
    public static float[] RGB2Lab(float[] rgb) {
        float r = rgb[0];
        float g = rgb[1];
        float b = rgb[2];

        // RGB -> XYZ, normalized by the D65 white point
        float y = 0.212671f * r + 0.71516f * g + 0.072169f * b;
        float x = (0.412453f * r + 0.35758f * g + 0.180423f * b) / 0.950456f;
        float z = (r * 0.019334f + g * 0.119193f + b * 0.950227f) / 1.088754f;

        // Each axis picks its own branch: the cube root above the small CIE threshold, and the
        // linear segment at or below it. Mixed cases are therefore possible, for example a very
        // dark blue where only z uses the linear form.
        boolean xAbove = x > 0.008856f;
        boolean yAbove = y > 0.008856f;
        boolean zAbove = z > 0.008856f;

        // The cube root of y is computed once and used for both fy and L, but only when y is above
        // the threshold.
        float yCube = (float) Math.pow(y, 0.3333333333333333);
        float fx = xAbove ? (float) Math.pow(x, 0.3333333333333333) : x * 7.787f + 0.13793103f;
        float fy = yAbove ? yCube : y * 7.787f + 0.13793103f;
        float fz = zAbove ? (float) Math.pow(z, 0.3333333333333333) : z * 7.787f + 0.13793103f;

        float a = (fx - fy) * 500.0f;
        float bLab = (fy - fz) * 200.0f;
        // Below the threshold L comes from its own linear factor rather than from fy. For example,
        // y=0.005 gives L = 0.005*903.3 ≈ 4.52.
        float l = yAbove ? yCube * 116.0f - 16.0f : y * 903.3f;
        return new float[]{l, a, bLab};
    }

    /**
     * Starts the camera app so that it writes its photo into a fresh file in the undo cache
     * folder. The target name is IMG_<md5>.jpg, keyed by "temp" plus the current time. Because of
     * that location, clearUndoDir and removeFileFromUndo also reach photos taken this way.
     */
    public static Uri captureImage(int requestCode, AppCompatActivity activity) {
        Uri fileUri = null;
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo = getOutputMediaFileHash("temp" + System.currentTimeMillis(), activity);
            if (photo != null) {
                fileUri = GenericFileProvider.getUri(photo, activity);
            }
            // When no file could be prepared, fileUri stays null and the camera is still started,
            // only with a null EXTRA_OUTPUT extra.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            activity.startActivityForResult(intent, requestCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The caller keeps this Uri to locate the photo when the result for requestCode arrives.
        // It is null if anything failed before the URI was built.
        return fileUri;
    }

    /**
     * Scales by the given context's display metrics, for example 16dp at density 2.0 gives 32px.
     */
    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    /**
     * Divides by the system display density, for example 48px at density 3.0 gives 16dp.
     */
    public static float pxToDp(float px, Context context) {
        Resources r = context.getResources();
        return px / Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * min is checked before max, so if min > max the result is min for values below min and max
     * for everything else. The same holds for clampD and clamp below.
     */
    public static float clampFloat(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static double clampD(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Silently ignores a null file or context and hands the absolute path to
     * addImageToGalleryAsPath.
     */
    public static void addImageToGallery(File f, Context context) {
        if (f == null) return;
        if (context == null) return;

        try {
            addImageToGalleryAsPath(f.getAbsolutePath(), context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a path visible to gallery apps in two independent steps: a media scan, then a direct
     * MediaStore insert. Each step sits in its own try, so a failure in the scan does not prevent
     * the insert.
     */
    public static void addImageToGalleryAsPath(String path, Context context) {
        if (path == null) return;
        if (context == null) return;

        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            ContentValues values = new ContentValues();
            // The inserted row always says image/jpeg, and its DATE_TAKEN is the moment of
            // registration, not when the image was made.
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.DATA, path);
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stricter than isNetworkAvailable because it also requires isAvailable(). It reads
     * getActiveNetworkInfo three times, so each call queries the manager again.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            System.out.println("Internet Connection Not Present");
            return false;
        }
    }

    /**
     * Recycling twice is avoided by the isRecycled check; a null bitmap is a no-op.
     */
    public static void resycle(Bitmap bmp) {
        if (bmp == null) return;
        if (!bmp.isRecycled())
            bmp.recycle();
    }

    /**
     * Recycles the bitmap behind an ImageView's BitmapDrawable and detaches the drawable's
     * callback. The drawable itself stays set on the view, so the caller must replace it before
     * the view draws again. Other drawable types are left untouched.
     */
    public static void resycleView(ImageView image) {
        if (image == null) return;
        if (image.getDrawable() == null) return;
        if (image.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmp = ((BitmapDrawable) image.getDrawable());

            Bitmap bitmap = bmp.getBitmap();
            if (bitmap != null) {
                if (!bitmap.isRecycled())
                    bitmap.recycle();
            }

            bmp.setCallback(null);
        }
    }

    /**
     * Counts a network as usable only when an active one exists and reports isConnected; unlike
     * checkInternetConnection it does not look at isAvailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static void removeFileSafe(String file) {
        if (TextUtils.isEmpty(file)) return;
        try {
            file = file.replace("file://", "");
            final File f = new File(file);
            f.delete();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only paths that contain both the "/undo/IMG" pattern produced by
     * getOutputMediaFileHashForUndo and the app's package name. Any other path passed here is left
     * alone.
     */
    public static void removeFileFromUndo(String file) {
        if (TextUtils.isEmpty(file)) return;
        try {
            String packageName = BaseApplication.getInstance().getPackageName();
            if (file.contains(File.separator + "undo" + File.separator + "IMG") && file.contains(packageName))
                removeFileSafe(file);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the parent is not a ViewGroup, for example when the view is detached. A
     * null view throws inside the try and is only printed.
     */
    public static void removeFromParent(View view) {
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain alias, so temporary images from captureImage and saveBitmap share the undo folder.
     */
    public static File getOutputMediaFileHash(String key, Context context) {
        return getOutputMediaFileHashForUndo(key, context);
    }

    /**
     * Builds the file path IMG_<md5(key)>.jpg inside the undo folder, creating the folder and a
     * .nomedia marker first. It returns null only when the folder cannot be created. The file
     * itself is not created here.
     */
    public static File getOutputMediaFileHashForUndo(String key, Context context) {
        // The folder is nested as undo/undo under the library's own cache root. clearUndoDir
        // rebuilds the same two-level path, so both places must change together.
        File mediaStorageDir = StorageUtils.getOwnCacheDirectory(context, "undo", true);
        File imagesDirectory = new File(mediaStorageDir, "undo");
        if (!imagesDirectory.exists()) {
            if (!imagesDirectory.mkdirs())
                return null;
        }

        try {
            // The .nomedia marker keeps media scanners from listing undo images in the gallery.
            // Failure to create it is printed and ignored, and the path is still returned.
            String nomediaPath = imagesDirectory.getPath() + File.separator + ".nomedia";
            File nomedia = new File(nomediaPath);
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // The same key always maps to the same file, which is why callers mix the current time
        // into their keys.
        return new File(imagesDirectory.getPath() + File.separator + "IMG_" + md5(key) + ".jpg");
    }

    public static boolean saveBitmapForUndo(String path, Bitmap bitmap, Context context) throws IOException {
        final File f = new File(path.replace("file://", ""));

        FileOutputStream outStream = null;
        try {
            // Time plus a random 0–999 suffix keeps two saves within the same millisecond from
            // usually colliding on one temporary name.
            File tempFile = getOutputMediaFileHashForUndo("temp+" + System.currentTimeMillis() + ((int) (Math.random() * 1000)), context);
            tempFile.getParentFile().mkdirs();
            outStream = new FileOutputStream(tempFile);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
                throw new IOException("No space left on device");
            }
            tempFile.renameTo(f);
        } finally {
            closeStream(outStream);
        }
        return true;
    }

    public static String saveBitmapForUndo(Bitmap bitmap, Context context) throws IOException {
        File undoFile = getOutputMediaFileHashForUndo("temp+" + System.currentTimeMillis() + ((int) (Math.random() * 1000)), context);
        String path = "file://" + undoFile.getAbsolutePath();
        if (!(context instanceof BaseActivity)) return path;
        if (!((BaseActivity) context).isRessumedNow()) return path;

        undoFile.getParentFile().mkdirs();

        // Opening the stream creates the file even when bitmap is null or recycled, in which case
        // the file stays empty.
        FileOutputStream outStream = new FileOutputStream(undoFile);
        // The IOException for a failed compress is caught by the catch below and only printed.
        // Callers therefore see an IOException only when the stream cannot be opened.
        try {
            if (bitmap != null && !bitmap.isRecycled())
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)) {
                    throw new IOException("No space left on device");
                }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeStream(outStream);
        }
        return path;
    }

    public static String saveBitmap(Bitmap bitmap, Context context) throws IOException {
        File imageFile = getOutputMediaFileHash("temp+" + System.currentTimeMillis(), context);
        if (imageFile == null) return null;

        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(imageFile);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream)) {
                throw new IOException("No space left on device");
            }
        } finally {
            closeStream(outStream);
        }

        return (imageFile != null) ? ("file://" + imageFile.getAbsolutePath()) : null;
    }

    /**
     * Always returns a new mutable ARGB_8888 bitmap of the same size, drawn pixel for pixel from
     * bmp. The source's own config is therefore converted, and bmp stays owned by the caller.
     */
    public static Bitmap copyBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        Bitmap.Config config = Bitmap.Config.ARGB_8888;

        Paint paint = new Paint();
        Bitmap out = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(bmp, 0, 0, paint);

        return out;
    }

    public static void copyImageToGalleryAsync(final String path, final Context context) {
        new Thread() {
            @Override
            public void run() {
                copyImageToGallery(getApplicationName(context),
                        "IMG_" + Utils.md5("" + System.currentTimeMillis()) + ".jpg",
                        path.replaceAll("file://", ""), context);
            }
        }.start();
    }

    /**
     * Creates the destination folders, copies the bytes and registers the result in the gallery.
     * Any failure is printed and the method returns normally, so callers get no signal.
     */
    public static void copyImageToGallery(String dir, String fileName, String path, Context context) {
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(cameraDir, dir + "/" + fileName);
        try {
            file.getParentFile().mkdirs();
            copy(path, file.getAbsolutePath());
            addImageToGallery(file, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies a file path or a content:/ URI string to dstFile. It returns true only after the
     * whole stream was transferred and false on any error, in which case dstFile may be left
     * partly written.
     */
    public static boolean copy(String srcFile, String dstFile) {
        InputStream in = null;
        OutputStream out = null;
        try {
            if (srcFile.startsWith("content:/"))
                in = BaseApplication.getInstance().getContentResolver().openInputStream(Uri.parse(srcFile));
            else
                in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // The loop ends on a read of 0 as well as on -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            closeStream(out);
            closeStream(in);
        }
        return false;
    }

    /**
     * Null-tolerant close whose failures are printed, not thrown, so it can run in finally blocks.
     */
    public static void closeStream(InputStream stream) {
        try {
            if (stream != null)
                stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Flush and close are tried separately, so a failing flush still lets the stream be closed.
     */
    public static void closeStream(OutputStream stream) {
        try {
            if (stream != null)
                stream.flush();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            if (stream != null)
                stream.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file as text using the platform default charset. It throws IOException for a
     * null file or a failed read, and the stream is closed in all cases.
     */
    public static String readStreamToString(File file) throws IOException {
        if (file == null) throw new IOException("file is null");
        FileInputStream in = new FileInputStream(file);
        try {
            StringBuffer sb = new StringBuffer("");
            InputStreamReader reader = new InputStreamReader(in);
            char[] buffer = new char[1024];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, read);
            }
            return sb.toString();
        } finally {
            closeStream(in);
        }
    }

    /**
     * A null or empty path is reported as an IOException rather than a NullPointerException.
     */
    public static String readStreamToString(String path) throws IOException {
        if (TextUtils.isEmpty(path)) throw new IOException("file path is null");
        return readStreamToString(new File(path));
    }

    /**
     * Turns off child and padding clipping on v itself, if it is a ViewGroup, and on every
     * ancestor that is a View. This lets drawing or animation spill outside their bounds. The walk
     * stops at a view with no parent or at a parent that is not a View, such as the window root.
     */
    public static void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            vg.setClipChildren(false);
            vg.setClipToPadding(false);
        }
        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }
    }

    /**
     * Disables the view and re-enables it 500 ms later, which blocks repeated taps in that window.
     * It must be called on a thread with a Looper, normally the main thread.
     */
    public static void disableTemporary(final View view) {
        if (view == null) return;
        view.setEnabled(false);
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Decodes with the app's own Base64 class and builds the String with the platform default
     * charset. It returns null when the input is malformed.
     */
    public static final String base64Decode(String str) {
        try {
            return new String(Base64.decode(str));
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses a for exactly 1 and b for every other count, so c is never used here.
     */
    private static String numberEndingEn(int num, String a, String b, String c) {
        if (num == 1) return a;//1 раз
        else return b; //2 раза
    }

    /**
     * Russian plural choice, where a, b and c are the forms for 1, 2–4 and 5+. Examples: 1→a, 3→b,
     * 11→c, 21→a, 22→b, 25→c, 111→c, 0→c. Negative counts keep negative remainders, so -3 matches
     * no range and returns b.
     */
    private static String numberEndingRu(int num, String a, String b, String c) {
        num = num % 100;
        if (num >= 5 && num <= 20) {
            return c;
        }
        num = num % 10;
        if (num == 0) {
            return c;
        }
        if (num == 1) {
            return a;
        }
        if (num >= 2 && num <= 4) {
            return b;
        }
        if (num >= 5 && num <= 9) {
            return c;
        }
        return b;
    }

    /**
     * strings must hold at least three entries, because both branches read indexes 0 to 2 whatever
     * the locale.
     */
    public static String numberEnding(int number, String[] strings) {
        if (isLocaleRu()) return Utils.numberEndingRu(number, strings[0], strings[1], strings[2]);
        else
            return Utils.numberEndingEn(number, strings[0], strings[1], strings[2]);
    }

    public static String numberEnding(int number, String s1, String s2, String s3) {
        if (isLocaleRu()) return Utils.numberEndingRu(number, s1, s2, s3);
        else
            return Utils.numberEndingEn(number, s1, s2, s3);
    }

    /**
     * Returns the lowercase 32-character hex MD5 of the string's default-charset bytes. Null or
     * empty input returns "" without hashing.
     */
    public static final String md5(final String s) {
        if (TextUtils.isEmpty(s)) return "";
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; ++i) {
                // toHexString drops leading zeros, so byte 0x0a becomes "a" and is padded to "0a"
                // to keep two characters per byte.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same hex encoding as the String overload, but over raw bytes. Null or empty arrays give "".
     */
    public static final String md5(byte[] data) {
        if (data == null) return "";
        if (data.length == 0) return "";
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(data);
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; ++i) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Forwards an analytics event; any error, including one from getting the tracker, is printed
     * and never reaches the caller.
     */
    public static final void googleActionSend(final String category,
                                              final String action,
                                              final String label,
                                              Context context) {
        try {
            GoogleAnalyticsUtils.getInstance(context).trackEvent(category, action, label);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards a purchase record to the same tracker with the same catch-all behaviour.
     */
    public static final void googleItemSend(Context context,
                                            String transaction,
                                            String name,
                                            String sku,
                                            String category,
                                            Double price,
                                            Long quantity,
                                            String currency,
                                            String action) {
        try {
            GoogleAnalyticsUtils.getInstance(context).trackPurchase(transaction, name, sku, category, price, quantity, currency, action);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds "Name Version (Code) (Android; Android Release; Model; WxH; language)". Version falls
     * back to "uncnown" and Code to -1 when the package lookup fails. WxH is the current display
     * size, so it changes with orientation.
     */
    public static final String getUserAgent(Context context) {

        final String AppName = context.getString(R.string.app_name_for_useragent);
        final String Version = getApplicationVersion(context);
        final int VersionCode = getApplicationVersionCode(context);

        final String ReleaseVersion = android.os.Build.VERSION.RELEASE;
        final String Model = android.os.Build.MODEL;
        final String UserAgent = AppName + " " + Version + " ("
                + VersionCode + ") (Android; Android " + ReleaseVersion + "; "
                + Model + "; " + getDisplaySize(context).width() + "x"
                + getDisplaySize(context).height() + "; " + getLocale() + ")";

        return UserAgent;
    }

    /**
     * Returns the install time in milliseconds since the epoch, or -1 if the package lookup fails.
     */
    public static final long firstInstallTime(Context context) {
        long time = -1;
        try {
            time = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {

        }
        return time;
    }

    /**
     * Same lookup as firstInstallTime, reading the last update time; -1 when the lookup fails.
     */
    public static final long lastUpdateTime(Context context) {
        long time = -1;
        try {
            time = context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {

        }
        return time;
    }

    /**
     * Empties the library's cache directory but keeps the directory itself; errors are printed.
     */
    public static final void clearCacheDir(Context context) {
        try {
            clearDir(StorageUtils.getCacheDirectory(context, true));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the top-level entries of the undo folder, including .nomedia, which
     * getOutputMediaFileHashForUndo recreates on next use. Non-empty subfolders would survive,
     * because delete fails on them.
     */
    public static final void clearUndoDir(Context context) {
        try {
            File mediaStorageDir = StorageUtils.getOwnCacheDirectory(context, "undo", true);
            File imagesDirectory = new File(mediaStorageDir, "undo");
            if (imagesDirectory.exists()) {
                File[] files = imagesDirectory.listFiles();
                if (files != null) {
                    for (File f : files)
                        f.delete();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Recursively empties dir and keeps dir itself. The result is true only when every delete
     * succeeded. If dir is null, not a directory or unreadable, list() gives null, the loop throws
     * inside the try, and the method returns false.
     */
    public static boolean clearDir(File dir) {
        if (dir == null) return false;
        try {
            boolean status = true;
            String[] filesName = dir.list();
            for (int i = 0; i < filesName.length; i++) {

                File temp = new File(dir.getAbsolutePath() + File.separator + filesName[i]);
                if (temp.isDirectory()) {
                    status &= clearDir(temp);
                    status &= temp.delete();
                } else {
                    status &= temp.delete();
                }
            }
            return status;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Turns an implicit service intent into an explicit one, which newer Android versions require
     * for service binding. It returns null when zero or more than one service matches, and the
     * original implicit intent if the query itself throws.
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        try {
            List<ResolveInfo> resolveInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
            if (resolveInfo == null || resolveInfo.size() != 1) {
                return null;
            }
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        } catch (Throwable e) {
            e.printStackTrace();
            return implicitIntent;
        }
    }

    public static boolean isInstalled(Context ctx, String pkgName) {
        try {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            final List<ResolveInfo> resInfo = ctx.getPackageManager()
                    .queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    {
                        if (resolveInfo.activityInfo.packageName.toLowerCase()
                                .contains(pkgName)
                                || resolveInfo.activityInfo.name.toLowerCase()
                                .contains(pkgName)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + pkgName + " "
                    + e.getMessage());
        }

        return false;
    }

    /**
     * Prints the stack trace and collects a description of the context into a local map. For an
     * EditActivity it also adds each child of the center view under keys fragment_0, fragment_1
     * and so on. Errors while collecting are printed and swallowed.
     */
    public static final void sendExceptionToBugsence(Throwable th, Context context) {
        if (th == null) return;
        try {
            th.printStackTrace();
            if (context != null) {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("baseActivity", context.toString());
                if (context instanceof EditActivity) {
                    FrameLayout centerView = ((EditActivity) context).getCenterView();
                    if (centerView != null)
                        for (int i = 0; i < centerView.getChildCount(); i++) {
                            parameters.put("fragment_" + i, centerView.getChildAt(i).toString());
                        }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs each extra as "key value" at error level under the tag "TAG"; a null bundle is ignored.
     */
    public static final void printBundle(Bundle bundle) {
        if (bundle == null) return;
        for (String key : bundle.keySet()) {
            Log.e("TAG", key + " " + bundle.get(key));
        }
    }

    /**
     * Debug text with the intent's toString, its URI form, its action and every extra on its own
     * line. Null input gives a fixed message instead of an exception.
     */
    public static String intentToString(Intent intent) {
        if (intent == null) return "Intent is null";
        StringBuilder sb = new StringBuilder();
        sb.append(" Intent to string :").append(intent.toString()).append("\n ");
        sb.append(" Intent to uri :").append(intent.toUri(0)).append("\n ");
        sb.append(" Intent action :").append(intent.getAction()).append("\n ");
        sb.append(" Intent Extras :");
        Bundle extras = intent.getExtras();
        if (extras == null) {
            sb.append(" null ");
        } else {
            sb.append(extras.toString());
            for (String key : extras.keySet()) {
                sb.append("\n" + key + " " + extras.get(key));
            }
        }
        return sb.append("\n ").toString();
    }

    public static boolean isSdCardMounted() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats the app as installed on internal storage when its public source directory starts with
     * /data; anything else counts as SD card. A failed lookup returns false.
     */
    public static boolean isAppOnSdCard(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String pkgName = context.getPackageName();
        boolean onInternalStorage;
        try {
            onInternalStorage = pm.getPackageInfo(pkgName, 0).applicationInfo.publicSourceDir
                    .startsWith("/data");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        return !onInternalStorage;
    }

    public static final String getLocale() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Compares only the language code, so every Russian region counts; numberEnding relies on this
     * to choose the plural rules.
     */
    public static final boolean isLocaleRu() {
        return "ru".equalsIgnoreCase(Locale.getDefault().getLanguage());
    }

    /**
     * Returns the default display's size in pixels as a Rect anchored at 0,0, with getSize on API
     * 13 and later. The values follow the current orientation.
     */
    public static Rect getDisplaySize(Context context) {

        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth(); // deprecated
            height = display.getHeight(); // deprecated
        }
        return new Rect(0, 0, width, height);

    }

    public static final void showMarketPage(Context context) {
        showMarketPage(context.getPackageName(), context);
    }

    public static final void showMarketPage(String packageName, Context context) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        try {
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(context, R.string.home_app_update_dialog_no_merket,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Animates the view's layout height from its measured height down to 0, then sets it to GONE
     * on the last frame. The duration is 1 ms per dp, for example 300px at density 3.0 lasts 100
     * ms. clearAnimation first stops a running expand, so two animations never write the height at
     * once.
     */
    public static void collapse(final View v) {
        v.clearAnimation();
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At the end the view becomes GONE rather than keeping a zero height. Its layout
                // params keep the last interpolated height until expand overwrites them.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources()
                .getDisplayMetrics().density));
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(a);
    }

    /**
     * Grows the view from its current height, or from 0 if it is not visible, to its natural
     * height. It then switches to WRAP_CONTENT, so later content changes resize the view normally.
     * The duration is 1 ms per dp of target height, for example 450px at density 3.0 lasts 150 ms.
     */
    public static void expand(final View v) {
        v.clearAnimation();

        View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
        // The natural height is measured with the parent's inner width as an exact width and no
        // height limit, so wrapped text gets its real line count. Without a parent the width is
        // also left unconstrained.
        int widthSpec = parent != null
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // When the view was hidden its previous height is ignored and growth starts from zero.
        final int initialHeight = v.getVisibility() == View.VISIBLE ? v.getHeight() : 0;
        v.getLayoutParams().height = initialHeight + 1;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Only the final frame switches to WRAP_CONTENT; earlier frames interpolate
                // linearly between the start and target heights.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : initialHeight + (int) ((targetHeight - initialHeight) * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        a.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(a);
    }

    public static void share(String pkgName, String subject, String text, Uri picture, Context ctx) {

        try {

            List<Intent> shareIntents = new ArrayList<Intent>();

            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            final List<ResolveInfo> resInfo = ctx.getPackageManager()
                    .queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo resolveInfo : resInfo) {
                    {
                        final Intent instagramShareIntent = new Intent(
                                Intent.ACTION_SEND);
                        instagramShareIntent.setType("image/*");

                        // Same lowercase substring match as isInstalled, so pkgName must be
                        // lowercase.
                        if (resolveInfo.activityInfo.packageName.toLowerCase()
                                .contains(pkgName)
                                || resolveInfo.activityInfo.name.toLowerCase()
                                .contains(pkgName)) {

                            instagramShareIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    subject);
                            instagramShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            instagramShareIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUri(picture, ctx));
                            instagramShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            instagramShareIntent.setPackage(resolveInfo.activityInfo.packageName);
                            shareIntents.add(instagramShareIntent);

                        }
                    }

                }

                // The first matching intent becomes the chooser's main target and the rest are
                // offered as extra entries through EXTRA_INITIAL_INTENTS.
                Intent chooserIntent = Intent.createChooser(shareIntents.remove(0), ctx.getString(R.string.edit_share_other_system_title));
                // Provide intents from other applications so they can be
                // included
                // in the list
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntents
                        .toArray(new Parcelable[]{}));

                ctx.startActivity(chooserIntent);
            }

        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + pkgName + " "
                    + e.getMessage());
        }

    }


    /**
     * The picked image's URI arrives in the activity's result callback for requestCode.
     */
    public static void pickImage(int requestCode, AppCompatActivity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Overwrites the view's top margin in its existing layout params. It returns false when the
     * activity or view is missing or the params carry no margins.
     */
    public static boolean setTopMargin(int id, int topMargin, Activity activity) {
        if (activity == null) return false;
        View view = activity.findViewById(id);
        if (view == null) return false;
        ViewGroup.LayoutParams param = view.getLayoutParams();
        if (!(param instanceof ViewGroup.MarginLayoutParams))
            return false;
        ViewGroup.MarginLayoutParams par = (ViewGroup.MarginLayoutParams) param;
        par.topMargin = topMargin;
        return true;
    }

    /**
     * Adds to the current top margin instead of replacing it, so calling twice doubles the shift.
     */
    public static boolean increaseTopMargin(int id, int topMargin, Activity activity) {
        if (activity == null) return false;
        View view = activity.findViewById(id);
        if (view == null) return false;
        ViewGroup.LayoutParams param = view.getLayoutParams();
        if (!(param instanceof ViewGroup.MarginLayoutParams))
            return false;
        ViewGroup.MarginLayoutParams par = (ViewGroup.MarginLayoutParams) param;
        par.topMargin += topMargin;
        return true;
    }

    /**
     * Adds topMargin to the bottom margin, with the same false cases as setTopMargin.
     */
    public static boolean increaseBottomMargin(int id, int topMargin, Activity activity) {
        if (activity == null) return false;
        View view = activity.findViewById(id);
        if (view == null) return false;
        ViewGroup.LayoutParams param = view.getLayoutParams();
        if (!(param instanceof ViewGroup.MarginLayoutParams))
            return false;
        ViewGroup.MarginLayoutParams par = (ViewGroup.MarginLayoutParams) param;
        par.bottomMargin += topMargin;
        return true;
    }

    /**
     * Walks the ContextWrapper chain, for example a theme wrapper around an activity, until it
     * finds a BaseActivity. It returns null when the chain ends without one. The getActivity,
     * getEditActivity and getHomeActivity methods below work the same way for their types.
     */
    public static BaseActivity getBaseActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof BaseActivity) {
                return (BaseActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static Activity getActivity(View view) {
        if (view == null) return null;
        return getActivity(view.getContext());
    }

    public static EditActivity getEditActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof EditActivity) {
                return (EditActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static EditActivity getEditActivity(View view) {
        if (view == null) return null;
        return getEditActivity(view.getContext());
    }

    public static HomeActivity getHomeActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof HomeActivity) {
                return (HomeActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Reads a field by name through reflection from the fields declared by object's runtime class;
     * setAccessible lets private fields be read. A null object, an empty name or any reflection
     * failure gives null. The cast to T is unchecked, so a wrong type surfaces as a
     * ClassCastException at the caller.
     */
    public static <T> T getField(String fieldName, Object object) {
        if (object == null) return null;
        try {
            if (TextUtils.isEmpty(fieldName)) return null;
            Class<?> clazz = object.getClass();
            Field field = clazz.getDeclaredField(fieldName);
            if (field == null) {
                field = clazz.getField(fieldName);
            }
            field.setAccessible(true);
            return (T) field.get(object);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Counts the activities that can handle intent; 0 means startActivity would fail. It also
     * returns 0 if the query throws.
     */
    public static int getCompatibilityApps(Context context, Intent intent) {
        int res = 0;
        try {
            PackageManager packageManager = context.getPackageManager();

            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            res = activities.size();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return res;
    }

    public static String getHttpFromContent(String value) {
        if (TextUtils.isEmpty(value)) return value;
        if (value.contains("/http://"))
            return value.replaceAll(".*http://", "http://");
        if (value.contains("/https://"))
            return value.replaceAll(".*https://", "https://");

        else if (value.contains("/file://"))
            return value.replaceAll(".*file://", "file://");
        else if (value.startsWith("content://com.android.gallery3d.filtershow.provider.SharedImageProvider/image/"))
            return value.replace("content://com.android.gallery3d.filtershow.provider.SharedImageProvider/image/", "file://");

        return value;
    }

    public static String getPathFromURI(Context context, Uri contentUri) {
        String res;
        if (contentUri == null)
            return "";
        if (context == null)
            return "";

        if (contentUri.toString().startsWith("content://")) {
            Cursor cursor = null;
            try {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                res = cursor.getString(column_index);

                if (TextUtils.isEmpty(res))
                    res = getHttpFromContent(contentUri.toString());
            } catch (Throwable e) {
                e.printStackTrace();
                res = getHttpFromContent(contentUri.toString());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return res;
        } else if (contentUri.toString().startsWith("file://")) {
            return contentUri.toString().replaceAll("file://", "");
        }
        return getHttpFromContent(contentUri.toString());
    }

    /**
     * Returns atan2(MSKEW_X, MSCALE_X) in radians, and 0 for a null matrix. For a matrix built
     * with setRotate(θ), MSKEW_X holds -sin θ, so the result is -θ in radians.
     */
    public static final double getRotate(Matrix target) {
        if (target == null) return 0;
        float[] matrixValues = new float[10];
        target.getValues(matrixValues);

        return Math.atan2(matrixValues[Matrix.MSKEW_X], matrixValues[Matrix.MSCALE_X]);
    }

    /**
     * Wraps degrees into [0, 360), for example -30 becomes 330 and 720 becomes 0. The loops step
     * 360 at a time, so huge magnitudes take many iterations.
     */
    public static final double normalizeAngle(double angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }

        return angle;
    }

    /**
     * Returns the signed shortest difference angle1 - angle2 in degrees, within about ±180. For
     * example, 350 and 10 give a raw 340, which is swapped for 340-360 = -20 because that has the
     * smaller magnitude.
     */
    public static final double angleMinDiff(double angle1, double angle2) {
        angle1 = normalizeAngle(angle1);
        angle2 = normalizeAngle(angle2);

        double value = angle1 - angle2;
        if (Math.abs(value) > Math.abs(value + 360)) {
            value += 360;
        }
        if (Math.abs(value) > Math.abs(value - 360)) {
            value -= 360;
        }
        return value;
    }

    /**
     * For positive max the result lies in 0..max-1, since Math.random() is below 1.0.
     */
    public static int randomInt(int max) {
        return (int) (Math.random() * max);
    }

    /**
     * Linear interpolation: t=0 gives minV, t=1 gives maxV, and t outside [0,1] extrapolates.
     */
    public static float range(double t, double minV, double maxV) {
        return (float) ((maxV - minV) * t + minV);
    }

    /**
     * Maps t from the original range onto [minV, maxV] using the absolute distance from
     * originalMinV. For example, t=5 on 0..10 gives fraction 0.5. Because of the absolute value,
     * t=-5 also gives 0.5, mirroring values below the start.
     */
    public static float range(double t, double originalMinV, double originalMaxV, double minV, double maxV) {
        t = (Math.abs(t - originalMinV))
                /
                (Math.abs(originalMaxV - originalMinV));
        return range(t, minV, maxV);
    }

    /**
     * Like the range overload above but keeps the sign of t - originalMinV, so t=-5 on 0..10 gives
     * fraction -0.5 and extrapolates below minV.
     */
    public static float rangeNoAbs(double t, double originalMinV, double originalMaxV, double minV, double maxV) {
        t = (t - originalMinV)
                /
                (Math.abs(originalMaxV - originalMinV));
        return range(t, minV, maxV);
    }

    public static float range(float t, float minV, float maxV) {
        return (maxV - minV) * t + minV;
    }

    /**
     * Same interpolation as range, but an instance method returning double.
     */
    public double average(double from, double to, double t) {
        return from + (to - from) * t;
    }

    /**
     * Colours the status bar on Lollipop and later; on older versions it does nothing.
     */
    public static void setSystemBarColor(int color, AppCompatActivity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = act.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * The message/rfc822 type narrows the chooser to email apps; the chooser has no title.
     */
    public static void sendEmail(String email, String subject, String text, Context context) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(i, null));
    }

    public static void showBrowser(String url, Context context) {
        try {
            if (TextUtils.isEmpty(url)) return;
            if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")))
                url = "http://" + url;
            // Only the scheme is lower-cased; host, path and query keep their case.
            url = url.substring(0, url.indexOf("://")).toLowerCase() + url.substring(url.indexOf("://"));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(GenericFileProvider.getUri(url, context));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the app label as shown to the user, or "(unknown)" when the package lookup fails.
     * This label names the Pictures subfolder used by the gallery saves.
     */
    public static final String getApplicationName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai)
                : "(unknown)");
        return applicationName;
    }

    /**
     * Returns the versionName, or "uncnown" when the lookup fails.
     */
    public static String getApplicationVersion(Context context) {
        String versionName = "uncnown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getApplicationVersionCode(Context context) {
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Picks a maximum image side in pixels from the heap limit and the screen width. For a 256 MB
     * heap the memory bound is about 2657; a 1080px-wide screen gives 2160, which is smaller and
     * above 1024, so 2160 is returned. For a 64 MB heap the bound is about 1328, below 2160, so
     * 1328 is returned.
     */
    public static int getImageMaxSize(Context context) {
        long memory = Runtime.getRuntime().maxMemory() / 4;
        memory = (long) (memory * 0.10526316f);

        memory = (long) Math.sqrt(memory);

        // The screen term is twice the current width, so rotating the device changes the result.
        long screen = Utils.getDisplaySize(context).width() * 2;
        long maxSize = memory;
        if (screen < memory) {
            // When the screen term wins it never drops below 1024, for example a 480px-wide screen
            // gives 960 and returns 1024.
            maxSize = 1024;
            if (screen > 1024) maxSize = screen;
        }

        return (int) maxSize;
    }

    /**
     * Returns the same instance when it is null, recycled or already mutable; otherwise it returns
     * a mutable copy and leaves the original for the caller to recycle. A null config is copied as
     * ARGB_8888. A failed copy is reported as OutOfMemoryError.
     */
    public static Bitmap convertToMutable(Bitmap imgIn) {
        if (imgIn == null) return null;
        if (imgIn.isRecycled()) return imgIn;
        if (imgIn.isMutable()) return imgIn;

        Bitmap.Config conf = imgIn.getConfig();
        if (conf == null) {
            conf = Bitmap.Config.ARGB_8888;
        }

        Bitmap res = imgIn.copy(conf, true);

        if (res == null || res.isRecycled()) throw new OutOfMemoryError("On ConvertToMutable");

        return res;
    }

    /**
     * Reads a width×height block of the current GL framebuffer into an ARGB_8888 Bitmap. It must
     * run on the thread that owns the GL context.
     */
    public static Bitmap saveGlPixels(int x, int y, int width, int height, GL10 gl) {
        // The buffer holds y + height rows because glReadPixels below starts at row 0 rather than
        // at y. The loop then skips the first y rows and uses the next height rows in GL
        // coordinates.
        int b[] = new int[(y + height) * width];
        int bt[] = new int[width * height];
        IntBuffer ib = IntBuffer.wrap(b);
        ib.position(0);
        gl.glReadPixels(x, 0, width, y + height, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, ib);

        // swap red and blue channels and flip the image vertically
        for (int i = 0, k = 0; i < height; i++, k++) {
            for (int j = 0; j < width; j++) {
                int pix = b[(y + i) * width + j];
                // GL returns bytes in RGBA order, which read as an int swap the red and blue bytes
                // compared to Android's ARGB. For example, 0x11223344 becomes 0x11443322 while the
                // 0xff00ff00 bytes stay in place.
                int pb = (pix >> 16) & 0xff;
                int pr = (pix << 16) & 0x00ff0000;
                int swapped = (pix & 0xff00ff00) | pr | pb;
                // GL rows start at the bottom, so GL row i lands in bitmap row height-1-i to turn
                // the image right side up.
                bt[(height - k - 1) * width + j] = swapped;
            }
        }

        return Bitmap.createBitmap(bt, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Names the file after the md5 of the current millis, so each call writes a new JPEG into the
     * app's Pictures folder.
     */
    public static File saveImageToGallery(Bitmap bm, Context context) {
        return saveImageToGallery(getApplicationName(context), "IMG_" + Utils.md5("" + System.currentTimeMillis() + "") + ".jpg", bm, context);
    }

    /**
     * Only builds the File, without creating anything. The name is the md5 of path, so saving the
     * same source path again targets the same gallery file. JPEG gets .jpg and every other format
     * gets .png.
     */
    public static File saveImageToGalleryFile(String path, Context context, Bitmap.CompressFormat format) {
        String dir = getApplicationName(context);
        String fileName = "IMG_" + Utils.md5(path) + (format == Bitmap.CompressFormat.JPEG ? ".jpg" : ".png");
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(cameraDir, dir + "/" + fileName);
        return file;
    }

    /**
     * Writes bm in the given format and quality to the file from saveImageToGalleryFile and
     * registers it in the gallery. It returns null when compress reports failure and throws
     * FileNotFoundException when the file cannot be opened.
     */
    public static File saveImageToGalleryUnsafe(String path, Bitmap bm, Context context, Bitmap.CompressFormat format, int quality) throws FileNotFoundException {
        File file = saveImageToGalleryFile(path, context, format);
        file.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(file);
        boolean compressed;
        try {
            compressed = bm.compress(format, quality, outputStream);
        } finally {
            closeStream(outputStream);
        }
        if (compressed) {
            addImageToGallery(file, context);
            return file;
        }
        return null;
    }

    /**
     * @param dir      directory in ExternalStoragePublicDirectory
     * @param fileName file title
     * @param bm
     * @param context
     * @return saved file or null
     */
    public static File saveImageToGallery(String dir, String fileName, Bitmap bm, Context context) {
        File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(cameraDir, dir + "/" + fileName);
        // Any failure, including a missing storage permission, is printed and turned into a null
        // return.
        try {
            file.getParentFile().mkdirs();
            FileOutputStream outputStream = new FileOutputStream(file);
            boolean compressed;
            try {
                compressed = bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } finally {
                closeStream(outputStream);
            }
            if (compressed) {
                Utils.addImageToGallery(file, context);
                return file;
            }
            return null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the largest rect with child's aspect ratio that fits inside parent, centred on
     * parent. For parent 100×50 and child 20×20, scale = min(5, 2.5) = 2.5, giving a 50×50 square
     * in the middle. A child with zero width or height gives null.
     */
    public static RectF getInnerRect(RectF parent, RectF child) {
        if (parent == null) return null;
        if (child == null) return null;
        if (child.width() == 0 || child.height() == 0) return null;

        float scale = 1.0f * Math.min(1.0f * parent.width() / child.width(), 1.0f * parent.height() / child.height());

        float width = 1.0f * child.width() * scale;
        float height = 1.0f * child.height() * scale;

        RectF result = new RectF(parent.centerX() - width / 2.0f, parent.centerY() - height / 2.0f, parent.centerX() + width / 2.0f, parent.centerY() + height / 2.0f);
        return result;
    }

    /**
     * Fits parent into child with centring, then maps child back through the inverse. The result
     * covers parent with child's aspect ratio: parent (0,0,100,50) and child (0,0,20,20) give
     * (0,-25,100,75). If parent has zero size the forward matrix is singular and invert leaves r
     * as a copy of m.
     */
    public static RectF getOuterRect(RectF parent, RectF child) {
        if (parent == null) return null;
        if (child == null) return null;
        if (child.width() == 0 || child.height() == 0) return null;

        Matrix m = new Matrix();
        m.setRectToRect(parent, child, Matrix.ScaleToFit.CENTER);

        Matrix r = new Matrix(m);
        m.invert(r);

        RectF result = new RectF(child);
        r.mapRect(result);

        return result;
    }

    /**
     * Same cover result as getOuterRect, computed directly: scale = max of the two ratios, for
     * example parent 100×50 and child 20×20 give scale 5 and a 100×100 rect centred on parent.
     */
    public static RectF getOuterRect2(RectF parent, RectF child) {
        if (parent == null) return null;
        if (child == null) return null;
        if (child.width() == 0 || child.height() == 0) return null;

        float scale = 1.0f * Math.max(1.0f * parent.width() / child.width(), 1.0f * parent.height() / child.height());

        float width = 1.0f * child.width() * scale;
        float height = 1.0f * child.height() * scale;

        RectF res = new RectF(parent.centerX() - width / 2.0f, parent.centerY() - height / 2.0f, parent.centerX() + width / 2.0f, parent.centerY() + height / 2.0f);
        return res;
    }

    /**
     * FILL stretches each axis independently, so the aspect ratio is not kept.
     */
    public static Matrix getMatrixRectToRect(RectF src, RectF dst) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
        return matrix;
    }


    /**
     * Maps dst-sized content so that it covers src. With src 200×100 and dst 100×100, scale =
     * max(2, 1) = 2, dx = 0, dy = round(-50) = -50, so the 200×200 result is shifted up by half
     * the overflow.
     */
    public static Matrix getMatrixRectToRectCenterCrop(RectF src, RectF dst) {
        Matrix matrix = new Matrix();
        float scale;

        // Always scale up or down to fit target rect
        scale = Math.max(src.width() / dst.width(), src.height() / dst.height());
        float dx = Math.round((src.width() - dst.width() * scale) * 0.5f);
        float dy = Math.round((src.height() - dst.height() * scale) * 0.5f);

        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    /**
     * Maps dst-sized content inside src without enlarging it. If dst fits both ways the scale
     * stays 1 and it is only centred; otherwise it shrinks by the smaller ratio. For src 200×100
     * and dst 400×100, scale = 0.5, dx = 0, dy = 25.
     */
    public static Matrix getMatrixRectToRectCenterInside(RectF src, RectF dst) {
        Matrix matrix = new Matrix();
        float scale;

        // Scale down inside of target rect
        if (dst.width() <= src.width() && dst.height() <= src.height()) {
            scale = 1.0f;
        } else {
            scale = Math.min(src.width() / dst.width(), src.height() / dst.height());
        }

        float dx = Math.round((src.width() - dst.width() * scale) * 0.5f);
        float dy = Math.round((src.height() - dst.height() * scale) * 0.5f);

        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, dy);

        return matrix;
    }

    public static PointF getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
    }

    public static float getMatrixScaleX(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public static float getMatrixScaleY(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_Y];
    }

    public static PointF getMatrixTranslate(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    public static float[] getMatrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * If matrix is singular, invert leaves the result unchanged, so the identity matrix is
     * returned.
     */
    public static Matrix invertMatrix(Matrix matrix) {
        Matrix inverted = new Matrix();
        matrix.invert(inverted);
        return inverted;
    }

    // applies only the scale/skew part of the matrix, translation is ignored
    public static float[] mapPoint(Matrix matrix, float x, float y) {
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[]{values[Matrix.MSCALE_X] * x + values[Matrix.MSKEW_X] * y, values[Matrix.MSKEW_Y] * x + values[Matrix.MSCALE_Y] * y};
    }

    /**
     * Transforms the points array in place as x,y pairs; the array length must be even.
     */
    public static void mapPoints(Matrix matrix, float[] points) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            matrix.mapPoints(points);
            return;
        }
        for (int i = 0; i < points.length; i += 2) {
            float[] mapped = mapPoint(matrix, points[i], points[i + 1]);
            points[i] = mapped[0];
            points[i + 1] = mapped[1];
        }
    }

    /**
     * Returns a rect with the given width/height ratio, centred in source and using its full width
     * or full height. For source 200×100 and ratio 1, the full-width height would be 200 > 100, so
     * it uses full height: 100 wide, centred horizontally.
     */
    public static RectF getRectWithProportionIside(RectF source, float aspectRatio) {

        float ch = source.height();
        float cw = source.width();
        RectF result = new RectF();
        float nw1 = cw / aspectRatio;
        float nw2 = ch * aspectRatio;


        if (nw1 <= ch) {
            result.left = source.left;
            result.right = source.right;
            result.top = source.centerY() - nw1 / 2.0f;
            result.bottom = source.centerY() + nw1 / 2.0f;
        } else if (nw2 <= cw) {
            result.top = source.top;
            result.bottom = source.bottom;
            result.left = source.centerX() - nw2 / 2.0f;
            result.right = source.centerX() + nw2 / 2.0f;
        }

        return result;
    }

    /**
     * Reads the framework's status_bar_height dimension by name; 0 when the resource does not
     * exist.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Same name lookup for navigation_bar_height. The value is the configured bar size, whether or
     * not the bar is currently shown.
     */
    public static final int getNavigationPanelHeight(Context context) {
        final Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }


    /**
     * Returns the vector from point 2 to point 1, i.e. p1 - p2.
     */
    public static double[] vectorByDots(double p1x, double p1y, double p2x, double p2y) {
        return new double[]{p1x - p2x, p1y - p2y};
    }

    /**
     * Same as vectorByDots for PointF input, with null returned when either point is null.
     */
    public static double[] vectorByPoints(PointF p1, PointF p2) {
        if (p1 == null || p2 == null) return null;
        return new double[]{p1.x - p2.x, p1.y - p2.y};
    }

    public static double[] vectorSum(double[] a, double[] b) {
        return new double[]{a[0] + b[0], a[1] + b[1]};
    }

    public static double vectorLength(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1]);
    }

    public static double[] vectorNegative(double[] a) {
        return new double[]{-a[0], -a[1]};
    }

    /**
     * Cosine of the angle between two vectors, as the dot product divided by both lengths. A
     * zero-length vector yields NaN or infinity.
     */
    public static double vectorAngleCos(double[] p1, double[] p2) {
        return Utils.vectorMultiply(p1, p2) / Utils.vectorLength(p1) / Utils.vectorLength(p2);
    }

    /**
     * Scales the vector to length 1; a zero vector yields NaN components.
     */
    public static double[] vectorNormal(double[] a) {
        double len = vectorLength(a);
        return new double[]{a[0] / len, a[1] / len};
    }

    public static double[] vectorMultiply(double[] a, double m) {
        return new double[]{a[0] * m, a[1] * m};
    }

    public static double vectorMultiply(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    public static double[] vectorSubtraction(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1]};
    }

}
