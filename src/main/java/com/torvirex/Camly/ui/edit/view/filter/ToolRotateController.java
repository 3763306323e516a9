/*
 * Wires a panel of edit-tool buttons to the image shown in the edit screen. Horizontal flip,
 * vertical flip and 90-degree rotation change the view's current bitmap directly; the new bitmap
 * then goes to the image view, the activity's history and the activity. Every other button opens a
 * fragment that does its own editing, and several of those log a screen name to Google Analytics.
 * init must run before any click, because it stores the image view and activity that every handler
 * reads. The vertical skew, horizontal skew and bubble tools share one fragment type, fed by an
 * anonymous Adjuster that turns slider percentages into GPU filter parameters.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.view.adjust.MirrorViewFragment;
import com.torvirex.Camly.ui.edit.view.crop.CropViewFragment;
import com.torvirex.Camly.ui.edit.view.design.Adjuster;
import com.torvirex.Camly.ui.edit.view.design.DistortionViewFragment;
import com.torvirex.Camly.ui.edit.view.design.DistortionViewFragmentGalexyY;
import com.torvirex.Camly.ui.edit.view.design.ElipseViewFragment;
import com.torvirex.Camly.ui.edit.view.design.FingerViewFragment;
import com.torvirex.Camly.ui.edit.view.design.MeshDistortion;
import com.torvirex.Camly.ui.edit.view.design.RotateCropViewFragment;
import com.torvirex.Camly.ui.edit.view.design.RotateViewFragment;
import com.torvirex.Camly.ui.edit.view.design.SkewViewFragment;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsView;
import com.torvirex.Camly.utils.gpufilters.GPUImageBulgeDistortionFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkewHorizontalFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageSkewVerticalFilter;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class ToolRotateController implements View.OnClickListener {

    private View buttonSkew;
    private View buttonMirrowVertical;
    private View buttonMirrowHorizontal;
    private View buttonSmart;
    private View buttonSmartRotateCrop;
    private View buttonSkewVertical;
    private View buttonSkewHorizontal;
    private View buttonMesh;
    private View buttonBubble;
    private View buttonRotate;
    private View buttonShiftChannels;
    private View buttonFinger;
    private View buttonMirror;
    private View buttonCrop;
    private ImageViewTouchScaled imageView;

    private EditActivity activity;
    /**
     * The latest rotation task; startModify sets this task's cancel flag before replacing it.
     */
    private CancelableModifyTask cancelableModifyTask;

    /**
     * Every id looked up here must exist in contentView's layout, since each result is used at
     * once to register this controller as the click listener for all fourteen tool views.
     */
    public void init(View contentView, ImageViewTouchScaled imageView, EditActivity activity) {
        this.imageView = imageView;
        this.activity = activity;
        buttonSkew = contentView.findViewById(R.id.tool_skew);
        buttonCrop = contentView.findViewById(R.id.tool_crop);
        buttonRotate = contentView.findViewById(R.id.tool_rotate_90);
        buttonMirrowHorizontal = contentView.findViewById(R.id.tool_rotate_mirrow_horizontal);
        buttonMirrowVertical = contentView.findViewById(R.id.tool_rotate_mirrow_veritcal);
        buttonSmart = contentView.findViewById(R.id.tool_rotate_smart);
        buttonSmartRotateCrop = contentView.findViewById(R.id.tool_rotate_smart_crop);
        buttonSkewVertical = contentView.findViewById(R.id.tool_skew_vertical);
        buttonSkewHorizontal = contentView.findViewById(R.id.tool_skew_horizontal);
        buttonMesh = contentView.findViewById(R.id.tool_mesh);
        buttonBubble = contentView.findViewById(R.id.tool_bubble);
        buttonShiftChannels = contentView.findViewById(R.id.tool_shift_channels);
        buttonFinger = contentView.findViewById(R.id.tool_finger);
        buttonMirror = contentView.findViewById(R.id.tool_mirror);

        buttonSkew.setOnClickListener(this);
        buttonRotate.setOnClickListener(this);
        buttonMirrowHorizontal.setOnClickListener(this);
        buttonMirrowVertical.setOnClickListener(this);
        buttonSmart.setOnClickListener(this);
        buttonSmartRotateCrop.setOnClickListener(this);
        buttonSkewVertical.setOnClickListener(this);
        buttonSkewHorizontal.setOnClickListener(this);
        buttonBubble.setOnClickListener(this);
        buttonShiftChannels.setOnClickListener(this);
        buttonFinger.setOnClickListener(this);
        buttonMirror.setOnClickListener(this);
        buttonMesh.setOnClickListener(this);
        buttonCrop.setOnClickListener(this);

        // Only the face-subscription setting forces all fourteen buttons visible; otherwise their
        // visibility stays as the layout set it.
        if(InitDI.Companion.injectSettingsApp().isFaceSubscription()) {
            buttonSkew.setVisibility(View.VISIBLE);
            buttonRotate.setVisibility(View.VISIBLE);
            buttonMirrowHorizontal.setVisibility(View.VISIBLE);
            buttonMirrowVertical.setVisibility(View.VISIBLE);
            buttonSmart.setVisibility(View.VISIBLE);
            buttonSmartRotateCrop.setVisibility(View.VISIBLE);
            buttonSkewVertical.setVisibility(View.VISIBLE);
            buttonSkewHorizontal.setVisibility(View.VISIBLE);
            buttonBubble.setVisibility(View.VISIBLE);
            buttonShiftChannels.setVisibility(View.VISIBLE);
            buttonFinger.setVisibility(View.VISIBLE);
            buttonMirror.setVisibility(View.VISIBLE);
            buttonMesh.setVisibility(View.VISIBLE);
            buttonCrop.setVisibility(View.VISIBLE);
        }
    }

    private void crop() {
        new CropViewFragment(activity).show(activity);
    }

    @Override
    public void onClick(View v) {
        // The clicked view goes to Utils.disableTemporary, and its drawable id and title are set
        // on BaseAction before any tool starts.
        Utils.disableTemporary(v);
        BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(v));
        BaseAction.setAdjustTitle(UtilsView.INSTANCE.getTitle(v));

        // Dispatch is by reference equality with the views stored in init; a view matching none of
        // them gets only the steps above.
        if (v == buttonCrop) crop();

//        Rotate
        if (v == buttonRotate) rotate90();
//        Mirror
        if (v == buttonMirrowHorizontal) flipHorizontal();
        if (v == buttonMirrowVertical) flipVertical();
//        Smart Rotate
        if (v == buttonSmart) startSmartRotate();
        if (v == buttonSmartRotateCrop) startSmartRotateCrop();
//        * View Distortions
        if (v == buttonSkewVertical) startSkewVertical();
        if (v == buttonSkewHorizontal) startSkewHorizontal();
        if (v == buttonSkew) startSkew();
//        Mesh Distort
        if (v == buttonMesh) startMeshDistortion();
//        Bubble
        if (v == buttonBubble) startBubble();

        if (v == buttonShiftChannels) {
            ElipseViewFragment fragmentShiftChannels = new ElipseViewFragment(activity);
            fragmentShiftChannels.show(activity);
        }

        if (v == buttonFinger) {
            FingerViewFragment fragmentFinger = new FingerViewFragment(activity);
            fragmentFinger.show(activity);
        }

        if (v == buttonMirror) {
            MirrorViewFragment fragmentMirror = new MirrorViewFragment(activity);
            fragmentMirror.show(activity);
        }
    }

    /**
     * The flip is a scale of -1 about the point (0.5, 0.5) in unit coordinates, paired with a unit
     * RectF, so it does not depend on the bitmap size. For example, x = 0.2 becomes -(0.2 - 0.5) +
     * 0.5 = 0.8.
     */
    private void flipHorizontal() {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1, 0.5f, 0.5f);

        BitmapTransformAction bitmapTransformAction = new BitmapTransformAction();
        bitmapTransformAction.setMatrix(matrix, new RectF(0, 0, 1, 1));

        Bitmap bitmap = getBitmapFromView();
        // With no usable bitmap, the action is dropped without touching the history.
        if (bitmap == null || bitmap.isRecycled()) return;

        try {
            // If apply throws an IOException, the activity's no-space dialog receives the action
            // and exception, and the view, history and activity bitmap keep their old state.
            bitmap = bitmapTransformAction.apply(bitmap);
        } catch (IOException e) {
            if (activity != null) {
                activity.showNoSpaceDialog(false, bitmapTransformAction, e);
            }

            return;
        }

        // The view is updated, the action is recorded, and then the activity's bitmap is set, in
        // the same order CancelableModifyTask.start uses.
        imageView.setImageBitmap(bitmap);
        activity.getHistory().addAction(bitmapTransformAction);
        activity.setBitmap(bitmap);
    }


    /**
     * The same steps as flipHorizontal, but the scale of -1 is on y, so y = 0.3 becomes 0.7.
     */
    private void flipVertical() {
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1, 0.5f, 0.5f);

        BitmapTransformAction bitmapTransformAction = new BitmapTransformAction();
        bitmapTransformAction.setMatrix(matrix, new RectF(0, 0, 1, 1));

        Bitmap bitmap = getBitmapFromView();
        if (bitmap == null || bitmap.isRecycled()) return;

        try {
            bitmap = bitmapTransformAction.apply(bitmap);
        } catch (IOException e) {
            if (activity != null) {
                activity.showNoSpaceDialog(false, bitmapTransformAction, e);
            }

            return;
        }

        imageView.setImageBitmap(bitmap);
        activity.getHistory().addAction(bitmapTransformAction);
        activity.setBitmap(bitmap);
    }


    /**
     * Returns the bitmap only when the view's drawable is a FastBitmapDrawable or a
     * BitmapDrawable, and null otherwise, including when the drawable is null. If a drawable
     * passed both checks, the second assignment would be the one returned.
     */
    private Bitmap getBitmapFromView() {
        Drawable drawable = imageView.getDrawable();
        Bitmap bitmap = null;

        if (drawable instanceof FastBitmapDrawable) {
            bitmap = ((FastBitmapDrawable) drawable).getBitmap();
        }

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        return bitmap;
    }


    /**
     * The rotation is about the origin; Bitmap.createBitmap places the mapped bounds at the new
     * bitmap's top-left corner, so a 400x300 bitmap becomes a 300x400 one. Unlike the flips, the
     * recorded action gets the bitmap's pixel size as its rectangle.
     */
    private void rotate90() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        BitmapTransformAction rotateAction = null;

        try {

            Bitmap bitmap = getBitmapFromView();
            if (bitmap == null || bitmap.isRecycled()) return;

            BitmapTransformAction bitmapTransformAction = new BitmapTransformAction();
            RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmapTransformAction.setRotate90(rectF);
            // History is written by the task only once the bitmap was rotated. An exception here is
            // only printed and the rotation still runs, unrecorded; a missing bitmap skips both.
            rotateAction = bitmapTransformAction;
        } catch (Exception e) {
            e.printStackTrace();
        }

        startModify(matrix, rotateAction);
    }


    /**
     * Marks any earlier task as canceled, then creates the new task, stores it and starts it on
     * the calling thread.
     */
    private void startModify(Matrix matrix, BitmapTransformAction action) {
        if (cancelableModifyTask != null) cancelableModifyTask.cancel();
        cancelableModifyTask = new CancelableModifyTask(matrix, action);
        cancelableModifyTask.start();
    }


    private void startSmartRotate() {
        RotateViewFragment fragmentSmartRotate = new RotateViewFragment(activity);
        fragmentSmartRotate.show(activity);
    }


    private void startSmartRotateCrop() {
        RotateCropViewFragment fragmentSmartRotate = new RotateCropViewFragment(activity);
        fragmentSmartRotate.show(activity);
    }


    /**
     * needsGalaxyYHack picks which fragment class to use. The Adjuster keeps a
     * GPUImageSkewVerticalFilter, and adjust passes the result of Adjuster's range over 0 and 2 to
     * setAngle.
     */
    private void startSkewVertical() {
        DistortionViewFragment fragmentDistortion = !GPUImage.needsGalaxyYHack() ? new DistortionViewFragment(activity) : new DistortionViewFragmentGalexyY(activity);

        Adjuster<GPUImageSkewVerticalFilter> adjuster = new Adjuster<GPUImageSkewVerticalFilter>(new GPUImageSkewVerticalFilter()) {
            @Override
            public double mapPercentage(double percentage) {
                // Maps the 0..1 slider span linearly onto -1..1: 0 gives -1, 0.5 gives 0, and 0.75
                // gives 0.5.
                return (percentage - .5f) * 2;
            }

            @Override
            public String getFilterTitle() {
                return "skewvertical";
            }

            @Override
            public void adjust(double percentage) {
                getFilter().setAngle(range(percentage, 0, 2));
            }

            @Override
            public String getApplyText() {
                return "android.camly.ui.edit.DistortVert.Apply";
            }
        };

        Resources r = activity.getResources();
        fragmentDistortion.show(activity, adjuster, r.getString(R.string.edit_toolbar_skew_vertical));
        // The screen is logged after the fragment is shown.
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.DistortVert");
    }

    /**
     * Built like startSkewVertical, but it drives a horizontal skew filter, and mapPercentage uses
     * Utils.range over -1 and 1 in place of the linear formula.
     */
    private void startSkewHorizontal() {
        DistortionViewFragment fragmentDistortion = !GPUImage.needsGalaxyYHack() ? new DistortionViewFragment(activity) : new DistortionViewFragmentGalexyY(activity);

        Adjuster<GPUImageSkewHorizontalFilter> adjuster = new Adjuster<GPUImageSkewHorizontalFilter>(new GPUImageSkewHorizontalFilter()) {
            @Override
            public double mapPercentage(double percentage) {
                return Utils.range(percentage, -1, 1);
            }

            @Override
            public String getFilterTitle() {
                return "skewhorizontal";
            }

            @Override
            public void adjust(double percentage) {
                getFilter().setAngle(range(percentage, 0, 2));
            }

            @Override
            public String getApplyText() {
                return "android.camly.ui.edit.DistortHor.Apply";
            }
        };

        fragmentDistortion.show(activity, adjuster, activity.getResources().getString(R.string.edit_toolbar_skew_horizontal));
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.DistortHor");
    }

    /**
     * Skew and mesh distortion each open their own fragment and then log a screen name; no
     * Adjuster is built here.
     */
    private void startSkew() {
        SkewViewFragment fragmentSkew = new SkewViewFragment(activity);
        fragmentSkew.show(activity);

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.DistortSkew");
    }


    private void startMeshDistortion() {
        MeshDistortion meshDistortion = new MeshDistortion(activity);
        meshDistortion.show(activity);

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.DistortMesh");
    }


    /**
     * Uses a bulge filter in the shared distortion fragment. adjust sets the filter's force from
     * range over -1 and 1, where the skew tools set an angle.
     */
    private void startBubble() {
        DistortionViewFragment fragmentDistortion = !GPUImage.needsGalaxyYHack() ? new DistortionViewFragment(activity) : new DistortionViewFragmentGalexyY(activity);

        Adjuster<GPUImageBulgeDistortionFilter> adjuster = new Adjuster<GPUImageBulgeDistortionFilter>(new GPUImageBulgeDistortionFilter()) {
            @Override
            public double mapPercentage(double percentage) {
                return (percentage - .5f) * 2;
            }

            @Override
            public String getFilterTitle() {
                return "bulge";
            }

            @Override
            public void adjust(double percentage) {
                getFilter().setForce(range(percentage, -1, 1));
            }

            @Override
            public String getApplyText() {
                return "android.camly.ui.edit.Distortion.Apply";
            }
        };

        Resources r = activity.getResources();
        fragmentDistortion.show(activity, adjuster, r.getString(R.string.edit_toolbar_bubble));
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Distortion");
    }


    /**
     * Runs one matrix transform on the view's current bitmap and records the given action, if any.
     * The cancel flag is read only once, at the start of start.
     */
    private class CancelableModifyTask {
        private Matrix matrix = new Matrix();
        private AtomicBoolean isCanceled = new AtomicBoolean(false);
        private BitmapTransformAction action;

        public CancelableModifyTask(Matrix data, BitmapTransformAction action) {
            this.matrix = data;
            this.action = action;
        }

        public void cancel() {
            isCanceled.set(true);
        }

        public void start() {
            try {
                if (isCanceled.get()) return;

                Bitmap bitmap = getBitmapFromView();

                if (bitmap == null || bitmap.isRecycled()) return;
                // The filter flag of true turns on bilinear filtering when the matrix does more
                // than translate; the result is a new bitmap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(bitmap);
                // Recorded before setBitmap, which stores the undo preview in the newest action.
                if (action != null) activity.getHistory().addAction(action);
                activity.setBitmap(bitmap);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
