/*
 * Builds a blurred background drawable from the image at uri or, when uri is empty, from the
 * bitmap passed in. The source is scaled down first, then blurred with RenderScript's intrinsic
 * blur, and the Blur helper is used if RenderScript fails. The result is wrapped in a
 * SizedBitmapDrawable, and removeFiles deletes the undo file named by uri.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.view.adjust.Blur;
import com.torvirex.Camly.ui.edit.view.design.instasize.SizedBitmapDrawable;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BlurDrawableData {
    private String uri = "";
    private double blurPercent = 1.0;

    private transient DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .extraForDownloader("initialLoadCollage")
            .build();

    /**
     * Only scales when both sides exceed 1000. Taking the larger ratio brings the shorter side to
     * 1000: 4000x2000 gives max(0.25, 0.5) = 0.5, so 2000x1000. On any Throwable, the input is
     * returned.
     */
    private Bitmap scaleDownBitmap(Bitmap bitmap, boolean recycle) {

        try {
            if (bitmap.getWidth() > 1000 && bitmap.getHeight() > 1000) {

                float scaleX = 1000 / ((float) bitmap.getWidth());
                float scaleY = 1000 / ((float) bitmap.getHeight());

                float scale = Math.max(scaleX, scaleY);

                int newWidth = (int) (((float) bitmap.getWidth()) * scale);
                int newHeight = (int) (((float) bitmap.getHeight()) * scale);

                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

                // The original is recycled only when it was loaded here and a distinct scaled copy
                // exists, so the caller's bitmap is never recycled.
                if (recycle) {
                    if (newBitmap != null && !newBitmap.isRecycled() && newBitmap != bitmap) {
                        bitmap.recycle();
                    }
                }

                bitmap = newBitmap;
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    public Drawable getDrawable(Context context, Bitmap inBitmap){
        Bitmap bitmap = inBitmap;
        boolean bAsset = false;

        if(!TextUtils.isEmpty(uri) ){
            bitmap = ImageLoader.getInstance().loadImageSync(uri, options);
            bAsset = true;
        }

        // With blurPercent 0 or below, the bitmap is returned unblurred and unscaled.
        if( blurPercent > 0.0) {

            Bitmap srcBitmap = scaleDownBitmap(bitmap, bAsset);
            RenderScript rs = null;

            try {
                Bitmap newBitmap = srcBitmap.copy(Bitmap.Config.ARGB_8888, true);
                rs = RenderScript.create(context);
                ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

                Allocation tmpIn = Allocation.createFromBitmap(rs, srcBitmap);
                Allocation tmpOut = Allocation.createFromBitmap(rs, newBitmap);

                // The radius is a fraction of the shorter side, capped at 25, the largest radius
                // ScriptIntrinsicBlur accepts; 0.01 on 1000 px gives 10.
                float radius = (float) (blurPercent * Math.min(srcBitmap.getWidth(), srcBitmap.getHeight()));
                if (radius > 25f) {
                    radius = 25f;
                }

                theIntrinsic.setRadius(radius);
                theIntrinsic.setInput(tmpIn);
                theIntrinsic.forEach(tmpOut);
                tmpOut.copyTo(newBitmap);
                tmpIn.destroy();
                tmpOut.destroy();
                theIntrinsic.destroy();

                // Frees the scaled intermediate only when it differs from both the unscaled input
                // and the output.
                if (srcBitmap != bitmap && srcBitmap != newBitmap && srcBitmap != null && !srcBitmap.isRecycled()) {
                    srcBitmap.recycle();
                }
                bitmap = newBitmap;

            } catch (RSRuntimeException e) {
                BaseAction.logRsException(context, e);
                e.printStackTrace();
                // Falls back to the Blur helper on the same scaled source, and frees that source
                // if a new bitmap came back.
                Bitmap newBitmap2 = Blur.blurUnSafePercent(srcBitmap, blurPercent);
                if (newBitmap2 != null && newBitmap2 != srcBitmap && !newBitmap2.isRecycled()) {
                    Utils.resycle(srcBitmap);
                }
                bitmap = newBitmap2;
            } finally {
                // Destroys the RenderScript context whether or not the blur succeeded.
                if (rs != null) {
                    rs.destroy();
                }
            }
        }

        return new SizedBitmapDrawable(context.getResources(), bitmap, 0.0, null);
    }

    public void removeFiles() {
        Utils.removeFileFromUndo(uri);
    }

    public void setBlurPercent(double blurPercent) {
        this.blurPercent = blurPercent;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
