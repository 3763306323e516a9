/*
 * Full-screen image picker that returns one chosen image path, either to the activity that started
 * it or through a shared animation object. Images come from the in-app gallery view through
 * onUrlSelected, from an external picker app chosen in getCompatibilityIntent, or from the camera,
 * whose output URI is kept in global storage and in saved state so it survives recreation. Both
 * external paths clear animationData before calling onUrlSelected, so they finish with setResult.
 * In-app selections that still hold animationData hand the path to that object and run a close
 * animation. The clickAvailable flag blocks repeated taps until a launch fails or the activity
 * resumes.
 */
package com.torvirex.Camly.ui.picker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.GenericFileProvider;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.home.view.PickerActivityInterface;
import com.torvirex.Camly.ui.home.view.gallery.GalleryView;
import com.torvirex.Camly.ui.home.view.gallery.model.Image;
import com.torvirex.Camly.ui.home.view.gallery.preview.FloatingViewFast;
import com.torvirex.Camly.ui.home.view.gallery.preview.GalleryPreview;
import com.torvirex.Camly.ui.home.view.studio.StudioActivity;
import com.torvirex.Camly.ui.home.view.studio.StudioItem;
import com.torvirex.Camly.ui.home.view.studio.StudioManager;
import com.torvirex.Camly.ui.shop.ShopActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Logger;
import com.torvirex.Camly.utils.Utils;

import java.io.File;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public class PickerActivity extends BaseActivity implements View.OnClickListener, PickerActivityInterface {

    /**
     * Broadcast action that, while the picker is not resumed, can hide the gallery view.
     */
    public static final String EVENT_CLEAR_IMAGE = "com.torvirex.Camly.ui.edit.EVENT_CLEAR_IMAGE";
    public static final String EXTRA_KEY_PHOTO_URI = "EXTRA_KEY_PHOTO_URI";
    public static final String GLOBAL_ADS_MANAGER_FIRST = "GLOBAL_ADS_MANAGER_FIRST";
    public static final String KEY_IS_NO_ADS = "KEY_IS_NO_ADS";
    /**
     * Global-storage key that show uses to pass the animation object to onCreate.
     */
    public static final String KEY_ANIMATION_DATA = "com.torvirex.Camly.ui.picker.PickerActivity.KEY_ANIMATION_DATA";
    private static final String TAG = "PickerActivity";
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 132;
    private static final int REQUEST_CODE_PICK_IMAGE = 1322;
    /**
     * Taken from global storage in onCreate; set to null when an image comes from the camera or an
     * external app, which switches onUrlSelected to the setResult path.
     */
    public IAnimationData animationData;
    public ImageView animationFromView;
    public Image animationFromData;
    public Rect animationFromRect;
    private View photoView, studioView, studioDividerView, galleryView, shopView;
    private TextView title;
    /**
     * Output URI given to the camera app; restored from saved state or global storage when the
     * activity has been recreated in the meantime.
     */
    private Uri mMakePhotoUri;
    /**
     * Waits 250 ms after the broadcast, then hides the gallery only if the activity is still not
     * resumed and the floating preview is fully closed (open progress exactly 0); onResume makes
     * it visible again.
     */
    private BroadcastReceiver clearImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!isRessumedNow()) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (((FloatingViewFast) findViewById(R.id.floatingViewFast)).getAnimationProgressOpen() == 0f) {
                                findViewById(R.id.galleryView).setVisibility(View.GONE);
                            }
                        }
                    }, 250);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Set to false by onClick to ignore further taps; set back to true in onResume, when launching
     * the camera or gallery fails, and straight away for the studio button.
     */
    private boolean clickAvailable = true;
    /**
     * False between onPause and the next onResume.
     */
    private boolean isActive = true;
    private boolean isFirstRessume = true;
    private StudioActivity studioActivity = null;

    /***
     * камера и запись в файл
     ***/
    private void captureImage() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file name gets the current time in milliseconds, so each capture asks for a new
            // temporary file.
            File photoFile = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), this);

            if (photoFile != null) {
                mMakePhotoUri = GenericFileProvider.getUri(photoFile, this);
            } else {
                mMakePhotoUri = null;
            }

            // When no file could be created, the extra is null and the camera app decides where
            // the image goes; onUriSelectedFromCamera then relies on the returned data URI.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMakePhotoUri);

            // start the image capture Intent
            startActivityForResult(takePictureIntent, REQUEST_CODE_CAPTURE_IMAGE);

            if (mMakePhotoUri != null) {
                // Also kept in application-wide storage, because this activity may be destroyed
                // while the camera app is in front.
                BaseApplication.getInstance().getGlobalStorage().put("mMakePhotoUri", mMakePhotoUri);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // Launching failed, so taps are allowed again because no onResume from a returning
            // camera app is expected.
            clickAvailable = true;
            try {
                Toast.makeText(this, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Both the image-loaded and animation-end broadcasts call this, so the activity closes on
     * whichever arrives second, once both flags are true. The close-started check stops a second
     * run, and clearing the display action before invoking it runs that action at most once.
     */
    private Unit checkClose() {
        if (animationData != null) {
            if (animationData.isCloseAnimationStart()) {
                return Unit.INSTANCE;
            }
            if (animationData.isImageLoadedByBack() && animationData.isAnimationEnded()) {

                animationData.onCloseAnimationStart();
                Function0<Unit> displayAction = animationData.getDisplayAction();
                if (displayAction != null) {
                    animationData.setDisplayAction(null);
                    displayAction.invoke();
                }

                finish();
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Tries six pick intents in a fixed order, from ACTION_PICK with an image type down to a plain
     * ACTION_GET_CONTENT. It returns the first one for which Utils.getCompatibilityApps reports
     * more than zero apps, or null when none match.
     */
    private Intent getCompatibilityIntent(Context context) {

        {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            if (Utils.getCompatibilityApps(this, intent) > 0) {
                return intent;
            }
        }

        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            if (Utils.getCompatibilityApps(this, intent) > 0) {
                return intent;
            }
        }

        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (Utils.getCompatibilityApps(this, intent) > 0) {
                return intent;
            }
        }

        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            if (Utils.getCompatibilityApps(this, intent) > 0) {
                return intent;
            }
        }

        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("file/*");
            if (Utils.getCompatibilityApps(this, intent) > 0) {
                return intent;
            }
        }

        {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            if (Utils.getCompatibilityApps(this, intent) > 0) {
                return intent;
            }
        }


        return null;

    }

    /**
     * The camera button and its divider are hidden every time onCreate runs.
     */
    private void hideCameraView() {
        if (photoView != null) {
            photoView.setVisibility(View.GONE);
        }
        View view = findViewById(R.id.gallery_divider);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * The image URI is taken first from the Intent data, then from EXTRA_STREAM as a Uri object,
     * and last from EXTRA_STREAM as a string that is parsed. If all three are absent, a toast is
     * shown and the activity stays open.
     */
    private void onUriSelected(Intent intent) {
        Uri selectedImage = null;
        if (intent != null) {
            selectedImage = intent.getData();
        }
        if (selectedImage == null && intent != null) {
            Parcelable streamObj = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamObj instanceof Uri) {
                selectedImage = (Uri) streamObj;
            }
            String uriObj = intent.getStringExtra(Intent.EXTRA_STREAM);
            if (selectedImage == null && !TextUtils.isEmpty(uriObj)) {
                try {
                    selectedImage = Uri.parse(uriObj);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }

        if (selectedImage != null) {
            String url = Utils.getPathFromURI(this, selectedImage);

            // Cleared so that onUrlSelected returns the path with setResult instead of starting
            // the close animation.
            animationData = null;

            onUrlSelected(url, intent);
        } else {
            Toast.makeText(this, R.string.home_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When the camera returns no data URI, the photo is read from the output URI passed at capture
     * time. When it returns a data URI, its file is copied into a new temp file and the gallery
     * entry is deleted, so the copy is used. If deleting fails, the original path is kept. In both
     * cases a copy is then written back to the gallery in the background.
     */
    private void onUriSelectedFromCamera(Intent intent) {
        // This field is null after a recreation that had no saved state, so the copy in global
        // storage is used.
        if (mMakePhotoUri == null) {
            mMakePhotoUri = (Uri) BaseApplication.getInstance().getGlobalStorage().get("mMakePhotoUri");
        }

        Uri selectedImage = null;
        if (intent != null) {
            selectedImage = intent.getData();
        }

        if (selectedImage == null && mMakePhotoUri != null) {

            animationData = null;

            onUrlSelected(mMakePhotoUri.toString(), intent);

            Utils.copyImageToGalleryAsync(mMakePhotoUri.toString(), this);

        } else if (selectedImage != null) {
            String url = Utils.getPathFromURI(this, selectedImage);

            File newFile = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), this);
            String newUrl = newFile != null ? newFile.getAbsolutePath() : null;
            // The original gallery entry is removed only when a temp file exists and the copy
            // succeeded; otherwise the resolved path is used as it is.
            if (newUrl != null && Utils.copy(url, newUrl)) {
                try {
                    getContentResolver().delete(selectedImage, null, null); //удаляем файл из галереи
                    url = newUrl;
                } catch (Throwable e) {
                    Log.w("Camera", "Can't remove photo from gallery");
                }
            }

            animationData = null;

            onUrlSelected(url, intent);

            Utils.copyImageToGalleryAsync(url, this);

        } else {
            Toast.makeText(this, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    private void pickImage() {
        try {
            Intent intent = getCompatibilityIntent(this);
            if (intent == null) {
                // No suitable app or launch error: taps are re-enabled and the user sees a toast.
                clickAvailable = true;
                Toast.makeText(this, R.string.home_gallery_not_found, Toast.LENGTH_LONG).show();
            } else {
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            clickAvailable = true;
            Toast.makeText(this, R.string.home_gallery_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from both onCreate and onRestoreInstanceState. An absent or empty string leaves
     * mMakePhotoUri unchanged.
     */
    private void restorePhotoUri(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                String mMakePhotoUriStr = savedInstanceState.getString("mMakePhotoUri");
                if (!TextUtils.isEmpty(mMakePhotoUriStr)) {
                    mMakePhotoUri = Uri.parse(mMakePhotoUriStr);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the result listener before starting the activity, so the result is not missed. The
     * request code is random in 0 to 999, which lets several launches from one host use their own
     * listeners. The animation object goes through global storage, where onCreate removes it, so
     * it is used by only one picker.
     */
    public static void show(BaseActivity baseActivity, IAnimationData animationData, Function3<String, Intent, Integer, Unit> onImagePicked) {
        if (baseActivity == null) {
            return;
        }

        int requestPickImageFromActivity = (int) (Math.random() * 1000d);

        ImagePickResultListener onActivityResult = new ImagePickResultListener(requestPickImageFromActivity, baseActivity, onImagePicked, animationData);
        baseActivity.addOnActivityResult(onActivityResult);
        if (animationData != null) {
            animationData.addBroadcastOnImagePick(onImagePicked);
        }

        if (animationData != null) {
            BaseApplication.getInstance().getGlobalStorage().put(KEY_ANIMATION_DATA, animationData);
        }
        baseActivity.startActivityForResult(new Intent(baseActivity, PickerActivity.class), requestPickImageFromActivity);
    }

    @Override
    public boolean isHeaderShow() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.fade_out);
    }

    /**
     * A 2000 ms timer finishes the activity if it is still alive, whether or not the close
     * animation finishes it first. Without animation data the activity finishes at once.
     */
    private void startCloseAnimation(IAnimationData animationData, Intent intent) {
        new Handler().postDelayed(() -> {
            if (!isDestroyed()) {
                finish();
            }
        }, 2000);
        if (animationData == null) {
            finish();
            return;
        }
        AnimationCloseProcess closeProcess = new AnimationCloseProcess(this, animationData, intent);
        closeProcess.start();
    }

    /**
     * The studio button and its divider are shown only when StudioManager returns at least one
     * item; a null or empty list hides both.
     */
    private void updateStudioView() {
        StudioManager studioManager = new StudioManager(this);
        List<StudioItem> items = studioManager.getStudioItems();
        if (items != null && items.size() > 0) {
            studioView.setVisibility(View.VISIBLE);
            studioDividerView.setVisibility(View.VISIBLE);
        } else {
            studioView.setVisibility(View.GONE);
            studioDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Cancelled results and unknown request codes are ignored, so the picker stays open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == REQUEST_CODE_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            onUriSelectedFromCamera(intent);
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            onUriSelected(intent);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // While the preview is visible, back closes the preview instead of the activity.
            View previewView = findViewById(R.id.previewView);
            if (previewView.getVisibility() == View.VISIBLE) {
                ((GalleryPreview) previewView).closeAnimation();
            } else {
                super.onBackPressed();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    public void onClick(View v) {
        if (!clickAvailable) {
            return;
        }
        clickAvailable = false;

        if (photoView == v) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            // Every launch marks the activity as not resumed, which lets clearImageReceiver hide
            // the gallery meanwhile.
            setRessumedNow(false);
            captureImage();
        }

        if (studioView == v) {
            // The studio opens as a view inside this activity, with no onResume to re-enable taps,
            // so they are allowed again at once.
            clickAvailable = true;

            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            setRessumedNow(false);

            studioActivity.showAnimated();
        }
        if (galleryView == v) {
            // True means storage permission is not granted yet, so nothing is launched.
            if (onGalleryButtonClick()) return;
        }

        if (shopView == v) {
            setRessumedNow(false);
            ShopActivity.show(PickerActivity.this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_none);

        // Removed rather than read, so a later picker does not reuse this animation object.
        animationData = (IAnimationData) BaseApplication.getInstance().getGlobalStorage().remove(KEY_ANIMATION_DATA);

        if (animationData != null) {
            // Both events call checkClose, which closes the picker only after the image has loaded
            // and the open animation has ended.
            animationData.addBroadcastOnImageLoadedByBack(() -> checkClose());
            animationData.addBroadcastOnAnimationEnd(() -> checkClose());
        }

        // Runs before super.onCreate so the camera URI is already set when the rest of setup runs.
        restorePhotoUri(savedInstanceState);

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_none);

        setContentView(R.layout.activity_picker);

        photoView = findViewById(R.id.photo);
        studioView = findViewById(R.id.studio);
        studioDividerView = findViewById(R.id.studio_divider);
        galleryView = findViewById(R.id.gallery);
        shopView = findViewById(R.id.shop);

        photoView.setOnClickListener(this);
        studioView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        shopView.setOnClickListener(this);

        ((GalleryView) findViewById(R.id.galleryView)).init();
        ((GalleryPreview) findViewById(R.id.previewView)).init();

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(clearImageReceiver, new IntentFilter(EVENT_CLEAR_IMAGE));

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.picker");

        updateStudioView();

        // Built after setContentView and added hidden to the outer layout; the studio button's
        // showAnimated relies on this being done before any tap.
        studioActivity = new StudioActivity(this);
        studioActivity.init();
        studioActivity.hide();

        ((FrameLayout) findViewById(R.id.baseExternalLayout)).addView(studioActivity);

        //camera
        hideCameraView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(clearImageReceiver);
    }

    @Override
    public boolean onGalleryButtonClick() {
        // Returns true when permission is still missing, so the caller stops; returns false after
        // starting the external picker.
        if (!getPermissionsChecker().requestPermissionStorage()) {
            return true;
        }
        setRessumedNow(false);
        pickImage();
        return false;
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restorePhotoUri(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        clickAvailable = true;
        isActive = true;
        super.onResume();
        // Storage permission is asked for only on the first resume; later resumes just refresh the
        // gallery and studio views.
        if (isFirstRessume) {
            getPermissionsChecker().requestPermissionStorage();
        }
        isFirstRessume = false;
        findViewById(R.id.galleryView).setVisibility(View.VISIBLE);
        updateStudioView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera URI is saved as a string so that restorePhotoUri can parse it after
        // recreation.
        if (mMakePhotoUri != null && outState != null) {
            outState.putString("mMakePhotoUri", mMakePhotoUri.toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onUrlSelected(String url, Intent intent) {
        Logger.e("onCreate init");

        Log.e("url val", url);

        // Without animation data, the path is put into a copy of the source Intent (or a new one)
        // and returned with setResult, where ImagePickResultListener reads it. With animation
        // data, the path and rotation go to that object and the close animation starts.
        if (animationData == null) {
            Intent data = intent != null ? new Intent(intent) : new Intent();
            data.putExtra(EXTRA_KEY_PHOTO_URI, url);
            setResult(RESULT_OK | 0xffffffff, data);
            finish();
        } else {
            int additionalRotation = 0;
            if (intent != null) {
                additionalRotation = intent.getIntExtra("KEY_ADDITIONAL_ROTATION", 0);
            }
            animationData.onImagePick(url, intent, additionalRotation);
            startCloseAnimation(animationData, intent);
        }
    }

    @Override
    protected void resetCutOutPaddings(int top, int bottom) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        View toolbarView = findViewById(R.id.previewTitleView);
        toolbarView.setPadding(0, top, 0, 0);
        // The height is changed on the existing params object, then set again so the view lays out
        // with the new size.
        toolbarView.getLayoutParams().height += top;
        toolbarView.setLayoutParams(toolbarView.getLayoutParams());

        Utils.increaseTopMargin(R.id.info, top, this);

        View menu = findViewById(R.id.toolbar);
        ViewGroup.LayoutParams layoutParams = menu.getLayoutParams();
        layoutParams.height += top;
        menu.setLayoutParams(layoutParams);
    }
}
