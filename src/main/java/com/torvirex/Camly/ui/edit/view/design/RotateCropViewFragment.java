/*
 * A full-screen straighten and crop panel laid over the edit activity's center view. It inflates
 * its layout, sends every button to onClick, and drives a PhotoCropView whose crop area, aspect
 * lock, flips and 90° turns follow those buttons. A PercentScroller supplies the straighten angle,
 * which goes to the crop view's rotation wheel and its listener at the start, each change and the
 * end of a drag. show must run first, because it stores the activity that the delegate, apply and
 * cancel paths read. Apply turns the crop result points into a BitmapTransformAction, records it
 * in history, replaces the activity bitmap and removes the panel; cancel and back remove it
 * without changing the bitmap.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BitmapTransformAction;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.Crop.CropRotationWheel;
import org.telegram.ui.Components.PhotoCropView;

public class RotateCropViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {
    private View cancelView, applayView, resetView, rotateView, flipVertical, flipHorizontal;
    private View proportionFree, proportion1, proportion2, proportion3, proportion4, proportion5, proportion6, proportion7, proportion8, proportion9;
    private ImageView proportionImageFree, proportionImage1, proportionImage2, proportionImage3, proportionImage4, proportionImage5, proportionImage6, proportionImage7, proportionImage8, proportionImage9;
    private View magnetLinesView;
    private PhotoCropView imageView;
    private View toolbarView;
    private EditActivity activity;
    private PercentScroller percentScroller;



    /**
     * Half-span of the straighten angle in degrees; the scroller percent is mapped into
     * -MAX_ANGLE..MAX_ANGLE.
     */
    int MAX_ANGLE = 45;

    /**
     * Set to false while apply runs, so onClick ignores every button. It goes back to true only
     * when apply fails; on success the panel is removed.
     */
    private boolean isClickable = true;

    public RotateCropViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RotateCropViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public RotateCropViewFragment(Context context) {
        super(context);
        init();
    }

    private void close() {
        onCancel();
    }

    /**
     * Once show has requested focus, back closes the panel and the key is consumed. Every other
     * key event returns false here without reaching super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }

        return false;
    }

    /**
     * Puts the unselected icon on all ten aspect buttons. Callers then set the selected icon on
     * the one button they chose.
     */
    private void deselectAllProportions() {
        proportionImageFree.setImageResource(R.drawable.edit_tool_crop_subpanel_free_free);
        proportionImage1.setImageResource(R.drawable.edit_tool_crop_subpanel_1_free);
        proportionImage2.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
        proportionImage3.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
        proportionImage4.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
        proportionImage5.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
        proportionImage6.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
        proportionImage7.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
        proportionImage8.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_free);
        proportionImage9.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_free);
    }

    /**
     * The layout must be inflated before any findViewById below; otherwise the lookups return
     * null.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_edit_rotate_crop, this);


        // Initialises AndroidUtilities with this context before the crop view is used.
        AndroidUtilities.init(getContext());

        imageView = (PhotoCropView) findViewById(R.id.cropView);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);

        resetView = findViewById(R.id.resetButton);
        rotateView = findViewById(R.id.rotateButton);
        flipVertical = findViewById(R.id.flipVertical);
        flipHorizontal = findViewById(R.id.flipHorizontal);
        magnetLinesView = findViewById(R.id.magnetLines);

        proportionFree = findViewById(R.id.proportion_free);
        proportion1 = findViewById(R.id.proportion_1);
        proportion2 = findViewById(R.id.proportion_2);
        proportion3 = findViewById(R.id.proportion_3);
        proportion4 = findViewById(R.id.proportion_4);
        proportion5 = findViewById(R.id.proportion_5);
        proportion6 = findViewById(R.id.proportion_6);
        proportion7 = findViewById(R.id.proportion_7);
        proportion8 = findViewById(R.id.proportion_8);
        proportion9 = findViewById(R.id.proportion_9);


        proportionImageFree = (ImageView) findViewById(R.id.proportion_image_free);
        proportionImage1 = (ImageView) findViewById(R.id.proportion_image_1);
        proportionImage2 = (ImageView) findViewById(R.id.proportion_image_2);
        proportionImage3 = (ImageView) findViewById(R.id.proportion_image_3);
        proportionImage4 = (ImageView) findViewById(R.id.proportion_image_4);
        proportionImage5 = (ImageView) findViewById(R.id.proportion_image_5);
        proportionImage6 = (ImageView) findViewById(R.id.proportion_image_6);
        proportionImage7 = (ImageView) findViewById(R.id.proportion_image_7);
        proportionImage8 = (ImageView) findViewById(R.id.proportion_image_8);
        proportionImage9 = (ImageView) findViewById(R.id.proportion_image_9);


        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
        // 18 items times a multiply index of 5 gives 90, the width of the -45..45 angle span used
        // in onPercentChanged.
        percentScroller.setCountItems(18);
        percentScroller.setMultiplyIndex(5);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        rotateView.setOnClickListener(this);
        resetView.setOnClickListener(this);
        flipVertical.setOnClickListener(this);
        magnetLinesView.setOnClickListener(this);
        flipHorizontal.setOnClickListener(this);


        proportionFree.setOnClickListener(this);
        proportion1.setOnClickListener(this);
        proportion2.setOnClickListener(this);
        proportion3.setOnClickListener(this);
        proportion4.setOnClickListener(this);
        proportion5.setOnClickListener(this);
        proportion6.setOnClickListener(this);
        proportion7.setOnClickListener(this);
        proportion8.setOnClickListener(this);
        proportion9.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        // Called before setListener, so this starting value cannot reach onPercentChanged through
        // the listener set here. Reset returns the scroller to the same 0.5.
        percentScroller.setPercent(0.5);
        percentScroller.setListener(this);

        // Only getBitmap does real work; the other callbacks just log. getBitmap reads activity,
        // so it needs setActivity or show to have run first.
        imageView.setDelegate(new PhotoCropView.PhotoCropViewDelegate() {
            @Override
            public void onChange(boolean reset) {
                Log.e("PhotoCropView", "onChange reset="+reset);
            }

            @Override
            public void needMoveImageTo(float x, float y, float s,boolean animated) {
                Log.e("PhotoCropView", "needMoveImageTo  x="+x+"  y="+y+" s="+s+"  animated="+animated);
            }

            @Override
            public Bitmap getBitmap() {
                Log.e("PhotoCropView", "getBitmap");
                return activity.getBitmap();
            }
        });
    }


    /**
     * Runs in this order: read the current bitmap, take the crop view's from and to points (r[0]
     * and r[1]), build the transform from them and apply it, add the action to history, store the
     * new bitmap, then close the panel.
     */
    private void onApplay() {
        isClickable = false;
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.StraightenCrop.Apply");

        try {
            activity.clearFingerMaskCache();


            Bitmap bitmap = activity.getBitmap();
            PointF[][] r = imageView.getCropView().getResultPointsTransform();

            BitmapTransformAction action = new BitmapTransformAction();

            action.fromToPointsTransform(r[0], r[1]);


            Bitmap result = action.apply(bitmap);

            activity.getHistory().addAction(action);
            activity.setBitmap(result);

            onCancel();
        } catch(Throwable e) {
            // Most likely out of memory: free caches so the user can retry
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            System.gc();
        }
    }

    /**
     * Detaches the panel only if it has a ViewGroup parent, then shows the activity's back and
     * share controls again and calls hideWater. Apply reuses this after a successful result.
     */
    private void onCancel() {
        if (getParent() instanceof ViewGroup)
            ((ViewGroup)getParent()).removeView(this);

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.hideWater();
    }


    /**
     * 0 is passed for the free button; any other value is handed to setLockedAspectRatio. The call
     * does nothing if the crop view is not ready.
     */
    private void setProportion(float value) {
        if (imageView != null && imageView.getCropView() != null) {
            imageView.getCropView().setLockedAspectRatio(value);
        }
    }

    /**
     * Copies the matrix's nine values into a ten-slot array, replaces slot i, and writes the first
     * nine back. Only i from 0 to 8 changes the matrix.
     */
    private void setValue(Matrix matrix, int i, float value) {
        float[] m1 = new float[10];
        matrix.getValues(m1);
        m1[i] = value;
        matrix.setValues(m1);
    }



    /**
     * Uses up every touch that reaches this panel, so it is not passed on to parent views.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    /**
     * Used when the bitmap was not ready at show time: loads it into the crop view and calls
     * hideWater, undoing the showWater call from show.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * The if blocks are independent, and each compares v with one stored view. Each aspect button
     * uses the 4_3 icon for a ratio above 1 (4/3, 16/9, 5/4, 3/2) and the 3_4 icon for a ratio
     * below 1 (3/4, 9/16, 4/5, 2/3); 1 has its own icon.
     */
    @Override
    public void onClick(View v) {
        if (!isClickable) return;

        if (applayView == v)
            onApplay();

        // Puts the straighten scroller back to its starting 0.5, resets the crop view, and marks
        // the free aspect button as selected.
        if (resetView == v) {
            if (imageView != null && imageView.getCropView() != null) {
                percentScroller.setPercent(0.5);
                imageView.reset();
                deselectAllProportions();
                proportionImageFree.setImageResource(R.drawable.edit_tool_crop_subpanel_free_select);
            }
        }

        if (rotateView == v) {
            if (imageView != null && imageView.getCropView() != null) {
                imageView.getCropView().rotate90Degrees();
            }
        }

        if (flipVertical == v) {
            if (imageView != null && imageView.getCropView() != null) {
                imageView.getCropView().flipVertical();
            }
        }
        // Flips the crop area's magnet-lines flag, then sets the button's selected state to the
        // new value, so the two always agree.
        if (magnetLinesView == v) {
            if (imageView != null && imageView.getCropView() != null && imageView.getCropView().areaView != null) {
                imageView.getCropView().areaView.isMagnetLinesEnable = !imageView.getCropView().areaView.isMagnetLinesEnable;
                magnetLinesView.setSelected(imageView.getCropView().areaView.isMagnetLinesEnable);
            }
        }

        if (flipHorizontal == v) {
            if (imageView != null && imageView.getCropView() != null) {
                imageView.getCropView().flipHorizontal();
            }
        }
        if (cancelView == v)
            close();

        if (proportionFree == v) {
            deselectAllProportions();
            setProportion(0);
            proportionImageFree.setImageResource(R.drawable.edit_tool_crop_subpanel_free_select);
        }

        if (proportion1 == v) {
            deselectAllProportions();
            setProportion(1);
            proportionImage1.setImageResource(R.drawable.edit_tool_crop_subpanel_1_select);
        }

        if (proportion2 == v) {
            deselectAllProportions();
            setProportion(3f/4f);
            proportionImage2.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
        }
        if (proportion3 == v) {
            deselectAllProportions();
            setProportion(4f/3f);
            proportionImage3.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
        }
        if (proportion4 == v) {
            deselectAllProportions();
            setProportion(16f/9f);
            proportionImage4.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
        }

        if (proportion5 == v) {
            deselectAllProportions();
            setProportion(9f/16f);
            proportionImage5.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
        }
        if (proportion6 == v) {
            deselectAllProportions();
            setProportion(4f/5f);
            proportionImage6.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
        }
        if (proportion7 == v) {
            deselectAllProportions();
            setProportion(5f/4f);
            proportionImage7.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
        }

        if (proportion8 == v) {
            deselectAllProportions();
            setProportion(3f/2f);
            proportionImage8.setImageResource(R.drawable.edit_tool_crop_subpanel_4_3_select);
        }

        if (proportion9 == v) {
            deselectAllProportions();
            setProportion(2f/3f);
            proportionImage9.setImageResource(R.drawable.edit_tool_crop_subpanel_3_4_select);
        }
    }

    /**
     * setRotation is called with false, and the wheel's own listener is then called by hand, so
     * the crop view reacts as if the wheel had been turned.
     */
    @Override
    public void onPercentChanged(double percent) {
        float angle = Utils.range(percent, -MAX_ANGLE, MAX_ANGLE);

        CropRotationWheel wheel = imageView.getWheelView();
        if (wheel != null) {
            wheel.setRotation(angle, false);
            CropRotationWheel.RotationWheelListener listener = wheel.getRotationListener();
            if (listener != null) {
                listener.onChange(angle);
            }
        }
    }

    @Override
    public void onStartTouch() {
        CropRotationWheel wheel = imageView.getWheelView();
        if (wheel != null) {
            CropRotationWheel.RotationWheelListener listener = wheel.getRotationListener();
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    /**
     * Reads the angle from the scroller's current percent instead of the last value from
     * onPercentChanged, using the same -MAX_ANGLE..MAX_ANGLE mapping.
     */
    @Override
    public void onEndTouch() {
        CropRotationWheel wheel = imageView.getWheelView();
        if (wheel != null) {
            CropRotationWheel.RotationWheelListener listener = wheel.getRotationListener();
            if (listener != null) {
                listener.onEnd(Utils.range(percentScroller.getPercent(), -MAX_ANGLE, MAX_ANGLE));
            }
        }
    }

    /**
     * A null bitmap is ignored. Otherwise the crop view gets the bitmap with rotation 0, and
     * onAppear then onAppeared run in that order. isDrawWhell is cleared on the wheel, whose
     * rotation this panel sets from the scroller.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setBitmap(bitmap, 0, true);
            imageView.onAppear();
            imageView.onAppeared();
            if (imageView.getWheelView()!= null)
                imageView.getWheelView().isDrawWhell = false;
        }
    }

    /**
     * The activity is stored first, because setBitmap and the delegate read it. Focus is requested
     * so that dispatchKeyEvent receives the back key. If no bitmap is ready yet, showWater is
     * called, and onBitmapLoadedComplete later loads the bitmap and hides it.
     */
    public void show(EditActivity activity) {
        setActivity(activity);

        setBitmap(activity.getBitmap());

        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Straighten");
    }
}
