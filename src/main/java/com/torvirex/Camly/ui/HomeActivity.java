/*
 * Runs the home screen, whose four buttons open the about screen, the camera, an image picker or
 * the shop, and hands the chosen image path to EditActivity. onClick first clears saved editor
 * restore data and closes the editor and share screens, then lets one action through until
 * clickAvailable is set true again by onResume or a failed launch. The camera output Uri lives in
 * mMakePhotoUri and is also written to instance state and application-wide storage, so
 * onActivityResult can still find it after the activity is recreated. onCreate also starts the
 * launch-time work: update check, rater, upgrade banner, config refresh, subscription loading, ad
 * and first-launch flags.
 */
package com.torvirex.Camly.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.GenericFileProvider;
import com.torvirex.Camly.service.managers.ConfigManager;
import com.torvirex.Camly.service.managers.StateRestoreManager;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.managers.VersionUpdateManager;
import com.torvirex.Camly.service.managers.ads.AdsManager;
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory;
import com.torvirex.Camly.service.managers.ads.AdsManagerFirst;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PreloadSubscriptionPage;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityOnLaunchPresenter;
import com.torvirex.Camly.ui.pro_baner.ProBannerData;
import com.torvirex.Camly.ui.share.SaveErrorsSender;
import com.torvirex.Camly.ui.share.ShareActivity;
import com.torvirex.Camly.ui.shop.ShopActivity;
import com.torvirex.Camly.ui.shop.about.AboutActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;

import java.io.File;

import kotlin.Unit;

import org.codechimp.apprater.AppRater;

public class HomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Key in application-wide storage under which onUrlSelected leaves an AdsManagerFirst that has
     * not shown yet.
     */
    public final static String GLOBAL_ADS_MANAGER_FIRST = "GLOBAL_ADS_MANAGER_FIRST";
    /**
     * Broadcast action that makes clearImageReceiver empty the background image.
     */
    public final static String EVENT_CLEAR_IMAGE = "com.torvirex.Camly.ui.edit.EVENT_CLEAR_IMAGE";

    private static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * The two request codes let onActivityResult tell a camera result from a picker result.
     */
    private static final int REQUEST_CODE_CAPTURE_IMAGE = 132;
    private static final int REQUEST_CODE_PICK_IMAGE = 1322;

    private View infoView;
    private View photoView;
    private View galleryView;
    private View shopView;

    private ImageView backgroundView;
    /**
     * Uri passed to the camera as EXTRA_OUTPUT; onSaveInstanceState and restorePhotoUri carry it
     * across recreation, and the "mMakePhotoUri" entry in global storage is the fallback when it
     * is still null.
     */
    private Uri mMakePhotoUri;

    /**
     * With one entry, any in-range index from setBackgroundRandom picks the same image.
     */
    private int[] backgrounds = new int[]{
            R.drawable.home_background_1
    };

    /**
     * Detaches the old drawable's callback before clearing the view so the drawable no longer
     * points back at it; any error is caught so a late broadcast cannot crash the app.
     */
    private BroadcastReceiver clearImageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Drawable currentBg = backgroundView.getDrawable();
                if (currentBg != null) {
                    currentBg.setCallback(null);
                }

                backgroundView.setImageDrawable(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    private AdsManager adsManager;
    private UpgradeBannerManager upgradeBannerManager;

    private TextView title;

    /**
     * Goes false on the first handled click and back to true in onResume and in the failure paths
     * of captureImage and pickImage, so a failed launch does not lock the buttons.
     */
    private boolean clickAvailable = true;

    /**
     * False from onPause until the next onResume.
     */
    private boolean isActive = true;

    public boolean isActive() {
        return isActive;
    }

    @Override
    public void onBackPressed() {
        Log.e("TAG", "process kill");
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Restore data is cleared and the editor and share screens are closed on every click, even
        // one that clickAvailable then ignores; the undo directory is cleared only after those
        // screens are closed.
        StateRestoreManager stateRestoreManager = new StateRestoreManager(this);
        stateRestoreManager.clearRestoreData();
        closeForce(EditActivity.class, this);
        closeForce(ShareActivity.class, this);
        stateRestoreManager.clearUndoDirectory();


        // Only one action starts per resume, e.g. a double tap on the camera button launches the
        // camera once.
        if (clickAvailable) {
            clickAvailable = false;

            if (infoView == v) {
                setRessumedNow(false);
                showInfo();
            }

            if (photoView == v) {
                setRessumedNow(false);
                captureImage();
            }

            if (galleryView == v) {
                setRessumedNow(false);
                pickImage();
            }

            if (shopView == v) {
                setRessumedNow(false);
                ShopActivity.show(this);
            }
        }
    }

    @Override
    public void showAdsOnRessume() {

    }

    /**
     * The rater only gets the launch event when no crashes are recorded: a count of 0 calls
     * AppRater, a count of 1 skips it.
     */
    public void showAppRater() {
        SettingsApp st = new SettingsApp(this);

        int crashesCount = st.getCrashesCount();

        if (crashesCount <= 0) {
            AppRater.app_launched(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The upgrade banner manager sees every result first; camera and picker results are
        // handled only on RESULT_OK, so a cancel leaves clicks blocked until onResume.
        upgradeBannerManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            onUriSelectedFromCamera(data);
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK) {
            onUriSelected(data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SaveErrorsSender.send(this);

        // The Uri is read back before anything else in onCreate runs.
        restorePhotoUri(savedInstanceState);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        backgroundView = findViewById(R.id.background);

        infoView = findViewById(R.id.info);
        photoView = findViewById(R.id.photo);
        galleryView = findViewById(R.id.gallery);
        shopView = findViewById(R.id.shop);

        infoView.setOnClickListener(this);
        photoView.setOnClickListener(this);
        galleryView.setOnClickListener(this);
        shopView.setOnClickListener(this);

        setBackgroundRandom();

        new VersionUpdateManager().checkForUpdate(this);

        showAppRater();

        upgradeBannerManager = new UpgradeBannerManager(this);
        upgradeBannerManager.onCreate();
        upgradeBannerManager.requestUpgradeDialog();

        ConfigManager configManager = new ConfigManager(this);
        configManager.updateConfig();

        // Once the config, the purchases and the subscription details are in (or one has failed): the subscription
        // pages are preloaded (when all are in), and the on-launch subscription screen shows as the config asks.
        // Once per launch of the app: not again on a recreate, nor on a later home screen in the same process.
        if (savedInstanceState == null && BaseApplication.getInstance().getGlobalStorage().put("onLaunchStarted", true) == null) {
            // When loading ends, the pages are preloaded only if everything loaded; the launch
            // screen shows only for a non-null config whose launch setting is "always" and when no
            // subscription is bought. The lambda returns Unit.INSTANCE because the listener is a
            // Kotlin function type.
            final SubscriptionActivityOnLaunchPresenter onLaunchPresenter = new SubscriptionActivityOnLaunchPresenter(this);
            onLaunchPresenter.setOnFinishListener(() -> {
                if (onLaunchPresenter.isAllLoaded()) {
                    new PreloadSubscriptionPage(this).start();
                }
                Config config = new SettingsApp(this).getConfig();
                if (config != null && "always".equals(config.getSubscriptionBannerLaunch())
                        && !InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                    SubscriptionActivity.Companion.show(this, GoogleAnalyticsUtils.getInstance(this).getScreen(), SubscriptionActivity.Companion.getSTART_MODE_ON_LAUNCH());
                }
                return Unit.INSTANCE;
            });
            onLaunchPresenter.startLoadingAll();
        }

        // Registered here and unregistered in onDestroy, so the two calls stay paired over the
        // activity's life.
        registerReceiver(clearImageReceiver, new IntentFilter(EVENT_CLEAR_IMAGE));

        // Runs before setFirstLaunch(false), so on the first launch showAd still sees the
        // first-launch flag set.
        showAd();

        SettingsApp st = new SettingsApp(this);

        st.isFirstLaunch();

        // On the first launch only, pro filters are marked paid and the edit badges are switched
        // on.
        if (st.isFirstLaunch()) {
            st.setProFiltersPaid(true);

            st.setBoolean(getString(R.string.edit_badge_curves_key), true);
            st.setBoolean(getString(R.string.edit_badge_fade_key), true);
            st.setBoolean(getString(R.string.edit_badge_instagram_key), true);
            st.setBoolean(getString(R.string.edit_badge_masks_key), true);
            st.setBoolean(getString(R.string.edit_badge_single_tone_key), true);
        }

        // Written on every launch; onUrlSelected runs later, so its first-launch check reads the
        // value written here.
        st.setFirstLaunch(false);

        ProBannerData proBannerData = new SettingsApp(this).getLayapp();
        // Pro banner images are cached only when saved banner data exists.
        if (proBannerData != null) {
            BaseApplication.getInstance().getProImagesCacher().cacheImages(proBannerData.getImages());
        }

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.home");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(clearImageReceiver);

        // The null check covers the case where onCreate ended before the manager was created.
        if (upgradeBannerManager != null) {
            upgradeBannerManager.onDestroy();
        }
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

        // Re-enables the buttons after returning from the camera, picker, shop or about screen,
        // including after a cancelled result.
        clickAvailable = true;
        isActive = true;
        // The background is set again because EVENT_CLEAR_IMAGE may have emptied it while another
        // screen was in front.
        setBackgroundRandom();


        super.onResume();

        // reopen the editor when saved restore data is pending
        if (new StateRestoreManager(this).isRestoreDataNeed(getIntent())) {
            EditActivity.show("", this, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored as a string; restorePhotoUri parses it back.
        if (mMakePhotoUri != null && outState != null) {
            outState.putString("mMakePhotoUri", mMakePhotoUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Asks the camera to write into a new temp file named "temp" plus the current time. If no file
     * can be made, EXTRA_OUTPUT is null and the result Uri must come from the returned intent. The
     * Uri is put in global storage only after the camera starts. On any error the buttons are
     * re-enabled and a toast is shown, and a failing toast is swallowed.
     */
    private void captureImage() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            File mediaFile = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), this);

            if (mediaFile != null) {
                mMakePhotoUri = GenericFileProvider.getUri(mediaFile, this);
            } else {
                mMakePhotoUri = null;
            }

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMakePhotoUri);

            startActivityForResult(cameraIntent, REQUEST_CODE_CAPTURE_IMAGE);

            if (mMakePhotoUri != null) {
                BaseApplication.getInstance().getGlobalStorage().put("mMakePhotoUri", mMakePhotoUri);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            clickAvailable = true;
            try {
                Toast.makeText(HomeActivity.this, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
            } catch (Throwable t2) {
                t2.printStackTrace();
            }
        }
    }

    /**
     * Handles a gallery pick: the Uri is turned into a file path and passed on with the raw
     * intent. A null intent or a missing Uri gives a toast instead.
     */
    private void onUriSelected(Intent data) {
        Uri selectedImage = null;
        if (data != null) {
            selectedImage = data.getData();
        }

        if (selectedImage != null) {
            String imagePath = Utils.getPathFromURI(this, selectedImage);

            onUrlSelected(imagePath, data);

        } else {
            Toast.makeText(HomeActivity.this, R.string.home_gallery_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back to the global-storage Uri when the field was lost with the activity. Three cases
     * follow: no returned Uri but an output Uri, where the output Uri string is used as the path;
     * a returned Uri, which is copied to a temp file and then deleted from the provider; or
     * neither, which gives a toast.
     */
    private void onUriSelectedFromCamera(Intent data) {

        if (mMakePhotoUri == null) {
            mMakePhotoUri = (Uri) BaseApplication.getInstance().getGlobalStorage().get("mMakePhotoUri");
        }

        Uri selectedImage = null;
        if (data != null) {
            selectedImage = data.getData();
        }

        if (selectedImage == null && mMakePhotoUri != null) {
            selectedImage = mMakePhotoUri;

            onUrlSelected(selectedImage.toString(), data);

            Utils.copyImageToGalleryAsync(selectedImage.toString(), this);
        } else if (selectedImage != null) {
            String imagePath = Utils.getPathFromURI(this, selectedImage);

            File tempFile = Utils.getOutputMediaFileHash("temp" + System.currentTimeMillis(), this);

            String newImagePath = tempFile != null ? tempFile.getAbsolutePath() : null;

            // If the copy fails, or the delete throws, imagePath stays the original path and the
            // editor opens that.
            boolean copied = newImagePath != null && Utils.copy(imagePath, newImagePath);

            if (copied) {
                try {
                    getContentResolver().delete(selectedImage, null, null);
                    imagePath = newImagePath;
                } catch (Throwable t) {
                    Log.w("Camera", "Can't remove photo from gallery");
                }
            }

            onUrlSelected(imagePath, data);

            Utils.copyImageToGalleryAsync(imagePath, this);
        } else {
            Toast.makeText(HomeActivity.this, R.string.home_camera_cannot_receive_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The editor opens first. For a first-launch ad manager while it is the first launch or the
     * upgrade banner is showing, the ad is told not to show later, and if it has not shown yet it
     * is parked under GLOBAL_ADS_MANAGER_FIRST.
     */
    private void onUrlSelected(String imagePath, Intent data) {
        EditActivity.show(imagePath, this, data);

        if (adsManager instanceof AdsManagerFirst) {
            SettingsApp st = new SettingsApp(this);

            if (st.isFirstLaunch() || UpgradeBannerManager.isShowNow(this)) {
                AdsManagerFirst adm = (AdsManagerFirst) adsManager;

                adm.showLater(false);

                if (!adm.isShowed()) {
                    ((BaseApplication) getApplication()).getGlobalStorage().put(GLOBAL_ADS_MANAGER_FIRST, adm);
                }
            }
        }
    }

    /**
     * Tries six intents in order and returns the first that at least one app can handle: pick with
     * image type, pick on external images with image type, pick on external images untyped,
     * get-content with image type, get-content with file type, and untyped get-content. Returns
     * null when none has a handler.
     */
    private Intent getCompatibilityIntent(Context context) {
        Intent returnIntent = null;

        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");

        if (Utils.getCompatibilityApps(HomeActivity.this, pickIntent) > 0) {
            returnIntent = pickIntent;
        } else {

            pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pickIntent.setType("image/*");

            if (Utils.getCompatibilityApps(HomeActivity.this, pickIntent) > 0) {
                returnIntent = pickIntent;
            } else {

                pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                if (Utils.getCompatibilityApps(HomeActivity.this, pickIntent) > 0) {
                    returnIntent = pickIntent;
                } else {

                    Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContentIntent.setType("image/*");

                    if (Utils.getCompatibilityApps(HomeActivity.this, getContentIntent) > 0) {
                        returnIntent = getContentIntent;
                    } else {
                        getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        getContentIntent.setType("file/*");

                        if (Utils.getCompatibilityApps(HomeActivity.this, getContentIntent) > 0) {
                            returnIntent = getContentIntent;

                        } else {
                            getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);

                            if (Utils.getCompatibilityApps(HomeActivity.this, getContentIntent) > 0) {
                                returnIntent = getContentIntent;

                            }
                        }
                    }
                }
            }
        }

        return returnIntent;
    }

    /**
     * A null intent means no picker app was found; clicks are re-enabled and a long toast is
     * shown, as on any error.
     */
    private void pickImage() {
        try {
            Intent pickPhoto = getCompatibilityIntent(this);

            if (pickPhoto == null) {
                clickAvailable = true;
                Toast.makeText(HomeActivity.this, R.string.home_gallery_not_found, Toast.LENGTH_LONG).show();
            } else {
                startActivityForResult(pickPhoto, REQUEST_CODE_PICK_IMAGE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            clickAvailable = true;
            Toast.makeText(HomeActivity.this, R.string.home_gallery_not_found, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from onCreate and onRestoreInstanceState; a missing or empty saved string leaves
     * mMakePhotoUri as it is.
     */
    private void restorePhotoUri(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                String uri = savedInstanceState.getString("mMakePhotoUri");
                if (!TextUtils.isEmpty(uri)) {
                    mMakePhotoUri = Uri.parse(uri);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void setBackgroundRandom() {
        try {
            // An index outside the array, or a failing image load, is caught and only logged.
            int index = Utils.randomInt(backgrounds.length);
            int res = backgrounds[index];

            backgroundView.setImageResource(res);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * The ad manager is created once and reused; the factory may return null. An ad shows only on
     * the first launch or while the upgrade banner is showing.
     */
    private void showAd() {
        if (adsManager == null) {
            adsManager = new AdsManagerFactory().createFroLaunch(this);
        }

        if (adsManager != null) {

            SettingsApp st = new SettingsApp(this);

            if (st.isFirstLaunch() || UpgradeBannerManager.isShowNow(this)) {
                adsManager.show(null);
            }
        }
    }

    private void showInfo() {
        AboutActivity.show(this);
    }
}
