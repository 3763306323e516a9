/*
 * Hosts the photo-editing screen's main canvas and toolbar. It inflates its layout and wires the
 * tool buttons, and on first click it inflates each tool's sub-panel and creates its controller,
 * while SubPanaelsAnimationController switches which panel shows. Images reach the canvas in two
 * ways, both run through the activity's storage permission check and Universal Image Loader:
 * setUrl does the first load, with a fallback to the gallery intent and error dialogs, and
 * setUrlQuaiet does later reloads that can keep the zoom matrix. Pressing the show-original button
 * or long-pressing the image reloads the last original crop at shrinking sizes until it fits in
 * memory, and releasing puts the activity's bitmap back. setActivity must run before any touch,
 * load or tool click, since these paths dereference activity, and the view is registered with
 * EventBus only while attached.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.managers.StateRestoreManager;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction;
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment;
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.AutoSelfieGLDialog;
import com.torvirex.Camly.ui.edit.view.filter.applay.LongTouchListener;
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationEvent;
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEndEvent;
import com.torvirex.Camly.ui.home.view.gallery.model.ShowEditAnimationImageEvent;
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenClose;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.UtilsView;
import com.torvirex.Camly.utils.view.ImageViewAwareCenter;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;
import com.torvirex.Camly.utils.view.Ressumed;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FilterViewFragment extends FrameLayout implements Ressumed, View.OnClickListener {

    /**
     * Bounds the updateImage retry chain. Step starts at 0, so at most ten loads are tried (steps
     * 0 to 9), each at half the edge of the one before, before the chain gives up.
     */
    private static final int LOAD_ATTEMPTS = 10;
    /**
     * Null until setActivity is called. It supplies the edit history, the current bitmap, the
     * permission checker, the intent data and the showWater/hideWater calls that bracket each
     * load.
     */
    private EditActivity activity;
    private ImageViewTouchScaled imageView;
    private TextView originalToast;
    /**
     * Filled in init with one supplier per sub-panel. Suppliers are lambdas, so panels that are
     * still null at that point (they are inflated on first click) are read whenever the controller
     * asks for them, not when they are registered.
     */
    private SubPanaelsAnimationController animationController;
    private View toolColage;
    private View toolFilter;
    private View toolMask;
    private View toolRotate;
    private View toolRetouching;
    private View toolBorder;
    private View toolSun;
    /**
     * Only the filter sub-panel comes from the main layout in init. The other five stay null until
     * their tool is first clicked and createToolbarSubPanel inflates them.
     */
    private View toolbarSubPanelFilter;
    private View toolbarSubPanelLight;
    private View toolbarSubPanelColage;
    private View toolbarSubPanelRotate;
    private View toolbarSubPanelMask;
    private View toolbarSubPanelRetouching;
    private ImageView showOriginalView;
    /**
     * toolFiltersController is built in setActivity. The other controllers are created in onClick
     * next to their panels, and the null checks there mean each one is created and initialized at
     * most once.
     */
    private ToolFiltersController toolFiltersController;
    private ToolRotateController toolRotateController;
    private ToolAdjustController toolLightController;
    private ToolCollageController toolCollageController;
    private ToolRetouchingController toolRetouchingController;
    private ToolDesignController toolMaskController;

    /**
     * Container that the sub-panel layouts inflated on demand are appended to.
     */
    private ViewGroup filterViewFragmentCenter;

    /**
     * Cancellation flag for the current show-original load. Each press makes a new instance, so
     * callbacks from an earlier press keep their own flag, which hideOriginalImage has already set
     * to true, and cannot overwrite the image shown by a later press.
     */
    private AtomicBoolean isCanceledShowOriginal;
    /**
     * Lets the auto-selfie restore dialog be requested only on the first successful setUrlQuaiet
     * load in this view's lifetime. The counter goes from 0 to 1 and is never reset.
     */
    private int autoSelfieRestoreAttemptCount = 0;

    /**
     * Each constructor ends in init, which inflates and wires the views; activity is not set yet
     * at this point.
     */
    public FilterViewFragment(Context context) {
        super(context);
        init();
    }

    public FilterViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates with attachToRoot true, so the new views are added into filterViewFragmentCenter
     * and inflate returns the container rather than the panel; that is why the panel is then
     * looked up by resourceId. Calling this twice for one layout would add a second copy, which
     * onClick avoids by checking the panel field for null first.
     */
    private View createToolbarSubPanel(int layout, int resourceId){
        LayoutInflater.from(getContext()).inflate(layout, filterViewFragmentCenter, true);
        return filterViewFragmentCenter.findViewById(resourceId);
    }

    /**
     * Clears the selected state of all seven tool buttons; onClick then selects again only the
     * button whose panel the animation controller reports as visible.
     */
    private void deselectToolItems(){
        toolColage.setSelected(false);
        toolFilter.setSelected(false);
        toolMask.setSelected(false);
        toolRotate.setSelected(false);
        toolRetouching.setSelected(false);
        toolBorder.setSelected(false);
        toolSun.setSelected(false);
    }

    @Nullable
    private String getGalleryUrl(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }
        try {
            Uri uri = intent.getData();
            if (uri == null && intent.getExtras() != null) {
                uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
            }
            String url = Utils.getPathFromURI(getContext(), uri);
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("/")) {
                    return "file://" + url;
                }
                return url;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Ends a show-original press. It swaps the button icon back, sets the current flag so any load
     * still in flight drops its result, and puts the activity's current edited bitmap back on the
     * canvas. The flag is null when no press has started yet, hence the check.
     */
    private void hideOriginalImage() {
        showOriginalView.setImageResource(R.drawable.edit_original_view);
        if (isCanceledShowOriginal != null)
            isCanceledShowOriginal.set(true);
        imageView.setImageBitmap(activity.getBitmap(), false);
        activity.hideWater();
        hideOriginalToast();
        // Asks for a collection once the preview bitmap of the original is no longer shown.
        System.gc();
    }

    private void init() {
        // Inflated with this view as root, so every findViewById below resolves a child of
        // view_edit_filter.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_filter, this);

        imageView = (ImageViewTouchScaled) findViewById(R.id.imageView);
        filterViewFragmentCenter = (ViewGroup) findViewById(R.id.filterViewFragmentCenter);
        toolbarSubPanelFilter  = findViewById(R.id.toolbar_subpanel);
        toolColage = findViewById(R.id.tool_colage);
        toolFilter = findViewById(R.id.tool_filter);
        toolMask = findViewById(R.id.tool_mask);
        toolRotate = findViewById(R.id.tool_rotate);
        toolRetouching = findViewById(R.id.tool_retouching);
        toolBorder = findViewById(R.id.tool_border);
        toolSun = findViewById(R.id.tool_sun);
        showOriginalView = (ImageView) findViewById(R.id.showOriginal);

        toolColage.setOnClickListener(this);
        toolFilter.setOnClickListener(this);
        toolMask.setOnClickListener(this);
        toolRotate.setOnClickListener(this);
        toolSun.setOnClickListener(this);
        toolRetouching.setOnClickListener(this);
        toolBorder.setOnClickListener(this);

        // The filter tool starts selected because its panel is the one registered with the extra
        // true argument below.
        toolFilter.setSelected(true);

        animationController = new SubPanaelsAnimationController();
        animationController.addView(() -> toolbarSubPanelFilter, true);
        animationController.addView(() -> toolbarSubPanelLight);
        animationController.addView(() -> toolbarSubPanelColage);
        animationController.addView(() -> toolbarSubPanelRotate);
        animationController.addView(() -> toolbarSubPanelRetouching);
        animationController.addView(() -> toolbarSubPanelMask);


        // A single-finger press starts the original preview, and release, cancel or an outside
        // touch ends it. If requestPermissionStorage returns false the event is not handled and
        // nothing starts. Events with more than one pointer are consumed but ignored.
        showOriginalView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!activity.getPermissionsChecker().requestPermissionStorage())
                    return false;
                if (event.getPointerCount() == 1) {
                    if(event.getAction() == MotionEvent.ACTION_DOWN)
                        startShowOriginalImage();

                    if(event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL
                            || event.getAction() == MotionEvent.ACTION_OUTSIDE){
                        hideOriginalImage();
                    }
                }
                return true;
            }
        });
        // Long-pressing the canvas works like the show-original button: the original is previewed
        // while held and the edited image returns on cancel.
        imageView.setOnTouchListener(new LongTouchListener(){
            @Override
            protected void onStartLongPress() {
                startShowOriginalImage();
            }

            @Override
            protected void onCancelLongPress() {
                hideOriginalImage();
            }
        });

        originalToast = (TextView) findViewById(R.id.originalToast);
        // If the font asset cannot be loaded, the failure is only printed and the toast keeps its
        // default typeface.
        try {
            Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/MyriadPro-Regular.otf");
            originalToast.setTypeface(typeface);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // The popular-tools controller is not kept in a field. The activity is looked up from the
        // context here because the activity field is not set yet during construction.
        new ToolPopularController().init(findViewById(R.id.popular_panel), Utils.getEditActivity(getContext()));
    }

    /**
     * Applies an extra rotation, passed as the KEY_ADDITIONAL_ROTATION intent extra, to a freshly
     * loaded image. Any missing piece (null or recycled bitmap, no activity, no intent, no extras,
     * no key) returns without changes. For 90, 180 or 270 it records a PresetTransformAction over
     * the full-bitmap rect, builds a rotated copy and passes it to activity.setBitmap; 0 and 360
     * return without changes.
     */
    private void rotateBitmapByUriIntent(@Nullable Bitmap bitmap) {
        if(bitmap == null)
            return;
        if(bitmap.isRecycled())
            return;
        if (activity == null)
            return;
        if (activity.getDataUrlIntent() == null)
            return;
        if (activity.getDataUrlIntent().getExtras() == null)
            return;
        if (activity.getDataUrlIntent().getExtras() == null)
            return;
        if (!activity.getDataUrlIntent().getExtras().containsKey("KEY_ADDITIONAL_ROTATION"))
            return;
        try {
            int rotation = activity.getDataUrlIntent().getIntExtra("KEY_ADDITIONAL_ROTATION", 0);
            PresetTransformAction action = new PresetTransformAction();
            if (rotation == 0)
                return;
            if (rotation == 360)
                return;
            if (rotation == 90)
                action.setRotate90(new RectF(0,0,bitmap.getWidth(), bitmap.getHeight()));
            if (rotation == 180)
                action.setRotate180(new RectF(0,0,bitmap.getWidth(), bitmap.getHeight()));
            if (rotation == 270)
                action.setRotate270(new RectF(0,0,bitmap.getWidth(), bitmap.getHeight()));

            // The rotation is about the origin with filtering on, and createBitmap sizes the
            // result to the rotated bounds, so a 4000x3000 bitmap turned by 90 becomes 3000x4000.
            // The source bitmap is not recycled here.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            activity.getHistory().addAction(action);
            activity.setBitmap(newBitmap);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Shown when the initial image cannot be loaded. Every exit (OK, the email button, or
     * cancelling the dialog) clears the StateRestoreManager data and finishes the activity.
     */
    private void showDialogImageNotLoaded() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
            .setMessage(R.string.edit_dialog_image_not_loaded_message)
            .setNegativeButton(R.string.edit_dialog_image_not_loaded_button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (activity != null) {
                                new StateRestoreManager(activity).clearRestoreData();
                                activity.finish();
                            }
                        }
                    }
            )
            .setNeutralButton(R.string.edit_dialog_image_not_loaded_button_email,
                    new DialogInterface.OnClickListener() {
                        // After finishing, composes a support mail. The subject template is filled
                        // with a bracketed string of platform, locale, Android release, app
                        // version, device id and the user-agent app name, and the body template
                        // gets the device id. The context is captured before use and stays usable
                        // after finish for reading strings and starting the mail.
                        public void onClick(DialogInterface dialog, int id) {
                            if (activity != null) {
                                new StateRestoreManager(activity).clearRestoreData();
                                activity.finish();
                                Context context = activity;
                                String to = context.getString(R.string.edit_mail_image_not_loaded_recipient);
                                String subject = context.getString(R.string.edit_mail_image_not_loaded_subject);
                                String body = context.getString(R.string.edit_mail_image_not_loaded_content);
                                String locale = Utils.getLocale();
                                String androidVersion = Build.VERSION.RELEASE;
                                String appVersionName = Utils.getApplicationVersion(context);
                                String deviceId = InitDI.Companion.injectSettingsApp().getDeviceId();
                                String infoString = "[Android, " + locale + ", " + androidVersion + ", " + appVersionName + ", " + deviceId + ", " +  activity.getResources().getString(R.string.app_name_for_useragent) + "]";
                                subject = String.format(subject, infoString);
                                body = String.format(body, deviceId);
                                Utils.sendEmail(to, subject, body, context);
                            }
                        }
                    }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (activity != null) {
                        new StateRestoreManager(activity).clearRestoreData();
                        activity.finish();
                    }
                }
            });
        // show() can throw when the window is no longer valid, for example while the activity is
        // finishing, so any failure is only printed.
        try {
            builder.show();
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Chosen when the load failed with an UnknownHostException. Its exits match
     * showDialogImageNotLoaded but there is only the OK button.
     */
    private void showDialogTurnOnInternet() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setMessage(R.string.shop_loading_error_text)
                .setNegativeButton(R.string.edit_dialog_image_not_loaded_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (activity != null) {
                                    new StateRestoreManager(activity).clearRestoreData();
                                    activity.finish();
                                }
                            }
                        }
                )
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (activity != null) {
                            new StateRestoreManager(activity).clearRestoreData();
                            activity.finish();
                        }
                    }
                });
        try {
            builder.show();
        } catch (Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Starts a show-original preview: a new flag for this press, the pressed icon, the toast, and
     * a reload of the original from step 0.
     */
    private void startShowOriginalImage(){
        isCanceledShowOriginal = new AtomicBoolean(false);
        showOriginalView.setImageResource(R.drawable.edit_original_view_pressed);
        showOriginalToast();
        updateImage(isCanceledShowOriginal);
    }

    /**
     * Shows the waiter, then starts the retry chain at step 0. The chain hides the waiter on
     * cancel, on success, and once LOAD_ATTEMPTS is reached.
     */
    private void updateImage(@NonNull AtomicBoolean isCanceledShowOriginal) {
        activity.showWater();
        updateImage(isCanceledShowOriginal, 0);
    }

    /**
     * One attempt of the original preview. It loads the history's last original-for-crop URL at a
     * square target size, crops it with the last crop data and shows it. An OutOfMemoryError,
     * whether during setup or inside the callback, retries with step + 1, which halves the edge.
     * Any other throwable is printed and ends the chain. The flag is checked before the load and
     * twice in the callback, before and after cropping, so a release at any stage discards the
     * bitmap.
     */
    private void updateImage(@NonNull AtomicBoolean isCanceledShowOriginal, int step) {
        try {
            Log.e("TAG", "1 isCanceledShowOriginal = " + isCanceledShowOriginal.get() + "  " + isCanceledShowOriginal.hashCode());
            // Checked first so that a retry queued after the user released does nothing but hide
            // the waiter.
            if(isCanceledShowOriginal.get()){
                activity.hideWater();
                return;
            }

            // When the attempts run out, the chain stops quietly and the canvas keeps whatever it
            // showed.
            if(step >= LOAD_ATTEMPTS){
                activity.hideWater();
                return;
            }
            // Read once here and captured by the callback, so the crop uses the same data the
            // target size was computed from.
            PointF[] data = activity.getHistory().getLastCropData();
            // The bounding box's larger side, rounded up, drives the size: a 0.6 by 0.3 rect gives
            // ceil(0.6) = 1.
            RectF rectF = UtilsRect.getExternalRect(data);
            int cropSide = (int)Math.ceil(Math.max(rectF.height(), rectF.width()));
            int maxSize = Utils.getImageMaxSize(getContext());
            int size = Math.max(1, cropSide) ;
            // The target edge is the max image size divided by the larger side of the crop rect,
            // then halved once per attempt. For example, with maxSize = 2048 and cropSide = 1, steps 0, 1 and
            // 2 give 2048, 1024 and 512. Math.max(1, cropSide) keeps an empty rect (cropSide = 0) from
            // producing an infinite ratio.
            double w = (maxSize * 1.0d / size);
            // each retry after an OutOfMemoryError halves the target size
            int targetEdge = (int)(w / Math.pow(2, step));
            ImageSize targetSize = new ImageSize(targetEdge, targetEdge);

            // EXACTLY with the square targetSize has the loader scale the decode down to the
            // target. Results are cached in memory and on disk, so repeated presses for the same
            // URI and size can reuse them.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .extraForDownloader("initialLoad")
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();

            Log.e("TAG", "target size = " + targetEdge +"x" + targetEdge);
            Log.e("TAG", "attempt = " + step);
            String uri = activity.getHistory().getLastOriginalUrlForCrop();
            Log.e("TAG", "2 isCanceledShowOriginal = " + isCanceledShowOriginal.get());
            ImageLoader.getInstance().loadImage(uri, targetSize, options, new SimpleImageLoadingListener(){
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    Bitmap bitmap = null;
                    try {
                        Log.e("TAG", "3 isCanceledShowOriginal = " + isCanceledShowOriginal.get());
                        if(isCanceledShowOriginal.get()){
                            // Cancelled after decoding, so the loaded bitmap is recycled instead
                            // of shown.
                            loadedImage.recycle();
                            activity.hideWater();
                            return;
                        }
                        // Cuts the crop region, described by the captured data points, out of the
                        // decoded original.
                        bitmap = UtilsRect.cropBitmap(data, loadedImage);
                        Log.e("TAG", "4 isCanceledShowOriginal = " + isCanceledShowOriginal.get());
                        if(isCanceledShowOriginal.get()){
                            bitmap.recycle();
                            activity.hideWater();
                            return;
                        }
                        imageView.setImageBitmap(bitmap, false);
                        activity.hideWater();
                    } catch (OutOfMemoryError error){
                        error.printStackTrace();
                        Utils.resycle(bitmap);
                        Utils.resycle(loadedImage);
                        updateImage(isCanceledShowOriginal, step + 1);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            });


        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            updateImage(isCanceledShowOriginal, step + 1);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Builds the exit animation without starting it. The header slides up by its height plus the
     * status bar, the toolbar and every inflated sub-panel slide down by the toolbar height plus
     * 80dp, and the popular panel slides right by its width plus 20dp. Panels that were never
     * opened are null and are skipped. No duration or interpolator is set here.
     */
    public AnimatorSet closeAnimationSet(){

        int headerHeight = getResources().getDimensionPixelSize(R.dimen.headerHeight);
        int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.edit_toolbar_height);
        int distanceY = (int)Utils.dpToPx(80, getContext());
        int distanceX = (int)Utils.dpToPx(70, getContext());


        View toolbar = findViewById(R.id.toolbar);

        AnimatorSet animatorSet = new AnimatorSet();

        ArrayList<Animator> list = new ArrayList<>();
        if(activity != null && activity.getHeaderLayout() != null)
            list.add(ObjectAnimator.ofFloat(activity.getHeaderLayout(), "translationY", activity.getHeaderLayout().getTranslationY(), - activity.getHeaderLayout().getHeight() - Utils.getStatusBarHeight(activity)));
        if(toolbar != null)
            list.add(ObjectAnimator.ofFloat(toolbar, "translationY", toolbar.getTranslationY(), toolbarHeight + distanceY));

        if(toolbarSubPanelFilter != null)
            list.add(ObjectAnimator.ofFloat(toolbarSubPanelFilter, "translationY", toolbarSubPanelFilter.getTranslationY(), toolbarHeight + distanceY));
        if(toolbarSubPanelColage != null)
            list.add(ObjectAnimator.ofFloat(toolbarSubPanelColage, "translationY", toolbarSubPanelColage.getTranslationY(), toolbarHeight + distanceY));
        if(toolbarSubPanelLight != null)
            list.add(ObjectAnimator.ofFloat(toolbarSubPanelLight, "translationY", toolbarSubPanelLight.getTranslationY(), toolbarHeight + distanceY));
        if(toolbarSubPanelMask != null)
            list.add(ObjectAnimator.ofFloat(toolbarSubPanelMask, "translationY", toolbarSubPanelMask.getTranslationY(), toolbarHeight + distanceY));
        if(toolbarSubPanelRetouching != null)
            list.add(ObjectAnimator.ofFloat(toolbarSubPanelRetouching, "translationY", toolbarSubPanelRetouching.getTranslationY(), toolbarHeight + distanceY));
        if(toolbarSubPanelRotate != null)
            list.add(ObjectAnimator.ofFloat(toolbarSubPanelRotate, "translationY", toolbarSubPanelRotate.getTranslationY(), toolbarHeight + distanceY));

        View popularToolContainer = findViewById(R.id.popular_panel);

        if (popularToolContainer != null) {
            list.add(
                    ObjectAnimator.ofFloat(
                            popularToolContainer,
                            View.TRANSLATION_X,
                            0,
                            popularToolContainer.getWidth() + Utils.dpToPx(20, getContext())
                    )
            );
        }

        animatorSet.playTogether(list);
        return animatorSet;
    }

    /**
     * Polls every 100 ms until the canvas holds a FastBitmapDrawable. It then reveals the canvas,
     * paints the center background 200 ms later and posts ShowEditAnimationImageEndEvent. If the
     * activity is no longer resumed while polling, it reveals the canvas and stops, and no end
     * event is posted.
     */
    @Subscribe
    public void eventShowEditAnimation(ShowEditAnimationImageEvent event) {
        new Runnable() {
            // Holds this same Runnable so the else branch can post it again.
            private Runnable runnable = this;
            @Override
            public void run() {
                if(imageView.getDrawable() instanceof FastBitmapDrawable){
                    imageView.setVisibility(View.VISIBLE);
                    new Handler(Looper.getMainLooper()).postDelayed(this::showCenterBackground, 200);
                    EventBus.getDefault().post(new ShowEditAnimationImageEndEvent());
                } else {
                    // wait until the image is loaded
                    if(activity.isRessumedNow())
                        new Handler().postDelayed(runnable, 100);
                    else
                        imageView.setVisibility(View.VISIBLE);
                }
            }

            // The background is left alone when the activity is exiting with its floating
            // animation.
            public void showCenterBackground(){
                if(!activity.isExitWithFloating()){
                    activity.getCenterView().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.edit_center_background)));
                }
            }
        }.run();
    }

    public ImageViewTouchScaled getImageView() {
        return imageView;
    }

    public ToolFiltersController getToolFiltersController() {
        return toolFiltersController;
    }

    public View getToolbarSubPanelFilter() {
        return toolbarSubPanelFilter;
    }

    public void hideOriginalToast() {
        originalToast.setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        EventBus.getDefault().register(this);
        super.onAttachedToWindow();
    }

    /**
     * Each panel tool branch inflates its panel and controller on first use, asks
     * animationController to show the panel, clears every selection, and selects this button only
     * if isSamePanelVisible reports it. All branches except the mask one also hide the design
     * tool's masks panel. The border tool instead opens a separate BorderViewFragment and leaves
     * panels and selection as they are.
     */
    @Override
    public void onClick(View v) {
        if (toolColage == v) {
            if (toolbarSubPanelColage == null) {
                toolbarSubPanelColage = createToolbarSubPanel(R.layout.view_edit_filter_colage, R.id.toolbar_subpanel_colage);
            }
            if (toolCollageController == null) {
                toolCollageController = new ToolCollageController();
                toolCollageController.init(toolbarSubPanelColage, activity);
            }

            // showPanel needs a non-null panel, and the inflate step just above guarantees one.
            animationController.showPanel(toolbarSubPanelColage);
            deselectToolItems();
            if(animationController.isSamePanelVisible())
                toolColage.setSelected(true);

            // Leaving for another tool hides the masks panel; toolMaskController stays null until
            // the mask tool has been opened once.
            if(toolMaskController != null)
                toolMaskController.hideMasksPanel();
        }
        if (toolFilter == v) {
            // The filter panel comes from init and its controller from setActivity, so there is
            // nothing to inflate or create here.
            animationController.showPanel(toolbarSubPanelFilter);
            deselectToolItems();
            if(animationController.isSamePanelVisible())
                toolFilter.setSelected(true);

            if(toolMaskController != null)
                toolMaskController.hideMasksPanel();
        }
        if (toolMask == v) {
            if (toolbarSubPanelMask == null) {
                toolbarSubPanelMask = createToolbarSubPanel(R.layout.view_edit_filter_mask, R.id.toolbar_subpanel_mask);
            }
            if (toolMaskController == null) {
                toolMaskController = new ToolDesignController();
                toolMaskController.init(toolbarSubPanelMask, activity);
            }

            animationController.showPanel(toolbarSubPanelMask);
            deselectToolItems();
            if(animationController.isSamePanelVisible())
                toolMask.setSelected(true);
        }
        if (toolRotate == v) {
            if (toolbarSubPanelRotate == null) {
                toolbarSubPanelRotate = createToolbarSubPanel(R.layout.view_edit_filter_rotate, R.id.toolbar_subpanel_rotate);
            }
            if (toolRotateController == null) {
                toolRotateController = new ToolRotateController();
                // Rotate and retouching controllers also receive the canvas, unlike the other
                // tools.
                toolRotateController.init(toolbarSubPanelRotate, imageView, activity);
            }

            animationController.showPanel(toolbarSubPanelRotate);
            deselectToolItems();
            if(animationController.isSamePanelVisible())
                toolRotate.setSelected(true);

            if(toolMaskController != null)
                toolMaskController.hideMasksPanel();
        }
        if (toolRetouching == v) {
            if (toolbarSubPanelRetouching == null) {
                toolbarSubPanelRetouching = createToolbarSubPanel(R.layout.view_edit_filter_retouching, R.id.toolbar_subpanel_retouching);
            }
            if (toolRetouchingController == null) {
                toolRetouchingController = new ToolRetouchingController();
                toolRetouchingController.init(toolbarSubPanelRetouching, imageView, activity);
            }

            animationController.showPanel(toolbarSubPanelRetouching);
            deselectToolItems();
            if(animationController.isSamePanelVisible())
                toolRetouching.setSelected(true);

            if(toolMaskController != null)
                toolMaskController.hideMasksPanel();
        }

        if (toolBorder == v) {
            // The border tool's icon resource and title are handed to BaseAction before the border
            // screen opens over the activity.
            BaseAction.setAdjustIcon(UtilsView.INSTANCE.getDrawableResId(toolBorder));
            BaseAction.setAdjustTitle(getContext().getString(R.string.edit_filters_tool_border));

            new BorderViewFragment(activity).show(activity);
        }

        if (toolSun == v) {
            if (toolbarSubPanelLight == null) {
                toolbarSubPanelLight = createToolbarSubPanel(R.layout.view_edit_filter_lights, R.id.toolbar_subpanel_lights);
            }
            if (toolLightController == null) {
                toolLightController = new ToolAdjustController();
                toolLightController.init(toolbarSubPanelLight, activity);
            }

            animationController.showPanel(toolbarSubPanelLight);
            deselectToolItems();
            if(animationController.isSamePanelVisible())
                toolSun.setSelected(true);

            if(toolMaskController != null)
                toolMaskController.hideMasksPanel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Requires setActivity to have run, since that is where toolFiltersController is created.
     */
    public void onFilterPacksUpdated() {
        toolFiltersController.onFilterPacksUpdated();
    }

    /**
     * On any size change the canvas zoom is reset to scale 1 over 100 ms, which drops the user's
     * current zoom.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed)
            imageView.zoomTo(1, 100);
    }

    @Override
    public void onResume() {

    }

    /**
     * Must run before this view is used. It creates the filter controller bound to the filter
     * panel from init, and calling it again replaces that controller with a freshly initialized
     * one.
     */
    public void setActivity(EditActivity activity) {
        this.activity = activity;
        toolFiltersController = new ToolFiltersController();
        toolFiltersController.init(toolbarSubPanelFilter, activity);
    }

    /**
     * A null or recycled bitmap is not shown; the activity restores from its undo bitmap instead.
     * Otherwise the bitmap goes to the canvas and to the filter controller.
     */
    public void setBitmap(Bitmap bitmap) {
        if(bitmap == null || bitmap.isRecycled()) {
            activity.restoreFromUndoBitmap();
            return;
        }
        imageView.setImageBitmap(bitmap);
        if(toolFiltersController != null)
            toolFiltersController.updateEditBitmap(bitmap);
    }

    /**
     * Entry point for the first load: gallery fallback is enabled, and the opening animation
     * starts right away without waiting for the load to finish.
     */
    public void setUrl(final String uri) {
        setUrl(uri, true);
        showInitialAnimation();
    }
    /**
     * @param isInitShow - если true, то при ошибке загрузки пробует адрес из интента галереи
     * */
    public void setUrl(final String uri, boolean isInitShow){
        // Clears the loader's memory cache so no earlier decode is reused, then displays uri in
        // the canvas through ImageViewAwareCenter, limited to the device's image max size with
        // FIT_INSIDE, with a waiter placeholder shown during the load. The same Runnable is passed
        // for both arguments of requestPermissionStorage.
        Runnable run = new Runnable() {
            public void run() {
                try {
                    ImageLoader.getInstance().getMemoryCache().clear();

                    Drawable placeholderDrawable = getResources().getDrawable(R.drawable.edit_image_waiter);

                    Drawable drawable = new WaiterDrawable(placeholderDrawable, null);

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .delayBeforeLoading(0)
                        .showImageOnLoading(drawable)
                        .considerExifParams(true)
                        .extraForDownloader("initialLoad")
                        .imageScaleType(ImageScaleType.EXACTLY)
                        .build();

                    final int imageMaxSizeInit = Utils.getImageMaxSize(getContext());

                    ImageLoader.getInstance().displayImage(uri, new ImageViewAwareCenter(imageView, imageMaxSizeInit, imageMaxSizeInit, ViewScaleType.FIT_INSIDE), options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
                            // The bitmap is stored in the activity before the intent rotation
                            // runs, so a rotated copy replaces it. The dirty flag is then cleared,
                            // because loading is not an edit, and the activity and auto-selfie
                            // logic are notified.
                            activity.setBitmap(loadedImage);
                            rotateBitmapByUriIntent(loadedImage);

                            activity.setDirty(false);

                            activity.onBitmapLoadedComplete();
                            AutoSelfieGLDialog.Companion.onNewBitmapLoadedWithoutHistory(activity);

                            // Saves the loaded image as the history's original-for-crop on a
                            // background thread, which is the URL updateImage later reloads,
                            // unless history already holds one. A failure to save goes to
                            // showNoSpaceDialog with the throwable.
                            Runnable r = new Runnable() {
                                public void run() {
                                    if(activity.getHistory().innerGetOriginalUrlForCrop() == null){
                                        String cropUrl = null;
                                        try {
                                            cropUrl = Utils.saveBitmapForUndo(loadedImage, activity);
                                            activity.getHistory().setOriginalUrlForCrop(cropUrl);
                                        } catch (Throwable t) {
                                            activity.showNoSpaceDialog(true, null, t);
                                        }
                                    }
                                }
                            };
                            new Thread(r).start();
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // With isInitShow true, a different non-empty URL resolved from the
                            // data intent (or the activity's own intent) is tried once with
                            // isInitShow false, so a second failure cannot start another fallback.
                            // Otherwise a diagnostic message is built and logged if enabled, and
                            // the internet dialog is shown for UnknownHostException or the
                            // not-loaded dialog for anything else.
                            if (isInitShow) {
                                Intent intentTmp = activity.getDataUrlIntent();
                                if (intentTmp == null)
                                    intentTmp = activity.getIntent();
                                String galleryUrl = getGalleryUrl(intentTmp);
                                if (!TextUtils.isEmpty(galleryUrl) && !galleryUrl.equalsIgnoreCase(uri)) {
                                    setUrl(galleryUrl, false);
                                    return;
                                }
                            }
                            // The message records the URL, the size limit, the fail type and
                            // cause, and the cause's full stack trace when there is one.
                            String message = "\nurl=\"" + uri + "\"  \nimageMaxSizeInit=" + imageMaxSizeInit + "  \nfailReason=" + failReason;
                            if (failReason != null) {
                                message += " \nfailReason.Type=" + failReason.getType() + " \nfailReason.Cause=" + failReason.getCause();
                                try {
                                    if (failReason.getCause() != null && failReason.getCause().getStackTrace() != null) {
                                        message += " \nfailReason.Cause=\n";
                                        StringWriter stringWriter = new StringWriter();
                                        PrintWriter printWriter = new PrintWriter(stringWriter);
                                        failReason.getCause().printStackTrace(printWriter);
                                        message += "\n" + stringWriter.toString() + "\n";
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                            if (HandledException.isLogImageNotOpenException()) {
                                HandledException.logHandled(message, activity.getDataUrlIntent());
                            }
                            if (failReason != null && failReason.getCause() != null && failReason.getCause() instanceof UnknownHostException) {
                                showDialogTurnOnInternet();
                            } else {
                                showDialogImageNotLoaded();
                            }
                        }
                    });
                } catch (Throwable e) {
                    // A throwable while setting up the load is only printed and logged; no dialog
                    // is shown on this path.
                    e.printStackTrace();
                    final int imageMaxSizeInit = Utils.getImageMaxSize(getContext());
                    String message = "url=\"" + uri + "\"  imageMaxSizeInit=" + imageMaxSizeInit + "  failReason=" + e;
                    message += "e.Message"  + e.getMessage();
                    if (HandledException.isLogImageNotOpenException()) {
                        HandledException.logHandled(message, activity.getDataUrlIntent());
                    }
                }
            }
        };

        activity.getPermissionsChecker().requestPermissionStorage(run, run);
    }

    /**
     * Each overload fills one default: isInitShow true, then isSaveScaleState false, isClearDirty
     * false, showAnimation false. The five-argument form also clears the memory cache and sets
     * isImageClear true.
     */
    public void setUrlQuaiet(final String uri){
        setUrlQuaiet(uri, true);
    }
    public void setUrlQuaiet(final String uri, boolean isInitShow){
        setUrlQuaiet(uri, isInitShow, false);
    }
    public void setUrlQuaiet(final String uri, boolean isInitShow, boolean isSaveScaleState){
        setUrlQuaiet(uri, isInitShow, isSaveScaleState, false);
    }
    public void setUrlQuaiet(final String uri, boolean isInitShow, boolean isSaveScaleState, boolean isClearDirty){
        setUrlQuaiet(uri, isInitShow, isSaveScaleState, isClearDirty, false);
    }

    /**
     * The memory cache is cleared only on this path; calling the six-argument form directly leaves
     * cached decodes in place.
     */
    public void setUrlQuaiet(final String uri, boolean isInitShow, boolean isSaveScaleState, boolean isClearDirty, boolean showAnimation){
        ImageLoader.getInstance().getMemoryCache().clear();
        setUrlQuaiet(uri, isInitShow, isSaveScaleState, isClearDirty, showAnimation, true);
    }
    /**
     * @param isImageClear  - если true, то во время загрузки показывается заглушка
     * @param isInitShow - если true, то при ошибке загрузки пробует адрес из интента галереи и показывает диалог
     * */
    public void setUrlQuaiet(final String uri, boolean isInitShow, boolean isSaveScaleState, boolean isClearDirty, boolean showAnimation, final boolean isImageClear) {
        // Read before the load starts, so with isSaveScaleState the zoom in effect at call time is
        // applied again once the new image arrives. Unlike setUrl, this path neither applies the
        // intent rotation nor saves an original-for-crop.
        final Matrix matrix = imageView.getDisplayMatrix();
        Runnable run = new Runnable() {
            public void run() {
                try {
                    Drawable placeholderDrawable = getResources().getDrawable(R.drawable.edit_image_waiter);
                    Drawable drawable = new WaiterDrawable(placeholderDrawable, null);
                    // With isImageClear false no loading drawable is passed, so the loader does
                    // not swap the current image for a placeholder.
                    if(!isImageClear)
                        drawable = null;
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .showImageOnLoading(drawable)
                            .considerExifParams(true)
                            .extraForDownloader("initialLoad")
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();

                    final int imageMaxSizeInit = Utils.getImageMaxSize(getContext());

                    ImageLoader.getInstance().displayImage(uri, new ImageViewAwareCenter(imageView, imageMaxSizeInit, imageMaxSizeInit, ViewScaleType.FIT_INSIDE), options, new SimpleImageLoadingListener() {
                        // Set when handleLoadingFailed hands off to the gallery URL, so
                        // onLoadingFailed skips the dialog. The fallback runs with isInitShow
                        // false and so never shows dialogs itself.
                        private boolean fallbackStarted = false;

                        // Same fallback and message building as in setUrl, but no dialog is shown
                        // here. The fallback goes through the two-argument setUrlQuaiet, which
                        // clears the memory cache and shows the placeholder.
                        private void handleLoadingFailed(String imageUrl, int maxSize, FailReason failReason) {
                            if (isInitShow) {
                                Intent intentTmp = activity.getDataUrlIntent();
                                if (intentTmp == null)
                                    intentTmp = activity.getIntent();
                                String galleryUrl = getGalleryUrl(intentTmp);
                                if (!TextUtils.isEmpty(galleryUrl) && !galleryUrl.equalsIgnoreCase(imageUrl)) {
                                    fallbackStarted = true;
                                    setUrlQuaiet(galleryUrl, false);
                                    return;
                                }
                            }
                            String message = " \nurl=\"" + imageUrl + "\"   \nimageMaxSizeInit=" + maxSize + "  \nfailReason=" + failReason;
                            if (failReason != null) {
                                message += " \nfailReason.Type" + failReason.getType() + "  \nfailReason.Cause" + failReason.getCause();
                                try {
                                    if (failReason.getCause() != null && failReason.getCause().getStackTrace() != null) {
                                        message += " \nfailReason.Cause=\n";
                                        StringWriter stringWriter = new StringWriter();
                                        PrintWriter printWriter = new PrintWriter(stringWriter);
                                        failReason.getCause().printStackTrace(printWriter);
                                        message += "\n" + stringWriter.toString() + "\n";
                                    }
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }

                            if (HandledException.isLogImageNotOpenException()) {
                                HandledException.logHandled(message, activity.getDataUrlIntent());
                            }
                        }

                        @Override
                        public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);

                            // The filter controller, which exists once setActivity has run, gets
                            // the bitmap before it is stored in the activity's history.
                            toolFiltersController.updateEditBitmap(loadedImage);
                            activity.setBitmapForHistory(loadedImage);

                            activity.onBitmapLoadedComplete();

                            if (isSaveScaleState)
                                imageView.setSuppMatrix(matrix);

                            if (isClearDirty)
                                activity.setDirty(false);

                            // Show autoselfie dialog on state restore if needed
                            if (autoSelfieRestoreAttemptCount <= 0) {
                                autoSelfieRestoreAttemptCount += 1;
                                AutoSelfieGLDialog.Companion.showFromStateRestoreIfNeeded(activity);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            // Receives the requested uri rather than the imageUri the callback
                            // reports.
                            handleLoadingFailed(uri, imageMaxSizeInit, failReason);

                            // The dialogs are shown only for loads started with isInitShow, and
                            // not when the gallery fallback has been started.
                            if (isInitShow && !fallbackStarted) {
                                if (failReason != null && failReason.getCause() != null && failReason.getCause() instanceof UnknownHostException) {
                                    showDialogTurnOnInternet();
                                } else {
                                    showDialogImageNotLoaded();
                                }
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    final int imageMaxSizeInit = Utils.getImageMaxSize(getContext());
                    String message = "url=\"" + uri + "\"  imageMaxSizeInit=" + imageMaxSizeInit + "  failReason=" + e;
                    message += "failReason.message" + e.getMessage();
                    if (HandledException.isLogImageNotOpenException() && activity != null) {
                        HandledException.logHandled(message, activity.getDataUrlIntent());
                    }
                }
            }
        };

        // Without an activity or checker the load is skipped silently, but the animation below
        // still runs.
        if (activity != null && activity.getPermissionsChecker() != null)
            activity.getPermissionsChecker().requestPermissionStorage(run, run);

        if (showAnimation)
            showInitialAnimation();
    }

    /**
     * Reaches the same end state as eventShowEditAnimation (canvas visible, center background
     * painted unless exiting with the floating animation) right away, without waiting for the
     * image.
     */
    public void showImageViewImmediate() {
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
        if (activity != null && activity.getCenterView() != null && !activity.isExitWithFloating())
            activity.getCenterView().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.edit_center_background)));
    }

    /**
     * Runs only when the data intent carries IS_OPEN_ANIMATION_NEED as true; a missing intent
     * throws inside the try and returns. It posts ShowEditAnimationEvent with ANIMATION_ID
     * (default 0), hides the canvas, and slides the header, toolbar, filter panel, show-original
     * button and popular panel from off-screen to 0 over the shared ANIMATION_DELAY.
     */
    public void showInitialAnimation(){
        boolean needAnimation;
        try {
            needAnimation = activity.getDataUrlIntent().getBooleanExtra("IS_OPEN_ANIMATION_NEED", false);
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }
        if (!needAnimation)
            return;

        int animationId = 0;
        try {
            animationId = activity.getDataUrlIntent().getIntExtra("ANIMATION_ID", 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        EventBus.getDefault().post(new ShowEditAnimationEvent(animationId));

        // For example, a 24px status bar plus a 56px header makes the header start at -80 and
        // slide to 0.
        int headerHeight = Utils.getStatusBarHeight(getContext()) + getResources().getDimensionPixelSize(R.dimen.headerHeight);
        int toolbarHeightH = getResources().getDimensionPixelSize(R.dimen.edit_toolbar_height);
        int distanceY = (int)Utils.dpToPx(80, getContext());
        // The toolbar and filter panel start this far below their place: a 120px toolbar plus 80dp
        // at density 2 gives 280px.
        int toolbarHeight = toolbarHeightH + distanceY;
        int distanceX = (int)Utils.dpToPx(70, getContext());

        imageView.setVisibility(View.INVISIBLE);

        AnimatorSet animatorSet = new AnimatorSet();
        ArrayList<Animator> animatorSetItems = new ArrayList<>();

        animatorSetItems.add(ObjectAnimator.ofFloat(activity.getHeaderLayout(), "translationY", -headerHeight, 0));

        View toolbar = findViewById(R.id.toolbar);

        animatorSetItems.add(ObjectAnimator.ofFloat(toolbar, "translationY", toolbarHeight, 0));

        animatorSetItems.add(ObjectAnimator.ofFloat(toolbarSubPanelFilter, "translationY", toolbarHeight, 0));

        animatorSetItems.add(ObjectAnimator.ofFloat(showOriginalView, "translationX", distanceX, 0));

        // The popular panel starts 77dp to the right.
        animatorSetItems.add(ObjectAnimator.ofFloat(findViewById(R.id.popular_panel), View.TRANSLATION_X, Utils.dpToPx(77, getContext()), 0));

        animatorSet.playTogether(animatorSetItems);
        animatorSet.setDuration(EventOnEditScreenClose.Companion.getANIMATION_DELAY());
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Whether the animation ends or is cancelled, the canvas becomes visible 2 seconds
                // later even if the image event has not revealed it yet.
                postDelayed(this::makeImageVisibleOnEnd, 2000);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                postDelayed(this::makeImageVisibleOnCancel, 2000);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            public void makeImageVisibleOnEnd(){
                imageView.setVisibility(VISIBLE);
            }

            public void makeImageVisibleOnCancel(){
                imageView.setVisibility(VISIBLE);
            }
        });

        animatorSet.start();
    }

    public void showOriginalToast() {
        originalToast.setVisibility(View.VISIBLE);
    }

}
