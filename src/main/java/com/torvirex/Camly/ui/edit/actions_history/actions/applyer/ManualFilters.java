/*
 * Implements the effects handled outside the GPU and RenderScript paths, chosen by type name:
 * in-place drawing, a composite HDR preset, native CImg diffusion run through temporary PNG files,
 * a RenderScript tensor filter with its own context, and normal-mode texture blending. applyManual
 * returns null for anything it doesn't handle, which FilterApplyer takes as the cue to try its
 * other engines. rotateTexture fits a blend texture to the target by rotating, flipping, cropping
 * or tiling it, recycling each intermediate it replaces. getOutputMediaFile builds paths inside a
 * hidden cache folder.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.valneria.android.filters.scripts.ScriptC_rgb2lab;
import com.valneria.android.filters.scripts.ScriptC_tensorFilter_sub;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.view.adjust.DrawProcess;
import com.torvirex.Camly.ui.edit.view.adjust.lowpoly.LowPolyHelper;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.Rotation;

import ru.zenberen.cimg.CImg;

public class ManualFilters {

    /**
     * The result may be the same bitmap changed in place (lowpoly, tensorFilter, blend) or a new
     * bitmap (hdr_nature, the CImg effects); the caller recycles the input only in the second
     * case.
     */
    public static Bitmap applyManual(Effect effect, Bitmap bitmap, Context context, Bitmap bitmapOrig){

        if ("lowpoly".equalsIgnoreCase(effect.getType())) {
            // Without triangles the bitmap is returned untouched, and the effect still counts as
            // handled.
            if (effect.lowPolyTriangles != null) {
                LowPolyHelper helper = new LowPolyHelper();
                helper.drawTriangles01(bitmap, effect.lowPolyTriangles);
            }
            return bitmap;
        }

        if ("dots".equalsIgnoreCase(effect.getType())) {
            effect.getValueFloat();

            DrawProcess drawProcess = new DrawProcess(bitmap);
            drawProcess.exec();

            return drawProcess.getResult();
        }

        if ("hdr_nature".equalsIgnoreCase(effect.getType())) {

            // The effect's single value scales six sub-effects; a value of 1.0 gives
            // hdr_for_nature 0.5, clarity 0.3, exposure 0.15, brightness2 0.15, contrast2 0.2 and
            // fade 0.2.
            Filter filter = new Filter();
            filter.setName("");
            filter.getEffects().add(new Effect("hdr_for_nature", effect.getValueFloat() * 0.5));
            filter.getEffects().add(new Effect("clarity", effect.getValueFloat() * 0.3));
            filter.getEffects().add(new Effect("exposure", effect.getValueFloat() * 0.15));
            filter.getEffects().add(new Effect("brightness2", effect.getValueFloat() * 0.15));
            filter.getEffects().add(new Effect("contrast2", effect.getValueFloat() * 0.2));
            filter.getEffects().add(new Effect("fade", effect.getValueFloat() * 0.2));
            // Preset mode plus bitmapOrig makes the sub-effects read the original image, and
            // running on a copy leaves the input for the caller to recycle.
            return new FilterApplyer(true, bitmapOrig)
                    .applayFilter(filter, bitmap.copy(Bitmap.Config.ARGB_8888, true), context, false);
        }

        if ("anisotropicBlur".equalsIgnoreCase(effect.getType())) {
            float value = effect.getValueFloat();
            Bitmap bitmapOut;

            // A timestamp plus a random number keeps temporary names from colliding between runs
            // that start close together.
            String fileIn = Utils.getOutputMediaFileHash("in" + System.currentTimeMillis() + Utils.randomInt(10000) + ".png", context).getAbsolutePath();
            String fileOut = Utils.getOutputMediaFileHash("out" + System.currentTimeMillis() + Utils.randomInt(10000) + ".png", context).getAbsolutePath();

            try {
                FileOutputStream out = new FileOutputStream(fileIn);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // The strength argument is the effect value times about 4, so a value of 0.5 passes
            // roughly 2.0.
            CImg.blurAnisotropic(fileIn, fileOut, 1040, 0.7f, 1f, (value * 1.9999999f)*2.0f, 10, 0.79999995f, 30f, 2f, 0, 1);
            // Decoded mutable: a paint mask is drawn onto the result (AdjustAction.applyWithOOM).
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            // decodeFile returns null when the native step left no readable output, and that null
            // sends FilterApplyer to its other engines.
            bitmapOut = BitmapFactory.decodeFile(fileOut, options);

            // Both temporary files are removed once the result is decoded, since the result is
            // then held in memory.
            new File(fileIn).delete();
            new File(fileOut).delete();
            return bitmapOut;
        }

        if ("DiffusionTensor".equalsIgnoreCase(effect.getType())) {
            float value = effect.getValueFloat();
            Bitmap bitmapOut;

            String fileIn = Utils.getOutputMediaFileHash("in" + System.currentTimeMillis() + Utils.randomInt(10000) + ".png", context).getAbsolutePath();
            String fileOut = Utils.getOutputMediaFileHash("out" + System.currentTimeMillis() + Utils.randomInt(10000) + ".png", context).getAbsolutePath();

            try {
                FileOutputStream out = new FileOutputStream(fileIn);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            // Same file round trip as anisotropicBlur, using the diffusion-tensor native routine;
            // the strength is again about four times the value.
            CImg.diffusionTensors(fileIn, fileOut, 1040, 0.7f, 1f, (value * 1.9999999f)*2.0f, 10, 1f);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            bitmapOut = BitmapFactory.decodeFile(fileOut, options);

            new File(fileIn).delete();
            new File(fileOut).delete();
            return bitmapOut;
        }

        if ("tensorFilter".equalsIgnoreCase(effect.getType())) {
            RenderScript rs = null;
            try {
                rs = RenderScript.create(context);
                Allocation in = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation out = Allocation.createTyped(rs, in.getType());
                ScriptC_rgb2lab rgb2lab = new ScriptC_rgb2lab(rs);
                // The two scripts run in order on the same pair of allocations, and the content of
                // out is then copied back into the bitmap.
                rgb2lab.invoke_filter(rgb2lab, in, out);

                float value = effect.getValueFloat();
                ScriptC_tensorFilter_sub sub = new ScriptC_tensorFilter_sub(rs);
                sub.set_inTexture(in);
                // The radius scales with the larger side: a value of 0.01 on a 4000×3000 image
                // gives 40 pixels, and any result below 1 is raised to 1.
                int radius = (int) (value * Math.max(bitmap.getWidth(), bitmap.getHeight()));
                if (radius <= 0) radius = 1;

                sub.set_radius(radius);
                sub.invoke_filter(sub, in, out);

                out.copyTo(bitmap);

                in.destroy();
                out.destroy();
                sub.destroy();
                rgb2lab.destroy();
                return bitmap;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (rs != null) {
                    rs.destroy();
                }
            }
        }

        //blend
        if ("blend".equalsIgnoreCase(effect.getType())) {
            // A layer that is already a file: URI is used as it is; any other layer is resolved
            // through FilterStorage and turned into a file URI for ImageLoader.
            String localPath = "file://" + FilterStorage.getFilterFile(effect.getLayer(), context).getAbsolutePath();
            if (effect.getLayer() != null && effect.getLayer().startsWith("file:/")) {
                localPath = effect.getLayer();
            }

            Bitmap tempTexture;
            if (bitmap == null || bitmap.isRecycled()) {
                tempTexture = ImageLoader.getInstance().loadImageSync(localPath);
            } else {
                tempTexture = ImageLoader.getInstance().loadImageSync(localPath, new ImageSize(bitmap.getWidth(), bitmap.getHeight()));
            }

            if (tempTexture == null || tempTexture.isRecycled()) {
                // Thrown as an Error so it gets past handlers that catch only Exception;
                // FilterApplyer.applyEffect catches Throwable and falls back to RenderScript or
                // GPU.
                throw new OutOfMemoryError("Unable to load texture from " + localPath);
            }


            // The vertical flip flag is inverted before the call, and rotateTexture consumes
            // tempTexture and may recycle it.
            final Bitmap texture = rotateTexture(
                    tempTexture,
                    effect.getLayerRotation(),
                    effect.isLayerFlipHorizontal(),
                    !effect.isLayerFlipVertical(),
                    effect.isCropable(),
                    bitmap,
                    effect.getContentMode());

            if (texture == null || texture.isRecycled()) {
                throw new OutOfMemoryError("Unable to load texture from " + localPath);
            }
            // Only normal mode is drawn here; other modes leave the block, and the method returns
            // null so that RenderScript or the GPU handles them.
            if ("normal".equalsIgnoreCase(effect.getMode())) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);

                final Canvas canvas = new Canvas(bitmap);
                final android.graphics.Rect imageRect = new android.graphics.Rect(0, 0, texture.getWidth(), texture.getHeight());
                final android.graphics.Rect surfaceRect = new android.graphics.Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

                // The texture is stretched over the whole bitmap with filtering, so any aspect
                // mismatch left by rotateTexture shows as distortion.
                canvas.drawBitmap(texture, imageRect, surfaceRect, paint);

                texture.recycle();
                return bitmap;
            }
        }

        return null;
    }

    public static File getOutputMediaFile(String name, Context context) {
        // Resolves an undo folder inside the app's own cache folder named undo, and returns null
        // when that folder cannot be created.
        File mediaStorageDir = StorageUtils.getOwnCacheDirectory(context, "undo", true);

        File mediaStorageDir2 = new File(mediaStorageDir, "undo");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir2.exists()) {
            if (!mediaStorageDir2.mkdirs()) {
                return null;
            }
        }

        try {
            // An empty .nomedia file tells Android's media scanner to skip the folder; a failure
            // to create it is only logged.
            String nomediafile = mediaStorageDir2.getPath() + File.separator + ".nomedia";
            File nomediaf = new File(nomediafile);
            if (!nomediaf.exists()) {
                nomediaf.createNewFile();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Create a media file name
        return new File(mediaStorageDir2.getPath() + File.separator + name);
    }

    public static Bitmap rotateTexture(Bitmap bitmap, Rotation rotation,
                                       boolean flipHorizontal, boolean flipVertical, boolean isCropable,
                                       Bitmap target, String contentMode) {
        final Matrix rotateMatrix = new Matrix();

        // ROTATION_90 maps to 270 degrees and ROTATION_270 maps to 90; any other value leaves the
        // texture unrotated.
        switch (rotation) {
            case ROTATION_90:
                rotateMatrix.postRotate(270);
                break;

            case ROTATION_180:
                rotateMatrix.postRotate(180);
                break;

            case ROTATION_270:
                rotateMatrix.postRotate(90);
                break;
        }

        if (flipHorizontal) {
            rotateMatrix.postScale(-1, 1);
        }

        if (flipVertical) {
            rotateMatrix.postScale(1, -1);
        }

        // A new bitmap is made only when the matrix changes something, and the input is recycled
        // once it is replaced, so callers must not reuse the bitmap they pass in.
        if (!rotateMatrix.isIdentity()) {
            final Bitmap ret = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotateMatrix, true);

            if (ret != bitmap) {
                bitmap.recycle();
                bitmap = ret;
            }
        }

        if (isCropable || "aspect_fill".equalsIgnoreCase(contentMode)) {
            final RectF textureRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF targetRect = new RectF(0, 0, target.getWidth(), target.getHeight());

            final Matrix rectMatrix = new Matrix();

            // Fits the target's aspect ratio centred inside the texture: a 1000×1000 texture and a
            // 400×200 target give the region (0, 250)–(1000, 750), which is then cut out.
            rectMatrix.setRectToRect(targetRect, textureRect, Matrix.ScaleToFit.CENTER);
            rectMatrix.mapRect(targetRect);

            Rect roundedRect = new Rect();
            // Rounding inward keeps the crop rectangle inside the texture, so createBitmap's
            // bounds check passes.
            roundedRect.left = (int) Math.ceil(targetRect.left);
            roundedRect.top = (int) Math.ceil(targetRect.top);
            roundedRect.right = (int) Math.floor(targetRect.right);
            roundedRect.bottom = (int) Math.floor(targetRect.bottom);

            final Bitmap ret = Bitmap.createBitmap(bitmap, roundedRect.left, roundedRect.top, roundedRect.width(), roundedRect.height());

            if (ret != bitmap) {
                bitmap.recycle();
                bitmap = ret;
            }
        }

        if ("tiling".equalsIgnoreCase(contentMode)) {
            final Bitmap ret = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(ret);

            // Column and row counts round up so the grid covers the target: a 1000-pixel-wide
            // target and a 300-pixel texture need 4 columns, and the canvas clips the last one.
            for (int i = 0; i < Math.ceil(ret.getWidth() * 1f / bitmap.getWidth()); i++) {
                for (int j = 0; j < Math.ceil(ret.getHeight() * 1f / bitmap.getHeight()); j++) {
                    c.drawBitmap(bitmap, bitmap.getWidth() * i, bitmap.getHeight() * j, null);
                }
            }

            if (ret != bitmap) {
                bitmap.recycle();
                bitmap = ret;
            }
        }

        if ("fill".equalsIgnoreCase(contentMode)) {

        }

        return bitmap;
    }
}
