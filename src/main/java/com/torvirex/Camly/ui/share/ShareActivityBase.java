/*
 * Turns an editing history into a saved image file and then hands that file to the gallery, to a
 * system chooser, or to one matching sharing app. The static show() writes the history as JSON to
 * a file and starts the screen with the source image address and that file's path. onCreate reads
 * both back, rebuilds the History, points addresses at disk-cached copies, and wires the size
 * choosers and target buttons. A target click asks for storage permission; startSaveTarget then
 * picks the source, dimensions, format and quality, and startSave either reuses an existing file
 * with the same derived name or posts a SaveProcessRunnable to a dedicated thread. Results return
 * through notifyProgressSave, onSuccess and onFail, and the non-null saveProcessRunnable field
 * marks a save in flight.
 */
package com.torvirex.Camly.ui.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;

import com.ImageMyDecodeUtils2;
import com.PinkiePie;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.GenericFileProvider;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.gcm.PushHandler;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.managers.ads.AdsManager;
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnImageSaved;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Handles clicks for every target button and size chooser itself through onClick. show() launches
 * ShareActivity rather than this class, so the extras read in onCreate are the ones written there.
 */
public class ShareActivityBase extends BaseActivity implements View.OnClickListener {

    /**
     * Broadcast action sent from onSuccess as soon as a save completes, before the result is
     * handed to its target.
     */
    public static final String EVENT_IMAGE_SAVE_SUCCESS = "EVENT_IMAGE_SAVE_SUCCESS";

    /**
     * Extra holding the source image address; onCreate finishes at once if it is missing or empty.
     */
    private static String KEY_URL = "KEY_URL";
    /**
     * Extra holding the absolute path of the JSON history file, not the JSON itself.
     */
    private static String KEY_HISTORY = "KEY_HISTORY";

    /**
     * Only the file path travels in the intent, so the history JSON can be of any size. A failed
     * mkdirs or write is only logged, and the activity still starts; onCreate then finishes
     * because the file is missing or unreadable.
     */
    public static final void show(String url, History history, Context context) {
        String json = new HistoryToJson().toJson(history);

        // The file name is "temp+" followed by the current millisecond count and a random
        // fraction, for example "temp+1234" plus "0.4271…", so two calls in the same millisecond
        // still get distinct names.
        final String uri = "temp+" + System.currentTimeMillis() + Math.random();
        File file = Utils.getOutputMediaFileHashForUndo(uri, context);
        try {
            file.getParentFile().mkdirs();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Uses the platform default charset, the same encoding that must be used when the file is
        // read back in onCreate.
        byte[] bData = json.getBytes();
        try {
            FileOutputStream fOut = new FileOutputStream(file);
            fOut.write(bData, 0, bData.length);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra(KEY_URL, url);
        intent.putExtra(KEY_HISTORY, file.getAbsolutePath());
        // Opens the share screen without a transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    private static final String TAG = "ShareActivity";
    private ImageView previewView;
    private ProgressBar progressBar;

    /**
     * Size choosers for custom, normal and high output; exactly one is selected by the
     * setSaveSize* methods.
     */
    private View choicerCustom;
    private View choicerNormal;
    private View choicerHigh;

    /**
     * Labels showing dimensions as "WxH" for each size choice; they are filled in as sizes become
     * known.
     */
    private TextView sizeTextCustom;
    private TextView sizeTextNormal;
    private TextView sizeTextHigh;

    /**
     * Target buttons; the social three are hidden by hideNotInstalldeViews when no matching share
     * handler is installed.
     */
    private ImageView saveAsLibrary;
    private ImageView saveAsInstagram;
    private ImageView saveAsTwitter;
    private ImageView saveAsFacebook;
    private ImageView saveAsOther;

    private enum SaveTarget {
        library,
        instagram,
        twitter,
        facebook,
        other
    }

    private enum SaveSizeType {
        normal,
        custom,
        high
    }

    private String url;

    /**
     * JPEG quality or compression level passed to startSave for custom saves; overwritten when the
     * custom size controller reports a choice.
     */
    public int saveQuality = 100;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Stays null until the user confirms a size in the custom controller. While null, a custom
     * save renders from the source at width and height -1 with the chosen format and quality.
     */
    private Rect customSize = null;
    /**
     * Fraction currently shown on the bar, scaled by 10000 when set, so 0.25 becomes progress
     * 2500.
     */
    private double progressBarProgress = 0.0;
    /**
     * Ceiling that progressRunnable lets the shown fraction creep up to between real progress
     * reports.
     */
    private double progressBarSubprogress = 0.0;
    private HandlerThread saveHandlerThread;

    /**
     * Jumps the bar straight to prog and sets the new ceiling. Because it writes the view
     * directly, it has to run on the main thread.
     */
    public void notifyProgressSave(double prog, double subprog) {
        progressBarSubprogress = subprog;
        progressBarProgress = prog;
        progressBar.setProgress((int) (progressBarProgress * 10000));
    }

    /**
     * Every 100 ms, advances the shown fraction by 0.0006 while that stays at or below the
     * ceiling. For example, from 0.50 toward 0.52 it takes 33 ticks (about 3.3 s) to reach 0.5198
     * and then holds until the next report.
     */
    protected Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBarProgress + 0.0006f <= progressBarSubprogress) {
                progressBarProgress += 0.0006f;
                progressBar.setProgress((int) (progressBarProgress * 10000));
            }
            // Reposts itself regardless of progress; only removeCallbacks in onSuccess, onFail or
            // updateProgressAutoincrement stops or restarts the loop.
            progressHandler.postDelayed(this, 100);
        }
    };

    /**
     * Created in onCreate on the main thread, so progress ticks run on the main looper.
     */
    protected Handler progressHandler;

    /**
     * Bound to the "Save thread" looper, so queued saves run one after another off the main
     * thread.
     */
    private Handler saveHandler = null;

    /**
     * Non-null while a save is queued or running; cleared by onSuccess, onFail and the two cancel
     * dialogs, and checked by onBackPressed.
     */
    private SaveProcessRunnable saveProcessRunnable = null;

    private SaveSizeType saveSizeType = SaveSizeType.normal;
    private SaveTarget saveTarget = SaveTarget.library;
    private CustomSizeController customSizeController;

    static void onLibraryPermissionDenied() {

    }

    static void onInstagramPermissionDenied() {

    }

    static void onTwitterPermissionDenied() {

    }

    static void onFacebookPermissionDenied() {

    }

    static void onOtherPermissionDenied() {

    }

    /**
     * Each saveTo* method runs as the permission-granted callback from onClick. While the progress
     * bar is visible, it offers to cancel the running save instead of starting a new one.
     */
    public void saveToLibrary() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            showCancelDialog();
            return;
        }
        saveTarget = SaveTarget.library;
        startSaveTarget();
    }

    public void saveToInstagram() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            showCancelDialog();
            return;
        }
        this.saveTarget = SaveTarget.instagram;
        startSaveTarget();
    }

    public void saveToTwitter() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            showCancelDialog();
            return;
        }
        this.saveTarget = SaveTarget.twitter;
        startSaveTarget();
    }

    public void saveToFacebook() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            showCancelDialog();
            return;
        }
        saveTarget = SaveTarget.facebook;
        startSaveTarget();
    }

    public void saveToOther() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            showCancelDialog();
            return;
        }
        saveTarget = SaveTarget.other;
        startSaveTarget();
    }

    /**
     * The analytics call, error sender, ad managers, banner manager and progress counter are all
     * created before super.onCreate, so they already exist if an early finish() runs below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.share");

        saveErrorsSender = new SaveErrorsSender(this);
        initAds();
        upgradeBannerManager = new UpgradeBannerManager(this);
        progressCounter = new ProgressCounter(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        progressBar = (ProgressBar) findViewById(R.id.save_progress_bar);
        progressBar.setVisibility(View.GONE);

        previewView = (ImageView) findViewById(R.id.preview);

        choicerCustom = findViewById(R.id.choicer_custom);
        choicerNormal = findViewById(R.id.choicer_normal);
        choicerHigh = findViewById(R.id.choicer_high);

        sizeTextCustom = (TextView) findViewById(R.id.size_text_custom);
        sizeTextNormal = (TextView) findViewById(R.id.size_text_normal);
        sizeTextHigh = (TextView) findViewById(R.id.size_text_high);

        saveAsLibrary = (ImageView) findViewById(R.id.save_as_library);
        saveAsInstagram = (ImageView) findViewById(R.id.save_as_instagram);
        saveAsTwitter = (ImageView) findViewById(R.id.save_as_twitter);
        saveAsFacebook = (ImageView) findViewById(R.id.save_as_facebook);
        saveAsOther = (ImageView) findViewById(R.id.save_as_other);


        saveAsLibrary.setOnClickListener(this);
        saveAsInstagram.setOnClickListener(this);
        saveAsTwitter.setOnClickListener(this);
        saveAsFacebook.setOnClickListener(this);
        saveAsOther.setOnClickListener(this);

        choicerCustom.setOnClickListener(this);
        choicerNormal.setOnClickListener(this);
        choicerHigh.setOnClickListener(this);

        // The main-thread handler drives the progress loop. The save thread gets maximum priority
        // and must be started before its looper is taken.
        progressHandler = new Handler();
        saveHandlerThread = new HandlerThread("Save thread");
        saveHandlerThread.setPriority(Thread.MAX_PRIORITY);
        saveHandlerThread.start();
        saveHandler = new Handler(saveHandlerThread.getLooper());

        if (getIntent() != null && getIntent().getExtras() != null) {
            this.url = getIntent().getExtras().getString(KEY_URL);
        }
        // An empty URL ends the screen. A non-empty URL also proves the extras bundle exists, so
        // the getExtras() call below cannot be null.
        if (TextUtils.isEmpty(this.url)) {
            finish();
            return;
        }
        // Swaps the URL for a local file path when the image loader already has it on disk.
        updateUrlFromCache();

        saveErrorsSender.setUri(url);

        String historyAbsolutePath = getIntent().getExtras().getString(KEY_HISTORY);
        if (historyAbsolutePath == null) {
            finish();
            return;
        }

        File history = new File(historyAbsolutePath);
        if (!history.exists()) {
            finish();
            return;
        }

        String historyJson = null;
        try {
            historyJson = Utils.readStreamToString(history);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }
        if (historyJson == null) {
            finish();
            return;
        }


        // This digest starts every output file name in startSave, so the same history saved with
        // the same settings maps to the same file.
        historyJsonMd5 = Utils.md5(historyJson);

        saveErrorsSender.setHistoryJson(historyJson);
        try {
            // Any failure to parse or rebuild the history closes the screen rather than leaving it
            // half set up.
            this.history = new HistoryToJson().fromJson(historyJson, this);
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
            return;
        }

        // A missing cached initial image is only logged as a handled error; the screen continues
        // with the history's own address.
        if (!historyUrlUpdated()) {
            HandledException.logHandledThrow("ShareActivity cached bitnap not found.", null);
        }

        // Stores the chosen size as a rectangle at the origin together with the format and
        // quality, and shows it as, for example, "1200x900".
        customSizeController = new CustomSizeController(findViewById(R.id.share_custom_size_params)) {
            @Override
            public void onSizeChosen(int width, int height, Bitmap.CompressFormat format, int quality) {
                customSize = new Rect(0, 0, width, height);
                compressFormat = format;
                saveQuality = quality;
                sizeTextCustom.setText(width + "x" + height);
            }
        };

        // Must come after customSizeController is built, because setSaveSizeNormal calls hide() on
        // it.
        setSaveSizeNormal();

        loadPreview();
        hideNotInstalldeViews();
        updateOrientation();
        updateOriginalSize();

        initFacebookAdBanner();
        try {
            // Registration failures are only logged, so the screen still opens.
            registerReceiver(proUpdateReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        TransparentSelector.setTransparentOnClick(saveAsFacebook, 0.8f, this);
        TransparentSelector.setTransparentOnClick(saveAsInstagram, 0.8f, this);
        TransparentSelector.setTransparentOnClick(saveAsTwitter, 0.8f, this);
        TransparentSelector.setTransparentOnClick(saveAsLibrary, 0.8f, this);
        TransparentSelector.setTransparentOnClick(saveAsOther, 0.8f, this);

        TransparentSelector.setTransparentOnClick(choicerCustom, 0.8f, this);
        TransparentSelector.setTransparentOnClick(choicerHigh, 0.8f, this);
        TransparentSelector.setTransparentOnClick(choicerNormal, 0.8f, this);
    }

    /**
     * Shows the apply icon on the button and restores the target's own icon 1000 ms later, using a
     * handler on the calling thread's looper.
     */
    private void animateSareButtonApply(final ImageView imageView, final int imgResPostfix) {
        imageView.setImageResource(R.drawable.edit_toolbar_applay);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imageView.setImageResource(imgResPostfix);
            }
        }, 1000);
    }

    /**
     * Marks the chosen target button with the close icon and makes it enabled and fully opaque
     * while the save runs.
     */
    private void animateShareButtonStart(final ImageView v, final int startPostfix) {
        v.setAlpha(1f);
        v.setEnabled(true);
        v.setImageResource(R.drawable.edit_toolbar_close);
    }

    private void updateUrlFromCache() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = ImageLoader.getInstance().getDiskCache().get(url);
        if (file == null || !file.exists()) {
            return;
        }
        url = "file://" + file.getAbsolutePath();
        Log.e(TAG, "uri switched to " + url);
    }

    /**
     * Applies the same cache redirect to the history's initial image. It returns true only when
     * the address was actually rewritten; a missing history, empty address or absent cache file
     * returns false.
     */
    private boolean historyUrlUpdated() {
        if (history == null) return false;

        final String initUrl = history.innerGetInitUrl();
        if (TextUtils.isEmpty(initUrl)) return false;

        File file = ImageLoader.getInstance().getDiskCache().get(initUrl);
        if (file == null) return false;
        if (!file.exists()) return false;
        String uri = "file://" + file.getAbsolutePath();
        Log.e(TAG, "history initUrl switched to " + uri);
        history.innerSetInitUrl(uri);
        return true;
    }

    private BroadcastReceiver proUpdateReceiver;

    /**
     * Hook with an empty body here; onCreate calls it after the preview and sizes are set up.
     */
    protected void initFacebookAdBanner() {
    }

    /**
     * Both managers are built in initAds before super.onCreate and are destroyed separately in
     * onDestroy.
     */
    private AdsManager adsManagerBeforeSave;
    private AdsManager adsManagerAfterSave;

    private void initAds() {
        adsManagerBeforeSave = new AdsManagerFactory().createFroBeforeSave(this);
        adsManagerAfterSave = new AdsManagerFactory().createFroAfterSave(this);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    /**
     * Measures the last preview image once and caches the result in normalSaveSize. It returns a
     * copy, so callers cannot change the cached rectangle. Any failure, including a null history,
     * returns null and leaves the cache empty, so the next call tries again.
     */
    private Rect getNormalSize() {
        try {
            final String lastPreviewUrl = history.getLastPreviewUrl();
            if (normalSaveSize == null) {
                normalSaveSize = ImageDecoderUtils.getBitmapSize(lastPreviewUrl, this);
            }
            return new Rect(normalSaveSize);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Size of the last preview image. It serves both as the "normal" output size and as the
     * threshold below which a requested size is rendered from the preview, with an empty History,
     * instead of from the source.
     */
    private Rect normalSaveSize;

    /**
     * Memory and disk caching are both off, so every call decodes the preview again. A successful
     * load fills the normal size label only while it still shows the "---x---" placeholder.
     */
    private void loadPreview() {
        final String lastPreviewUrl = history.getLastPreviewUrl();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnLoading(new WaiterDrawable(getResources().getDrawable(R.drawable.edit_image_waiter), null))
                .build();
        ImageLoader.getInstance().displayImage(lastPreviewUrl, previewView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                if (sizeTextNormal.getText().toString().equals("---x---") && getNormalSize() != null) {
                    sizeTextNormal.setText(normalSaveSize.width() + "x" + normalSaveSize.height());
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Each failure schedules another loadPreview call on the main looper, with no
                // limit on attempts.
                super.onLoadingFailed(imageUri, view, failReason);
                // retry loading the preview after a second
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPreview();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Hides the preview only in landscape on devices whose isTablet resource is false; every other
     * case shows it.
     */
    private void updateOrientation() {
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation && !getResources().getBoolean(R.bool.isTablet)) {
            previewView.setVisibility(View.GONE);
        } else {
            previewView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dimensions of the source image, filled lazily by getOriginalImageSize. It can be set first
     * from the background thread in updateOriginalSize.
     */
    private Rect originalImageSize;

    /**
     * Gets the four points UtilsRect.getScaled returns for the last crop data at the original size
     * and measures the edges from point 0 to points 1 and 3. For example, points (0,0), (2000,0)
     * and (0,1500) give 2000x1500. It falls back to the normal size when the history, URL or
     * original size is missing.
     */
    public Rect getMaxSize() {
        if (history == null || url == null) {
            return getNormalSize();
        }
        Rect size = getOriginalImageSize();
        if (size == null) {
            return getNormalSize();
        }
        PointF[] points = UtilsRect.getScaled(history.getLastCropData(), size.width(), size.height());
        final double s0 = UtilsRect.distance(points[0], points[1]);
        final double s1 = UtilsRect.distance(points[0], points[3]);
        return new Rect(0, 0, (int) Math.round(s0), (int) Math.round(s1));
    }

    private String historyJsonMd5;

    /**
     * Runs on a new thread and works out the "high" label: an optimal size, reset to the original
     * size if it is larger in either dimension, then measured through the crop points. For
     * example, optimal 4096x2048 against original 4000x3000 becomes 4000x3000. Only the label
     * update is posted back to the main looper.
     */
    private void updateOriginalSize() {
        new Thread() {
            @Override
            public void run() {
                Rect originalSize = getOriginalImageSize();
                if (originalSize == null) {
                    return;
                }
                if (history == null) {
                    return;
                }
                Rect optimal = ImageDecoderUtils.getOptimalImageSize(originalSize);
                if (optimal == null) {
                    return;
                }
                if (optimal.width() > originalSize.width() || optimal.height() > originalSize.height()) {
                    optimal.set(0, 0, originalSize.width(), originalSize.height());
                }
                PointF[] points = UtilsRect.getScaled(history.getLastCropData(), optimal.width(), optimal.height());
                final int w = (int) Math.round(UtilsRect.distance(points[0], points[1]));
                final int h = (int) Math.round(UtilsRect.distance(points[0], points[3]));
                saveErrorsSender.setOriginalSize(w + "x" + h);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sizeTextHigh.setText(w + "x" + h);
                    }
                });
            }
        }.start();
    }

    /**
     * For a history containing a CollageAction, the size comes from passing a 1000x1000 square
     * through getOptimalImageSize instead of reading the URL. Exceptions leave the field null, so
     * a later call tries again.
     */
    private Rect getOriginalImageSize() {
        if (originalImageSize == null && !TextUtils.isEmpty(url)) {
            try {
                if (this.history != null && this.history.containsAction(CollageAction.class)) {
                    originalImageSize = ImageDecoderUtils.getOptimalImageSize(new Rect(0, 0, 1000, 1000));
                } else
                    originalImageSize = ImageDecoderUtils.getBitmapSize(url, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return originalImageSize;
    }

    /**
     * Case-insensitive substring match on the package or activity class name. Only the ResolveInfo
     * side is lowercased, so name must already be lowercase.
     */
    private boolean isInfoContains(ResolveInfo r, String name) {
        return r.activityInfo.packageName.toLowerCase().contains(name) ||
                r.activityInfo.name.toLowerCase().contains(name);
    }

    private void hideNotInstalldeViews() {
        try {
            boolean hasFacebook = false, hasInstagram = false, hasTwitter = false;

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            PackageManager manager = getPackageManager();
            List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, 0);

            if (!list.isEmpty()) {
                for (ResolveInfo r : list) {
                    if (isInfoContains(r, "facebook"))
                        hasFacebook = true;
                    if (isInfoContains(r, "instagram"))
                        hasInstagram = true;
                    if (isInfoContains(r, "twitter"))
                        hasTwitter = true;
                }
            }

            saveAsInstagram.setVisibility(hasInstagram ? View.VISIBLE : View.GONE);
            saveAsTwitter.setVisibility(hasTwitter ? View.VISIBLE : View.GONE);
            saveAsFacebook.setVisibility(hasFacebook ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private History history;

    private Bitmap getBitmapStandard(int inSampleSize, String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = inSampleSize;

        ImageMyDecodeUtils2.update(options);

        imagePath = imagePath.replaceAll("file://", "");

        return BitmapFactory.decodeFile(imagePath, options);
    }

    /**
     * Hides the preview while the custom controller is shown, bounded by the normal and maximum
     * sizes; either bound can be null.
     */
    private void setSaveSizeCustom() {
        choicerCustom.setSelected(true);
        choicerNormal.setSelected(false);
        choicerHigh.setSelected(false);
        saveSizeType = SaveSizeType.custom;
        previewView.setVisibility(View.GONE);
        customSizeController.show(getNormalSize(), getMaxSize());
    }

    /**
     * Selects high output and hides the custom controller. The size shown for it comes from
     * updateOriginalSize or from a completed save.
     */
    private void setSaveSizeHigh() {
        choicerCustom.setSelected(false);
        choicerNormal.setSelected(false);
        choicerHigh.setSelected(true);
        saveSizeType = SaveSizeType.high;
        previewView.setVisibility(View.VISIBLE);
        customSizeController.hide();
    }

    /**
     * Makes showBeforeSaveAds run only on the first onResume of this instance.
     */
    boolean isFirstLaunch = true;

    @Override
    protected void onResume() {
        super.onResume();
        clearMem();
        if (isFirstLaunch) {
            isFirstLaunch = false;
            showBeforeSaveAds();
        }
    }

    /**
     * Clears the image loader's memory cache and requests garbage collection now and again 100 ms
     * later; both requests are only hints to the runtime.
     */
    protected void clearMem() {
        ImageLoader.getInstance().clearMemoryCache();
        System.gc();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                System.gc();
            }
        }, 100);
    }

    /**
     * With a save in flight, asks for confirmation before leaving; otherwise closes at once.
     */
    @Override
    public void onBackPressed() {
        try {
            if (saveProcessRunnable != null) {
                showExitDialog();
            } else {
                close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void close() {
        finish();
    }

    /**
     * The label is set only when getNormalSize succeeds, which also fills normalSaveSize.
     * Otherwise the placeholder stays until loadPreview completes.
     */
    private void setSaveSizeNormal() {
        choicerCustom.setSelected(false);
        choicerNormal.setSelected(true);
        choicerHigh.setSelected(false);
        if (getNormalSize() != null)
            sizeTextNormal.setText(normalSaveSize.width() + "x" + normalSaveSize.height());
        saveSizeType = SaveSizeType.normal;
        previewView.setVisibility(View.VISIBLE);
        customSizeController.hide();
    }

    /**
     * Drops any click within 250 ms of the last accepted one. Target buttons go through a storage
     * permission request that calls the matching saveTo* method on grant. Size choosers switch
     * immediately.
     */
    @Override
    public void onClick(View view) {
        if (!isClickable) return;
        isClickable = false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                isClickable = true;
            }
        }, 250);

        if (saveAsLibrary == view) {
            this.getPermissionsChecker()
                    .requestPermissionStorage(ShareActivityBase.this::saveToLibrary,
                            ShareActivityBase::onLibraryPermissionDenied
                    );
        }
        if (saveAsInstagram == view) {
            this.getPermissionsChecker()
                    .requestPermissionStorage(ShareActivityBase.this::saveToInstagram,
                            ShareActivityBase::onInstagramPermissionDenied
                    );
        }
        if (saveAsTwitter == view) {
            this.getPermissionsChecker()
                    .requestPermissionStorage(ShareActivityBase.this::saveToTwitter,
                            ShareActivityBase::onTwitterPermissionDenied
                    );
        }
        if (saveAsFacebook == view) {
            this.getPermissionsChecker()
                    .requestPermissionStorage(ShareActivityBase.this::saveToFacebook,
                            ShareActivityBase::onFacebookPermissionDenied
                    );
        }
        if (saveAsOther == view) {
            this.getPermissionsChecker()
                    .requestPermissionStorage(ShareActivityBase.this::saveToOther,
                            ShareActivityBase::onOtherPermissionDenied
                    );
        }
        if (choicerCustom == view) {
            setSaveSizeCustom();
        }
        if (choicerNormal == view) {
            setSaveSizeNormal();
        }
        if (choicerHigh == view) {
            setSaveSizeHigh();
        }
    }

    /**
     * Collects context for failure reports: URI, history JSON, original size, target, size type
     * and log lines.
     */
    private SaveErrorsSender saveErrorsSender;

    /**
     * Records the target and size type for error reports, shows progress, and marks the chosen
     * button. It then picks the source URL, history, dimensions, format and quality for startSave
     * according to the target and size type.
     */
    private void startSaveTarget() {
        saveErrorsSender.setSizeType(saveSizeType.toString());
        saveErrorsSender.setTarget(saveTarget.toString());
        saveErrorsSender.updateAction();
        progressBar.setVisibility(View.VISIBLE);
        showShareButtonsStartApply(saveTarget);

        // Social targets fit the maximum size into a fixed square while keeping the aspect ratio.
        // If getMaxSize returns null, they fall through to the size-type handling below.
        if (saveTarget == SaveTarget.facebook ||
                saveTarget == SaveTarget.twitter ||
                saveTarget == SaveTarget.instagram) {

            Rect originalSize = getMaxSize();
            if (originalSize != null) {
                // A 1024 square is the default; the first two checks replace it with 1080 and
                // 2048, and the third keeps 1024.
                RectF dst = new RectF(0, 0, 1024, 1024);
                if (saveTarget == SaveTarget.instagram) {
                    dst = new RectF(0, 0, 1080, 1080);
                }
                if (saveTarget == SaveTarget.facebook) {
                    dst = new RectF(0, 0, 2048, 2048);
                }
                if (saveTarget == SaveTarget.twitter) {
                    dst = new RectF(0, 0, 1024, 1024);
                }


                RectF src = new RectF(originalSize);
                Matrix matrix = new Matrix();
                // CENTER scaling keeps the aspect ratio. For example, 4000x3000 fitted into a 2048
                // square scales by 0.512 to 2048x1536.
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                matrix.mapRect(src);


                int width = Math.round(src.width());
                int height = Math.round(src.height());

                Rect optimalSize = new Rect(0, 0, width, height);
                Log.e(TAG, "share with size " + optimalSize.width() + "x" + optimalSize.height());

                // Rect.contains with both rectangles at the origin means width and height are both
                // no larger. For example, 1600x1200 contains 1200x900, so that save renders from
                // the preview with an empty History.
                if (normalSaveSize != null && normalSaveSize.contains(optimalSize)) {
                    startSave(1, history.getLastPreviewUrl(), this, optimalSize.width(), optimalSize.height(),
                            new History(), Bitmap.CompressFormat.JPEG, 100);
                } else {
                    startSave(1, url, this, optimalSize.width(), optimalSize.height(),
                            history, Bitmap.CompressFormat.JPEG, 100);
                }
                return;
            }
        }

        // High renders the full history from the source at width and height -1 as JPEG 80. Normal
        // renders the preview with an empty History as JPEG 100.
        if (saveSizeType == SaveSizeType.high) {
            startSave(1, url, this, -1, -1, history, Bitmap.CompressFormat.JPEG, 80);
        }
        if (saveSizeType == SaveSizeType.normal) {
            startSave(1, history.getLastPreviewUrl(), this, -1, -1, new History(), Bitmap.CompressFormat.JPEG, 100);
        }
        if (saveSizeType == SaveSizeType.custom) {
            // Without a chosen custom size, the whole history is rendered at width and height -1
            // using the chosen format and quality.
            if (customSize == null) {
                startSave(1, url, this, -1, -1, history, compressFormat, saveQuality);
            } else {
                if (normalSaveSize != null && normalSaveSize.contains(customSize)) {
                    startSave(1, history.getLastPreviewUrl(), this, customSize.width(), customSize.height(),
                            new History(), compressFormat, saveQuality);
                } else {
                    startSave(1, url, this, customSize.width(), customSize.height(),
                            history, compressFormat, saveQuality);
                }
            }
        }
    }

    /**
     * Restores the resting icon only on the button of the current target; other buttons keep
     * whatever they show.
     */
    private void setDefaultShareIcons() {
        if (this.saveTarget == SaveTarget.facebook) {
            saveAsFacebook.setImageResource(R.drawable.share_net_facebook);
        }
        if (this.saveTarget == SaveTarget.twitter) {
            saveAsTwitter.setImageResource(R.drawable.share_net_twitter);
        }
        if (this.saveTarget == SaveTarget.instagram) {
            saveAsInstagram.setImageResource(R.drawable.share_net_insta);
        }
        if (this.saveTarget == SaveTarget.other) {
            saveAsOther.setImageResource(R.drawable.share_net_other);
        }
        if (this.saveTarget == SaveTarget.library) {
            saveAsLibrary.setImageResource(R.drawable.share_net_save);
        }
    }

    /**
     * Resets the icon through the saveTarget field and then marks the button from the parameter.
     * Every caller passes the field, so both refer to the same button.
     */
    private void showShareButtonsStartApply(SaveTarget saveTarget) {
        setDefaultShareIcons();

        lockShareButtons();

        if (saveTarget == SaveTarget.facebook) {
            animateShareButtonStart(saveAsFacebook, R.drawable.share_net_facebook);
        }
        if (saveTarget == SaveTarget.twitter) {
            animateShareButtonStart(saveAsTwitter, R.drawable.share_net_twitter);
        }
        if (saveTarget == SaveTarget.instagram) {
            animateShareButtonStart(saveAsInstagram, R.drawable.share_net_insta);
        }
        if (saveTarget == SaveTarget.other) {
            animateShareButtonStart(saveAsOther, R.drawable.share_net_other);
        }
        if (saveTarget == SaveTarget.library) {
            animateShareButtonStart(saveAsLibrary, R.drawable.share_net_save);
        }
    }

    private void lockShareButtons() {
    }

    /**
     * Re-enables all five target buttons at full opacity, whichever one was in use.
     */
    private void unlockShareButtons() {
        saveAsInstagram.setEnabled(true);
        saveAsFacebook.setEnabled(true);
        saveAsTwitter.setEnabled(true);
        saveAsLibrary.setEnabled(true);
        saveAsOther.setEnabled(true);

        saveAsInstagram.setAlpha(1f);
        saveAsFacebook.setAlpha(1f);
        saveAsTwitter.setAlpha(1f);
        saveAsLibrary.setAlpha(1f);
        saveAsOther.setAlpha(1f);
    }

    /**
     * Code 1 clears the pending error action and shows the no-space dialog. Any other code sends
     * an error report, and only code 0 also shows the apply-error dialog. The UI work is posted to
     * the main looper so the method can be called from the save thread.
     */
    protected void onFail(int code, Throwable t) {
        if (code == 1) {
            saveErrorsSender.clearAction();
        } else {
            SaveErrorsSender.send(this);
        }
        saveProcessRunnable = null;
        HandledException.logHandledThrow("Share failed ", t);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                progressHandler.removeCallbacks(progressRunnable);
                progressBar.setVisibility(View.GONE);
                showShareButtonsCancelProcess();

                if (code == 1) {
                    showSpaceErrorDialog();
                }
                if (code == 0) {
                    showApplayErrorDialog();
                }
            }
        });
    }

    /**
     * Returns every button to its resting icon and enabled state after a failure or a cancel.
     */
    private void showShareButtonsCancelProcess() {
        unlockShareButtons();
        setDefaultShareIcons();
    }

    /**
     * Debounce flag for onClick, set back to true 250 ms after each accepted click.
     */
    private boolean isClickable = true;

    /**
     * Clears save state, stops the progress loop and broadcasts success, then continues on the
     * main looper. resultBitmapSize is null when startSave reused an existing file, and then the
     * size labels keep their previous text.
     */
    protected void onSuccess(final String resultUrl, final Rect resultBitmapSize) {
        saveErrorsSender.clearAction();
        saveProcessRunnable = null;
        progressHandler.removeCallbacks(progressRunnable);

        sendBroadcast(new Intent(EVENT_IMAGE_SAVE_SUCCESS));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                saveErrorsSender.clearAction();
                trackScreenApplay();

                if (resultBitmapSize != null && (saveTarget == SaveTarget.other || saveTarget == SaveTarget.library)) {
                    if (saveSizeType == SaveSizeType.custom) {
                        sizeTextCustom.setText(resultBitmapSize.width() + "x" + resultBitmapSize.height());
                    }
                    if (saveSizeType == SaveSizeType.high) {
                        sizeTextHigh.setText(resultBitmapSize.width() + "x" + resultBitmapSize.height());
                    }
                }

                progressBar.setVisibility(View.GONE);
                showShareButtonsSuccessApply(saveTarget);

                showAfterSaveAds();

                // Waits 100 ms before handing the file to its target; the library and other
                // targets get their own handlers, and each social target uses shareByName with its
                // keyword.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (saveTarget == SaveTarget.facebook) {
                            shareByName("facebook", resultUrl);
                        }
                        if (saveTarget == SaveTarget.twitter) {
                            shareByName("twitter", resultUrl);
                        }
                        if (saveTarget == SaveTarget.instagram) {
                            shareByName("instagram", resultUrl);
                        }
                        if (saveTarget == SaveTarget.other) {
                            shareOther(resultUrl);
                        }
                        if (saveTarget == SaveTarget.library) {
                            shareLibrary(resultUrl);
                        }
                    }
                }, 100);
            }
        });
    }


    private void showShareButtonsSuccessApply(SaveTarget saveTarget) {
        setDefaultShareIcons();
        unlockShareButtons();
        if (saveTarget == SaveTarget.facebook) {
            animateSareButtonApply(saveAsFacebook, R.drawable.share_net_facebook);
        }
        if (saveTarget == SaveTarget.twitter) {
            animateSareButtonApply(saveAsTwitter, R.drawable.share_net_twitter);
        }
        if (saveTarget == SaveTarget.instagram) {
            animateSareButtonApply(saveAsInstagram, R.drawable.share_net_insta);
        }
        if (saveTarget == SaveTarget.other) {
            animateSareButtonApply(saveAsOther, R.drawable.share_net_other);
        }
        if (saveTarget == SaveTarget.library) {
            animateSareButtonApply(saveAsLibrary, R.drawable.share_net_save);
        }
    }

    public static void showNotify(String resultUrl, Bitmap b, Context c) {
        try {
            if (!resultUrl.startsWith("file://")) {
                resultUrl = "file://" + resultUrl;
            }

            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(GenericFileProvider.getUri(resultUrl, c), "image/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pi = PendingIntent.getActivity(c, Utils.randomInt(65000), i, PendingIntent.FLAG_IMMUTABLE);

            String msg = c.getString(R.string.edit_share_save_saved_success);

            NotificationCompat.Builder boBuilder =
                    new NotificationCompat.Builder(c, PushHandler.getChannelId(c));
            boBuilder.setContentIntent(pi);
            boBuilder.setContentText(msg);
            boBuilder.setContentTitle(Utils.getApplicationName(c));
            boBuilder.setTicker(msg);
            boBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            boBuilder.setSmallIcon(R.drawable.ic_notify);
            if (b != null) {
                boBuilder.setLargeIcon(b);
            }
            boBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));

            Notification notification;
            notification = boBuilder.build();
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.cancel(1);
            nm.notify(1, notification);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a 50x50 thumbnail on the thread pool. The task returns either the Bitmap or the
     * Throwable, so a failed or null load still posts the notification, just without a large icon.
     */
    private void showNotify(String resultUrl) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    String fileUrl = resultUrl;
                    if (!fileUrl.startsWith("file://")) {
                        fileUrl = "file://" + fileUrl;
                    }
                    return ImageLoader.getInstance().loadImageSync(fileUrl, new ImageSize(50, 50));
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                if (o instanceof Bitmap) {
                    showNotify(resultUrl, (Bitmap) o, ShareActivityBase.this);
                } else {
                    showNotify(resultUrl, null, ShareActivityBase.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a log line to the error report context and refreshes the pending action with it.
     */
    public void addEditText(String msg) {
        saveErrorsSender.addLog(msg);
        saveErrorsSender.updateAction();
    }

    /**
     * Cancels and dequeues any earlier save first, so at most one SaveProcessRunnable is active.
     * The output name is the history digest followed by width, height, quality, format and size
     * type, with no separators, plus the target name for social targets. For example, a high save
     * gives digest + "-1-180JPEGhigh".
     */
    protected void startSave(int attemps, final String url, final Context c, final int width, final int height,
                             final History h, Bitmap.CompressFormat compressFormat, int quality) {
        if (saveProcessRunnable != null) {
            saveProcessRunnable.cancel();
            saveHandler.removeCallbacks(saveProcessRunnable);
            saveProcessRunnable = null;
        }

        String resultFileName = this.historyJsonMd5;
        resultFileName += String.valueOf(width);
        resultFileName += String.valueOf(height);
        resultFileName += String.valueOf(quality);
        resultFileName += compressFormat.name() + saveSizeType.name();

        if (saveTarget != SaveTarget.library && saveTarget != SaveTarget.other) {
            resultFileName += saveTarget.name();
        }
        Log.e("resultFileName", resultFileName);

        // Derives the destination from the name alone, so a matching file is used as it is and no
        // rendering happens.
        final File dstFile = Utils.saveImageToGalleryFile(resultFileName, c, compressFormat);

        // an identical result was already saved, reuse it
        if (dstFile != null && dstFile.exists()) {
            // Posted rather than called directly so the UI changes and onSuccess run after
            // startSave returns, on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    onSuccess(dstFile.getAbsolutePath(), null);
                }
            });
            return;
        }

        // The runnable receives this activity and the shared progress counter so it can report
        // progress and results back through the methods above.
        saveProcessRunnable = new SaveProcessRunnable(attemps, url, progressCounter, this, h, width, height, compressFormat, quality, resultFileName);

        saveHandler.post(saveProcessRunnable);
    }

    /**
     * Only logs the cancellation, on the main looper.
     */
    public void onCancelProcess(Runnable successRunnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "saveProcess canceled");
            }
        });
    }


    /**
     * A null URL shows the cannot-save toast. Otherwise it posts EventOnImageSaved on the default
     * EventBus, raises the notification, and shows the success toast.
     */
    private void shareLibrary(String url) {

        Utils.googleActionSend("photo", "save", "lib", this);

        if (url == null) {
            Toast.makeText(this, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
            return;
        } else {
            EventBus.getDefault().post(new EventOnImageSaved(url));

            showNotify(url);

            Toast.makeText(ShareActivityBase.this, getString(R.string.edit_share_save_saved_success), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Increments the sharing count and logs the event before checking the URL. The file is offered
     * through a GenericFileProvider URI with a read grant, and any error starting the chooser is
     * only logged.
     */
    private void shareOther(String url) {
        InitDI.Companion.injectSettingsApp().incSharingsCount();

        Utils.googleActionSend("photo", "post", "other", this);

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent sendIntent = new Intent();
            sendIntent.setType("image/*");
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM,
                    GenericFileProvider.getUri(url, ShareActivityBase.this));
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent,
                    getString(R.string.edit_share_other_system_title))
            );
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one targeted ACTION_SEND for each handler whose package or class name contains
     * packagename, which must be lowercase. A single match starts directly; otherwise a chooser
     * opens with the first match as its intent and the rest as initial intents. With no match,
     * remove(0) throws IndexOutOfBoundsException, which the catch logs, so nothing opens.
     */
    private void share(String packagename, String subject, String text, Uri uri) {
        try {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            PackageManager manager = getPackageManager();
            List<ResolveInfo> list = manager.queryIntentActivities(shareIntent, 0);

            if (!list.isEmpty()) {
                for (ResolveInfo r : list) {
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.setType("image/*");
                    if (r.activityInfo.packageName.toLowerCase().contains(packagename) || r.activityInfo.name.toLowerCase().contains(packagename)) {
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        targetedShareIntent.putExtra(Intent.EXTRA_STREAM, GenericFileProvider.getUri(uri, this));
                        targetedShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        targetedShareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        targetedShareIntent.setPackage(r.activityInfo.packageName);
                        targetedShareIntents.add(targetedShareIntent);
                    }
                }
                if (targetedShareIntents.size() == 1) {
                    startActivity(targetedShareIntents.get(0));
                    return;
                } else {
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getString(R.string.edit_share_other_system_title));
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    startActivity(chooserIntent);
                }
            }

        } catch (Exception e) {
            Log.v("VM", "Exception while sending image on" + packagename + " " + e.getMessage());
        }
    }

    private void shareByName(String listname, String url) {
        InitDI.Companion.injectSettingsApp().incSharingsCount();

        Utils.googleActionSend("photo", "post", "social", this);

        if (TextUtils.isEmpty(url)) {
            Toast.makeText(this, R.string.edit_share_save_cant_save_file, Toast.LENGTH_LONG).show();
            return;
        }
        if (!url.startsWith("file://")) {
            url = "file://" + url;
        }

        Uri uri = Uri.parse(url);
        share(listname, "", getString(R.string.edit_share_text_extra), uri);
    }

    /**
     * Stops the save thread, destroys both ad managers and unregisters the receiver, each in its
     * own try block so one failure cannot skip the rest; super.onDestroy runs last.
     */
    @Override
    protected void onDestroy() {
        if (saveHandlerThread != null) {
            try {
                saveHandlerThread.quit();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    saveHandlerThread.quitSafely();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            if (adsManagerAfterSave != null) {
                adsManagerAfterSave.destroyAds();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            if (adsManagerBeforeSave != null) {
                adsManagerBeforeSave.destroyAds();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(proUpdateReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Clears the error sender's pending action on every path through finish, including the early
     * exits in onCreate; the null check covers a finish before onCreate has created the sender.
     */
    @Override
    public void finish() {
        if (saveErrorsSender != null) {
            saveErrorsSender.clearAction();
        }
        super.finish();
    }

    /**
     * The positive button cancels the save, resets the buttons and closes the screen. If the save
     * ended while the dialog was open, the field is null, the button does nothing, and the screen
     * stays.
     */
    private void showExitDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.share_interrupt_dialog_message)
                    .setPositiveButton(R.string.share_interrupt_dialog_button_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (saveProcessRunnable != null) {
                                saveProcessRunnable.cancel();
                                saveProcessRunnable = null;
                                progressBar.setVisibility(View.GONE);
                                showShareButtonsCancelProcess();
                                close();
                            }
                        }
                    }).setNegativeButton(R.string.share_interrupt_dialog_button_cancel, null).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared with every SaveProcessRunnable created in startSave; built before super.onCreate.
     */
    private ProgressCounter progressCounter;

    /**
     * Removing before posting keeps exactly one copy of the loop running, so repeated calls
     * restart it instead of speeding it up.
     */
    protected void updateProgressAutoincrement() {
        progressHandler.removeCallbacks(progressRunnable);
        progressHandler.post(progressRunnable);
    }

    /**
     * Shown for failure code 1; it has only a neutral dismiss button.
     */
    private void showSpaceErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.shop_details_request_no_space_error_message);
            builder.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, null);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown for failure code 0 and reuses the no-space dialog's dismiss label.
     */
    private void showApplayErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.share_dialog_error_unable_applay_changes);
            builder.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, null);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps custom to "Custom", high to "Large" and normal to "Medium", producing for example
     * "android.camly.ui.share.Large.Apply".
     */
    private void trackScreenApplay() {
        String sizeString = "Medium";

        if (saveSizeType == SaveSizeType.custom) {
            sizeString = "Custom";
        } else if (saveSizeType == SaveSizeType.high) {
            sizeString = "Large";
        } else if (saveSizeType == SaveSizeType.normal) {
            sizeString = "Medium";
        }
        GoogleAnalyticsUtils.getInstance(this)
                .trackScreen("android.camly.ui.share." + sizeString + ".Apply");
    }

    /**
     * Same confirmation as showExitDialog, but a confirmed cancel leaves the screen open so
     * another target can be chosen.
     */
    private void showCancelDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.share_interrupt_dialog_message)
                    .setPositiveButton(R.string.share_interrupt_dialog_button_positive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (saveProcessRunnable != null) {
                                saveProcessRunnable.cancel();
                                saveProcessRunnable = null;
                                progressBar.setVisibility(View.GONE);
                                showShareButtonsCancelProcess();
                            }
                        }
                    }).setNegativeButton(R.string.share_interrupt_dialog_button_cancel, null).show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls PinkiePie.DianePie only when UpgradeBannerManager.isShowNow is true for this activity
     * and the before-save manager exists; any exception is logged.
     */
    private void showBeforeSaveAds() {
        try {
            if (UpgradeBannerManager.isShowNow(this)) {
                if (adsManagerBeforeSave != null) {
                    PinkiePie.DianePie();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private UpgradeBannerManager upgradeBannerManager = null;

    /**
     * Runs from onSuccess on the main looper with no isShowNow check and no try block.
     */
    private void showAfterSaveAds() {
        PinkiePie.DianePie();
    }

    /**
     * Returns the manager created in initAds; it is null only before onCreate has run.
     */
    public AdsManager getAdsManagerAfterSave() {
        return adsManagerAfterSave;
    }
}
