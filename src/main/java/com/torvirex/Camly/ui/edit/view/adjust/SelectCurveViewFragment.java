/*
 * Lets the user pick a reference image from the gallery or the camera and turns three fixed pixel
 * rows of it into per-channel tone curves, which are shown live in the preview and used again when
 * the edit is applied. initMaskFilter puts a tone-curve filter on the preview and wires the button
 * to choiceImage. The picker result comes back through onActivityResult, is resolved to a file
 * path, loaded asynchronously and passed to updateCurve. The four point arrays are shared state:
 * updateCurve fills them, and the AdjustAction from applyFilterChild copies them when it runs,
 * first through RenderScript and, on RSRuntimeException, through GPUImage.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tormeren.ToneCurveFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class SelectCurveViewFragment extends BasePercentViewFragment implements EditActivity.OnActivityResultListener {
    /**
     * Request codes for the two picker intents, drawn once per instance; onActivityResult matches
     * results against these values.
     */
    private int requestCaptureImage = Utils.randomInt(65000);
    private int requestPickImage = Utils.randomInt(65000);
    /**
     * Output URI of the pending camera capture. It is also kept in the application's global
     * storage under "photoUriTemp", so onUriSelectedFromCamera can recover it when this field is
     * null.
     */
    private Uri photoUriTemp;
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
    /**
     * One point per input level 0..255 for each curve. The slots stay empty until updateCurve
     * fills them from a loaded image.
     */
    private PointF[] rgbPoints = new PointF[256];
    private PointF[] redPoints = new PointF[256];
    private PointF[] greenPoints = new PointF[256];
    private PointF[] bluePoints = new PointF[256];

    /**
     * Tone-curve filter on the preview gpuImage. It is created in initMaskFilter and used by
     * updateCurve, so updateCurve needs initMaskFilter to have run first.
     */
    private GPUImageToneCurveFilter filter;

    public SelectCurveViewFragment(Context context) {
        super(context);
    }

    public SelectCurveViewFragment(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public SelectCurveViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Contrast";
    }

    protected int getBaseLayout() {
        return R.layout.view_edit_lights_select_curve;
    }

    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_contrast);
    }

    @Override
    public void initMaskFilter() {
        super.initMaskFilter();
        filter=new GPUImageToneCurveFilter();
        gpuImage.setFilter(filter);
        findViewById(R.id.button2).setOnClickListener(v -> {
            choiceImage();
        });
        this.activity.addOnActivityResult(this);
    }

    private void choiceImage() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.edit_collage_image_choice_title);
        dialog.setItems(new String[]{getContext().getString(R.string.edit_collage_image_choice_gallery), getContext().getString(R.string.edit_collage_image_choice_cam)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) { //gallery
                    // A failure to launch the picker is logged and reported with a toast instead
                    // of escaping the dialog callback.
                    try {
                        Utils.pickImage(requestPickImage, activity);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        try {
                            Toast.makeText(getContext(), R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (which == 1) { //cam
                    try {
                        // The target URI is stored before the result arrives, because
                        // onUriSelectedFromCamera falls back to it when the result intent carries
                        // no data URI.
                        photoUriTemp = Utils.captureImage(requestCaptureImage, activity);
                        if (photoUriTemp != null) {
                            BaseApplication.getInstance().getGlobalStorage().put("photoUriTemp", photoUriTemp);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        try {
                            Toast.makeText(getContext(), R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        dialog.show();
    }

    private void onUriSelected(Intent data) {
        Uri selectedImage = data != null ? data.getData() : null;
        if (selectedImage != null) {
            String path = Utils.getPathFromURI(this.activity, selectedImage);
            onUrlSelected(path);
        } else {
            Toast.makeText(getContext(), R.string.edit_collage_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUriSelectedFromCamera(Intent data) {
        HashMap<String, String> log = new HashMap<String, String>();
        try {
            log.put("data", "" + data);
            log.put("photoUri", "" + photoUriTemp);
            if (data != null) {
                log.put("data_uri", "" + data.getData());
                log.put("data_path", "" + Utils.getPathFromURI(getContext(), data.getData()));
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        log.put(key, "" + bundle.get(key));
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Falls back to the URI kept in global storage when this instance never set the field.
        if (photoUriTemp == null)
            photoUriTemp = (Uri) BaseApplication.getInstance().getGlobalStorage().get("photoUriTemp");
        Uri selectedImage = data != null ? data.getData() : null;
        if (selectedImage == null && photoUriTemp != null) {
            String path = photoUriTemp.toString().replaceAll("file://", "");
            onUrlSelected(path);
            Utils.copyImageToGalleryAsync(path, getContext());
            return;
        }
        if (selectedImage != null) {
            String path = Utils.getPathFromURI(this.activity, selectedImage);
            // An image returned by URI is copied to a fresh temp file and its source entry
            // deleted. path switches to the copy only if both the copy and the delete succeed;
            // otherwise the original path is loaded.
            File newFile = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), this.activity);
            String newPath = newFile != null ? newFile.getAbsolutePath() : null;
            if (newPath != null && Utils.copy(path, newPath)) {
                try {
                    this.activity.getContentResolver().delete(selectedImage, null, null);
                    path = newPath;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            onUrlSelected(path);
            Utils.copyImageToGalleryAsync(path, getContext());
        } else {
            Toast.makeText(getContext(), R.string.edit_collage_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUrlSelected(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (path.startsWith("/")) {
            path = "file://" + path;
        }
        ImageLoader.getInstance().loadImage(path, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                updateCurve(loadedImage);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results carrying one of this instance's request codes are handled; a
        // cancelled picker does nothing.
        if (requestCode == requestCaptureImage && resultCode == Activity.RESULT_OK) {
            onUriSelectedFromCamera(data);
        }
        if (requestCode == requestPickImage && resultCode == Activity.RESULT_OK) {
            onUriSelected(data);
        }
    }

    /**
     * Reads one row of pixels per channel curve, so the image must be at least 256 pixels wide and
     * 135 tall, or getPixel throws. SelectCurveRawViewFragment fills its curves here too.
     */
    static void updateCurve(Bitmap loadedImage, PointF[] rgbPoints, PointF[] redPoints, PointF[] greenPoints, PointF[] bluePoints) {
        // For input level i, x is i/255, so the 256 points span 0 to 1. The composite curve is the
        // identity. Each channel's y is that channel's value at column i of its own row: red from
        // row 27, green from row 80, blue from row 134. For example, red 255 at (128, 27) gives
        // redPoints[128] = (0.502, 1.0).
        for (int i = 0; i < 256; i += 1) {
            int color = loadedImage.getPixel(i, 27);
            rgbPoints[i] = new PointF(i / (float) (256 - 1), i / (float) (256 - 1));

            int color1 = loadedImage.getPixel(i, 80);
            redPoints[i] = new PointF(i / (float) (256 - 1), Color.red(color) / (float) (256 - 1));

            int color2 = loadedImage.getPixel(i, 134);
            greenPoints[i] = new PointF(i / (float) (256 - 1), Color.green(color1) / (float) (256 - 1));

            bluePoints[i] = new PointF(i / (float) (256 - 1), Color.blue(color2) / (float) (256 - 1));
        }
    }

    private void updateCurve(Bitmap loadedImage) {
        updateCurve(loadedImage, rgbPoints, redPoints, greenPoints, bluePoints);
        // bluePoints is set as the red control points and redPoints as the blue ones. Both apply
        // paths use the same pairing, so the preview and the applied result match. requestRender
        // redraws the preview afterwards.
        filter.setRedControlPoints(bluePoints);

        filter.setRgbCompositeControlPoints(rgbPoints);
        filter.setGreenControlPoints(greenPoints);
        filter.setBlueControlPoints(redPoints);
        gpuImage.requestRender();
    }

    /**
     * Ignores the seek bar, so the preview depends only on the curves.
     */
    @Override
    protected void updatePercentage(float percent) {

    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The action value maps the percent to -1..1, so 0.5 gives 0, but the applyWithOOM
        // override below does not read it. The point arrays are read from the fragment when the
        // action runs, not when it is created.
        return new AdjustAction("selectivecurve", getSeekBar().getPercent() * 2.0 - 1.0, this.getContext()) {

            private Bitmap applayGPUImage(Bitmap bitmap) {
                // The fallback uses its own offscreen GPUImage and filter, so the preview filter
                // is left untouched. getBitmapWithFilterApplied yields a new bitmap, and
                // deleteImage clears the image from this instance.
                GPUImage gpuImage = new GPUImage(SelectCurveViewFragment.this.getContext());
                GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
                // Curves go in as copies from clonePoints, so the filter never holds the
                // fragment's own PointF objects.
                if (rgbPoints != null && rgbPoints.length > 0) {
                    filter.setRgbCompositeControlPoints(clonePoints(rgbPoints).toArray(new PointF[0]));
                }
                if (redPoints != null && redPoints.length > 0) {
                    filter.setRedControlPoints(clonePoints(bluePoints).toArray(new PointF[0]));
                }
                if (greenPoints != null && greenPoints.length > 0) {
                    filter.setGreenControlPoints(clonePoints(greenPoints).toArray(new PointF[0]));
                }
                if (bluePoints != null && bluePoints.length > 0) {
                    filter.setBlueControlPoints(clonePoints(redPoints).toArray(new PointF[0]));
                }
                gpuImage.setFilter(filter);
                gpuImage.setImage(bitmap);
                Bitmap dst = gpuImage.getBitmapWithFilterApplied();
                recycleIfNew(bitmap, dst);
                gpuImage.deleteImage();
                return dst;
            }

            private void applayRenderScript(Bitmap bitmap) {
                RenderScript renderScript = RenderScript.create(SelectCurveViewFragment.this.getContext());
                ToneCurveFilter toneCurveFilter = null;
                Allocation inAllocation = null;
                Allocation outAllocation = null;
                try {
                    toneCurveFilter = new ToneCurveFilter(renderScript);
                    if (rgbPoints != null && rgbPoints.length > 0) {
                        toneCurveFilter.setRgbCompositeControlPoints(clonePoints(rgbPoints));
                    }
                    if (redPoints != null && redPoints.length > 0) {
                        toneCurveFilter.setRedControlPoints(clonePoints(bluePoints));
                    }
                    if (greenPoints != null && greenPoints.length > 0) {
                        toneCurveFilter.setGreenControlPoints(clonePoints(greenPoints));
                    }
                    if (bluePoints != null && bluePoints.length > 0) {
                        toneCurveFilter.setBlueControlPoints(clonePoints(redPoints));
                    }
                    toneCurveFilter.updateToneCurveTexture();

                    // The bitmap is uploaded for script use (usage 1 is USAGE_SCRIPT). The kernel
                    // writes an output allocation of the same type, and copyTo writes the result
                    // back into the same bitmap, so the curves are applied in place.
                    inAllocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
                    outAllocation = Allocation.createTyped(renderScript, inAllocation.getType());

                    toneCurveFilter.invoke_filter(toneCurveFilter, inAllocation, outAllocation);
                    outAllocation.copyTo(bitmap);
                } finally {
                    if (outAllocation != null) {
                        outAllocation.destroy();
                    }
                    if (inAllocation != null) {
                        inAllocation.destroy();
                    }
                    if (toneCurveFilter != null) {
                        toneCurveFilter.destroy();
                    }
                    renderScript.destroy();
                }
            }

            private ArrayList<PointF> clonePoints(PointF[] points) {
                ArrayList<PointF> l = new ArrayList<>();
                for (PointF p : points) {
                    l.add(new PointF(p.x, p.y));
                }
                return l;
            }

            @Override
            protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
                // Works on a mutable ARGB_8888 copy, so the caller's bitmap is never modified by
                // either path. On RSRuntimeException the error is logged and that same copy goes
                // through GPUImage, whose new bitmap is returned instead. An OutOfMemoryError from
                // copy propagates as declared.
                Bitmap dst = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                try {
                    applayRenderScript(dst);
                } catch (RSRuntimeException ex) {
                    BaseAction.logRsException(SelectCurveViewFragment.this.getContext(), ex);
                    ex.printStackTrace();
                    dst = applayGPUImage(dst);
                }
                return dst;
            }
        };
    }
}
