/*
 * Runs the photo editing screen. It works out the image address from the launch intent, saved
 * state or a restore record, puts a FilterViewFragment into the center frame and keeps a History
 * whose undo, redo and jump steps reload preview images into that view. Each bitmap passed to
 * setBitmap is copied and written to an undo file on a dedicated HandlerThread; when that file
 * exists, the main-thread handler refreshes the header buttons and the restore record. Tool views
 * in the center frame are found by class and receive stickers, purchase updates and resume calls
 * from local broadcasts. Leaving goes through closeSafe, which asks first when the dirty flag is
 * set, and finish can play a floating close animation when another screen answers the close event.
 */
package com.torvirex.Camly.ui.edit;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.StateRestoreManager;
import com.torvirex.Camly.service.managers.SubscriptionManager;
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper;
import com.torvirex.Camly.service.managers.ads.AdsManagerFirst;
import com.torvirex.Camly.service.managers.scheduler.ScheduleManager;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment;
import com.torvirex.Camly.ui.edit.view.design.instasize.SizeViewFragment;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.design.stickersView.OnAddStiker;
import com.torvirex.Camly.ui.edit.view.design.stickersView.ScaleViewFragment;
import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel;
import com.torvirex.Camly.ui.edit.view.filter.FilterViewFragment;
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.filter.historyRecycler.HistoryControllerActions2;
import com.torvirex.Camly.ui.edit.view.filter.historyToFilter.HistoryControllerToFilter;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivityScreenshot;
import com.torvirex.Camly.ui.home.view.gallery.model.EventOnEditScreenPause;
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenClose;
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenCloseKt;
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnEditScreenCloseResponse;
import com.torvirex.Camly.ui.home.view.gallery.preview.EventOnImageSaved;
import com.torvirex.Camly.ui.home.view.studio.StudioManager;
import com.torvirex.Camly.ui.share.ShareActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.ImageViewTouchScaled;
import com.torvirex.Camly.utils.view.Ressumed;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The activity is the click listener for every header button, so a single onClick handles them all
 * by comparing view identity.
 */
public class EditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * KEY_DATA, KEY_URL and KEY_HISTORY are the extras that show writes; onCreate, getDataUrl,
     * getStartUrl and historyFromIntent read them back.
     */
    private static final String KEY_DATA = "KEY_DATA";
    private static final String KEY_URL = "KEY_URL";
    private static final String KEY_HISTORY = "KEY_HISTORY";
    /**
     * Action received by filterPackBy, which makes the filter view reload its packs and rechecks
     * the pro button.
     */
    public static final String EVENT_FILTERS_UPDATE = "com.torvirex.Camly.ui.edit.PACK_BY";
    /**
     * Action received by proButtonReceiver, which clears isProButtonShow and reruns
     * updateProVisible.
     */
    public static final String EVENT_UPDATE_PRO_BUTTON = "com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON";
    protected static final int MAX_UNDO_COUNT = 100;
    /**
     * Created at the very start of onCreate, before getStartUrl or restoreStartUrl need it. Every
     * clean exit path clears its restore data and undo directory so a finished session is not
     * offered again.
     */
    private StateRestoreManager stateRestoreManager;

    private View backView;
    private View applayView;
    private View waterView;
    /**
     * Latest rendered image, set by setBitmap or setBitmapForHistory. clearBitmap recycles it
     * without nulling the field, so later checks must test isRecycled as well as null.
     */
    private Bitmap bitmap;

    /**
     * Drives the history list. onDoListUpdated calls update on it without a null check, so it must
     * exist before the first history refresh happens.
     */
    private HistoryControllerActions2 historyActionsController;

    private ImageView undoImage;
    private ImageView redoImage;
    private TextView undoText;
    private TextView redoText;
    private FrameLayout centerView;
    private FrameLayout headerLayout;
    private FrameLayout upgradeProButton;
    private TextView upgradeProButtonText;
    private FrameLayout mainLayout;
    private FilterViewFragment filterViewFragment;
    private Intent dataUrlIntent;
    /**
     * Can come from saved state, from the KEY_HISTORY extra or from the restore record; otherwise
     * getHistory creates it lazily from the start address.
     */
    private History history;
    private ImageView saveHistoryToFilterView;
    private ImageView editHistoryView;
    private View headerDividerView;

    /**
     * Background looper that writes undo files, so bitmap compression stays off the main thread.
     * It is started in onCreate and quit in onDestroy.
     */
    private HandlerThread undoThread;
    private Handler asynchHandler;

    /**
     * Shared map that tool views can read and write; clearFingerMaskCache removes and recycles the
     * Bitmap kept under "FINGER_MASK".
     */
    public HashMap<String, Object> storage = new HashMap<>();

    public static final String KEY_ADDITIONAL_ROTATION = "KEY_ADDITIONAL_ROTATION";

    public Bitmap getBitmap() {
        return bitmap;
    }

    public FrameLayout getCenterView() {
        return centerView;
    }

    public Intent getDataUrlIntent() {
        return dataUrlIntent;
    }

    /**
     * Lazy creation means callers never get null here, even when onCreate found no serialized
     * history. The new History starts from getStartUrl, which can be an empty string.
     */
    public History getHistory() {
        if (history == null) {
            history = new History(getStartUrl());
        }
        return history;
    }

    public FrameLayout getMainLayout() {
        return mainLayout;
    }

    public String getStartUrl() {
        if (stateRestoreStartUrl != null) {
            return stateRestoreStartUrl;
        }
        Intent intent = getIntent();
        if (intent == null) {
            return "";
        }
        // With no extras the default is "", and getIntentUrl returns its default unchanged unless
        // the intent is an image SEND or EDIT.
        String url = getIntentUrl(intent.getExtras() != null ? getIntent().getExtras().getString(KEY_URL) : "");
        if (url == null) {
            return "";
        }
        // If decoding fails, the exception is only printed and the address keeps its encoded form.
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Throwable e){
            e.printStackTrace();
        }
        if (url == null) {
            return "";
        }
        url = Utils.getHttpFromContent(url);
        if (url.startsWith("http:")) {
            return url;
        }
        if (url.startsWith("https:")) {
            return url.replace("https:", "http:");
        }
        if (url.startsWith("content://")) {
            return url;
        }
        return "file://" + url.replace("file://", "");
    }

    private String getIntentUrl(String def) {
        try {
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action)) {
                if (type != null && type.startsWith("image/")) {
                    Uri url = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (url != null) {
                        def = url.toString();
                        if (def.toLowerCase().startsWith("content://")) {
                            return Utils.getPathFromURI(this, Uri.parse(def));
                        }
                    }
                    url = intent.getData();
                    if (url != null) {
                        def = url.toString();
                        if (def.toLowerCase().startsWith("content://")) {
                            return Utils.getPathFromURI(this, Uri.parse(def));
                        }
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return def;
    }

    /**
     * Memory caches and the current bitmap are freed before the preview address of the current
     * history position is returned, so the caller can load it without the old image still in
     * memory.
     */
    public String getUndoBitmapUrl() {
        clearBitmap();
        return getHistory().getLastPreviewUrl();
    }

    public void hideWater() {
        setWaterVisible(View.GONE);
    }

    /**
     * After the base class adjusts padding for display cutouts, the status bar is made transparent
     * on Lollipop and later, where setStatusBarColor exists.
     */
    protected void resetCutOutPaddings(int left, int top) {
        super.resetCutOutPaddings(left, top);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Convenience overload with no history, so the editor starts from the address alone.
     */
    public static final void show(String url, Context context, Intent data) {
        show(url, context, data, null);
    }

    /**
     * When the address is empty and a history is given, the history's initial address is used
     * instead. The history travels as JSON under KEY_HISTORY, and the photo-selected launch action
     * runs after the activity has been requested.
     */
    public static final void show(String url, Context context, Intent data, History history) {
        if (TextUtils.isEmpty(url) && history != null) {
            url = history.innerGetInitUrl();
        }
        Intent intent = new Intent(context, EditActivity.class);
        if (url != null) {
            intent.putExtra(KEY_URL, url);
        }
        if (data != null) {
            intent.putExtra(KEY_DATA, data);
        }

        if (history != null) {
            HistoryToJson historyToJson = new HistoryToJson();
            String json = historyToJson.toJson(history);
            intent.putExtra(KEY_HISTORY, json);
        }

        context.startActivity(intent);
        BaseApplication.getInstance().getOnLaunchActions().getLogPhotoSelected().run();
    }

    /**
     * Header progress for filter installation, driven only by headerInstallProgressReceiver.
     */
    private ProgressBar headerInstallProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Filter preinstallation is requested before any view is built, so packs may already be
        // available when the filter view loads.
        BaseApplication.getInstance().getPreinstallManager().preinstallFiltersIfNeeded();

        // The banner flags live in application-wide storage and outlive this activity. If an
        // earlier screen already allowed the buy-pro banner, it is now marked for removal, and
        // showBuyProBanner keeps it hidden from this screen onward.
        Map<String, Object> gstorage = BaseApplication.getInstance().getGlobalStorage();
        if (gstorage.get("BuyProBannerMayShow") != null) {
            if (gstorage.get("BuyProBannerMustRemove") == null) {
                gstorage.put("BuyProBannerMustRemove", true);
            }
        }

        stateRestoreManager = new StateRestoreManager(this);

        InitDI.Companion.injectSettingsApp().setIsGoogleUnAvailablewShowed(false);

        sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_CLEAR_IMAGE"));

        super.onCreate(savedInstanceState);
        // A fresh instance still has a null history field, so historyFromIntent returns null here
        // unless saved state or the intent carries serialized JSON.
        history = historyFromIntent(savedInstanceState);

        // The undo thread is started at maximum priority before the layout is set, so its handler
        // exists before setBitmap can call saveBitmapToUndo.
        undoThread = new android.os.HandlerThread("undoThread");
        undoThread.setPriority(Thread.MAX_PRIORITY);
        undoThread.start();
        asynchHandler = new Handler(undoThread.getLooper());


        setContentView(R.layout.activity_edit);

        initInstallProgressListener();

        backView = findViewById(R.id.back);
        applayView = findViewById(R.id.applay);
        waterView = findViewById(R.id.waiter);
        headerLayout = (FrameLayout) findViewById(R.id.header_layout);
        mainLayout = (FrameLayout) findViewById(R.id.mainLayout);
        upgradeProButton = (FrameLayout) findViewById(R.id.upgrade_pro_button);
        saveHistoryToFilterView = (ImageView) findViewById(R.id.save_history_to_filter);
        editHistoryView = (ImageView) findViewById(R.id.edit_history);
        headerDividerView = findViewById(R.id.header_divider);
        upgradeProButtonText = (TextView) findViewById(R.id.upgrade_pro_button_text);

        undoImage = (ImageView) findViewById(R.id.undoImage);
        undoText = (TextView) findViewById(R.id.undoText);
        redoText = (TextView) findViewById(R.id.redoText);

        redoImage = (ImageView) findViewById(R.id.redoImage);

        centerView = (FrameLayout) findViewById(R.id.center);

        // All header buttons route to onClick on this activity.
        backView.setOnClickListener(this);
        applayView.setOnClickListener(this);
        upgradeProButton.setOnClickListener(this);
        undoImage.setOnClickListener(this);
        redoImage.setOnClickListener(this);
        saveHistoryToFilterView.setOnClickListener(this);
        editHistoryView.setOnClickListener(this);

        // This must run before getStartUrl, because getStartUrl prefers stateRestoreStartUrl over
        // the intent.
        restoreStartUrl();

        String url = getStartUrl();
        dataUrlIntent = getDataUrl();
        // With no usable image the screen cannot edit anything. Leftover restore data and undo
        // files are cleared before finishing so that a later launch does not try to restore them.
        if (TextUtils.isEmpty(url) || "file://".equals(url)) {
            try {
                if (stateRestoreManager == null) {
                    stateRestoreManager = new StateRestoreManager(this);
                }
                stateRestoreManager.clearRestoreData();
                stateRestoreManager.clearUndoDirectory();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            finish();
            return;
        }

        // Screens opened from another app's share or edit intent get the solid editing background
        // on the center frame.
        if (getIntent() != null && getIntent().getAction() != null) {
            String action = getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action) ||
                    Intent.ACTION_SEND_MULTIPLE.equals(action) ||
                    Intent.ACTION_EDIT.equals(action)) {
                getCenterView().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.edit_center_background)));
            }
        }

        filterViewFragment = new FilterViewFragment(this);
        filterViewFragment.setActivity(this);

        // Three sources compete for the first image. A pending restore record wins and loads its
        // last address quietly, falling back to a new History from the address if the record holds
        // none. Next comes a deserialized history with at least one action, which loads its latest
        // preview. Otherwise the start address loads normally.
        if (stateRestoreManager.isRestoreDataNeed(getIntent())) {
            history = stateRestoreManager.getRestoreData();
            if (history == null) {
                history = new History(url);
            }
            filterViewFragment.setUrlQuaiet(stateRestoreManager.getLastUrl());
        } else if (history != null && history.getActionsAll().size() > 0) {
            filterViewFragment.setUrlQuaiet(history.getLastPreviewUrl(), true, false, true, true);
        } else {
            filterViewFragment.setUrl(url);
        }
        // The filter view is the first child of the center frame; tool views added later are found
        // by getViewByClass.
        centerView.addView(filterViewFragment);
        try {
            // A failed registration is only printed, which is why onDestroy wraps every
            // unregisterReceiver call in try blocks.
            registerLocalReceiver(filterPackBy, new IntentFilter(EVENT_FILTERS_UPDATE));
            registerLocalReceiver(svgReceiver, new IntentFilter("svg_choiced"));
            registerLocalReceiver(proButtonReceiver, new IntentFilter(EVENT_UPDATE_PRO_BUTTON));
            IntentFilter stickerReceiverFilter = new IntentFilter("text_sticker_edit");
            stickerReceiverFilter.addAction("text_sticker_add");
            registerLocalReceiver(textStickerReceiver, stickerReceiverFilter);
            registerLocalReceiver(upgradeProPurchasedReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED"));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Undo and redo stay hidden until onDoListUpdated reports that either step is available.
        updateProVisible();
        undoImage.setVisibility(View.GONE);
        redoImage.setVisibility(View.GONE);

        // Schedules are refreshed both when the editor opens and in onDestroy.
        ScheduleManager scheduleManager = new ScheduleManager(this);
        scheduleManager.updateSchedules();

        {
            // Purchases and product details are refreshed in the background. The callback discards
            // its result, and any exception is swallowed so that billing problems cannot stop the
            // screen from opening.
            final SubscriptionManager subscriptionManager = new SubscriptionManager(this);
            try {
                subscriptionManager.updatePurchases(new Function2<Integer, List<? extends Purchase>, Unit>() {
                    @Override
                    public Unit invoke(Integer integer, List<? extends Purchase> purchases) {
                        return null;
                    }
                });
                subscriptionManager.updateDetails(null);
            } catch (Throwable e) {

            }
        }

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit");

        try {
            // A successful save broadcast clears the dirty flag, so leaving afterwards skips the
            // exit dialog.
            IntentFilter filter = new IntentFilter("EVENT_IMAGE_SAVE_SUCCESS");
            registerLocalReceiver(imageSavedReceiver, filter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Registration lets onImageSaved receive EventOnImageSaved; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        // The controller is created last, once the history source has been settled.
        historyActionsController = new HistoryControllerActions2(this);
        historyActionsController.init(this);
    }

    /**
     * The bar stays hidden until a progress broadcast at or below zero makes it visible.
     */
    private void initInstallProgressListener() {
        headerInstallProgressBar = (ProgressBar) findViewById(R.id.headerInstallProgress);
        headerInstallProgressBar.setVisibility(View.GONE);
        registerLocalReceiver(headerInstallProgressReceiver, new IntentFilter("EVENT_INSTAL_PROGRESS_CHANGED"));
    }

    /**
     * RECEIVER_NOT_EXPORTED limits every receiver here to broadcasts from this app.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    }

    /**
     * Returns the parcelable intent stored under KEY_DATA by show, or null when it is absent or
     * cannot be read.
     */
    private Intent getDataUrl() {
        try {
            Intent intent = getIntent();
            if (intent != null) {
                return intent.getParcelableExtra(KEY_DATA);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A restored start address is adopted only when the restore manager says this intent needs
     * restoring and the stored address is not empty.
     */
    private void restoreStartUrl() {
        if (stateRestoreManager.isRestoreDataNeed(getIntent())) {
            String lastUrl = stateRestoreManager.getStartUrl();
            if (!TextUtils.isEmpty(lastUrl)) {
                stateRestoreStartUrl = lastUrl;
            }
        }
    }

    /**
     * When set, this takes priority in getStartUrl, so a restored session keeps the image it began
     * with.
     */
    private String stateRestoreStartUrl = null;

    /**
     * Set whenever a new bitmap arrives. It is cleared by the save broadcast and by every exit
     * path that has already dealt with the work, and closeSafe reads it to decide between the
     * dialog and finishing.
     */
    boolean isDirty = false;

    /**
     * Without visible actions there is nothing to lose, so the screen closes directly. Save keeps the
     * work in the studio and closes, the neutral button (Exit) closes without keeping it, and
     * cancelling the dialog keeps the user editing.
     */
    private void showExitDialog() {
        // The field is checked directly rather than through getHistory, so a history that was
        // never created closes without asking.
        if (history != null && history.isVisibleActionsExist()) {
            DialogInterface.OnClickListener exitClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        dialogInterface.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Saving clears the dirty flag before closeSafe; otherwise closeSafe would
                    // just open this dialog again.
                    StudioManager studioManager = new StudioManager(EditActivity.this);
                    studioManager.saveToStudio(history);
                    setDirty(false);
                    closeSafe();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.edit_filters_exit_dialog_title);
            builder.setMessage(R.string.edit_filters_exit_dialog_message);
            builder.setNegativeButton(R.string.edit_filters_exit_dialog_button_save, exitClick);
            // The neutral button discards the work through onExitDialogSave, which finishes
            // without storing anything in the studio.
            builder.setNeutralButton(R.string.edit_filters_exit_dialog_button_exit, (dialog, which) -> {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                onExitDialogSave(dialog, which);
            });
            try {
                // If the dialog cannot be shown, the error is printed and the user stays on the
                // editing screen.
                builder.show();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            // The flag must be cleared first. closeSafe would otherwise find the screen still
            // dirty and call showExitDialog again, recursing without end.
            setDirty(false);
            closeSafe();
        }
    }

    /**
     * With the dirty flag cleared, closeSafe deletes the restore record and undo files and
     * finishes, so the session's work is dropped.
     */
    public void onExitDialogSave(DialogInterface dialogInterface, int i) {
        try {
            setDirty(false);
            closeSafe();
            dialogInterface.dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through closeSafe instead of the default finish, so unsaved work triggers the
        // exit dialog.
        try {
            closeSafe();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A clean state deletes restore data and undo files before finishing, so a later launch does
     * not reopen this session.
     */
    private void closeSafe() {
        try {
            if (isDirty) {
                showExitDialog();
            } else {
                stateRestoreManager.clearRestoreData();
                stateRestoreManager.clearUndoDirectory();
                finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setDirty(Boolean dirty) {
        isDirty = dirty;
    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // An exit animation of 0 turns off both animations; any other pair is passed through
        // unchanged.
        if (exitAnim == 0) {
            super.overridePendingTransition(0, 0);
        } else {
            super.overridePendingTransition(enterAnim, exitAnim);
        }
    }

    @Override
    public void finish() {

        try {
            // The history list is hidden first so that it does not show during either close path.
            findViewById(R.id.historyRecyclerView).setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            // A plain finish is used when there is no image on screen (no drawable, or a view that
            // is not visible), and also once the image has been saved at least once.
            if (filterViewFragment != null &&
                    filterViewFragment.getImageView() != null &&
                    (filterViewFragment.getImageView().getDrawable() == null ||
                            filterViewFragment.getImageView().getVisibility() != View.VISIBLE || isImageSavedOneOrMoreTimes)) {
                super.finish();
                return;
            }
            // A temporary subscriber listens for the close response. Only a reply delivered while
            // post runs sets isExitWithFloating, because the subscriber is unregistered straight
            // after and the flag is read right away.
            Object subscriber = new Object() {
                @Subscribe
                public void onApply(EventOnEditScreenCloseResponse event) {
                    isExitWithFloating.set(true);
                }
            };

            EventBus.getDefault().register(subscriber);
            EventBus.getDefault().post(new EventOnEditScreenClose(EditActivity.this));
            EventBus.getDefault().unregister(subscriber);

            // A blank view is placed over the center frame's children before the close sequence
            // starts.
            final View blocker = new View(this);
            blocker.setOnTouchListener(new SimpleOnTouchListener(true));
            centerView.addView(blocker);
            if (isExitWithFloating.get()) {
                // Floating close: the image view is hidden and removed, the backgrounds up its
                // parent chain become transparent, and the filter view's close animator runs for
                // ANIMATION_DELAY. After the same delay the activity finishes. Any error in these
                // steps falls back to a plain finish.
                final Runnable closeRunnable = new Runnable() {

                    public void finishAfterFloating() {
                        try {
                            // The center frame is shifted right by its full width before
                            // finishing, so its last frame is out of view, and the transition is
                            // turned off.
                            centerView.setTranslationX(centerView.getWidth());
                            EditActivity.super.finish();
                            overridePendingTransition(0, 0);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            try {
                                EditActivity.super.finish();
                            } catch (Throwable e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void run() {
                        try {
                            filterViewFragment.getImageView().setVisibility(View.GONE);
                            getCenterView().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            for (View view : EventOnEditScreenCloseKt.currentAndParents(filterViewFragment.getImageView())) {
                                view.setBackgroundColor(Color.TRANSPARENT);
                            }
                            ((ViewGroup) filterViewFragment.getImageView().getParent()).removeView(filterViewFragment.getImageView());
                            AnimatorSet set = filterViewFragment.closeAnimationSet();
                            set.setDuration(EventOnEditScreenClose.Companion.getANIMATION_DELAY());
                            set.setInterpolator(new DecelerateInterpolator());
                            set.start();

                            new Handler().postDelayed(() -> {
                                finishAfterFloating();
                            }, EventOnEditScreenClose.Companion.getANIMATION_DELAY());
                        } catch (Throwable e) {
                            e.printStackTrace();
                            EditActivity.super.finish();
                        }
                    }
                };
                // Posting to the main looper lets finish return first; the close sequence starts
                // on the next main-loop pass.
                new Handler(Looper.getMainLooper()).post(closeRunnable);
            } else {
                super.finish();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            super.finish();
        }
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // The background undo task reads this flag, so a write that finishes after destruction
        // does not touch the UI.
        isDestroyedFlag = true;
        try {
            unregisterReceiver(filterPackBy);
            unregisterReceiver(svgReceiver);
            unregisterReceiver(textStickerReceiver);
            unregisterReceiver(proButtonReceiver);

            unregisterReceiver(imageSavedReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // The purchase and install-progress receivers each have their own try, so a failure in
            // the group above does not leave them registered.
            unregisterReceiver(upgradeProPurchasedReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(headerInstallProgressReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // After a floating close, both bitmaps are left as they are. Otherwise the activity bitmap
        // and the bitmap inside the image view's FastBitmapDrawable are recycled; a failed cast or
        // lookup is only printed.
        if (!isExitWithFloating.get()) {
            try {
                if (bitmap != null) {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                Bitmap bitmap = ((FastBitmapDrawable) ((ImageViewTouchScaled) filterViewFragment.findViewById(R.id.imageView)).getDrawable()).getBitmap();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            ScheduleManager scheduleManager = new ScheduleManager(this);
            scheduleManager.updateSchedules();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // On API 18 and later, quitSafely still delivers undo writes that are already queued;
        // older versions fall back to quit.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                undoThread.quitSafely();
            } else {
                undoThread.quit();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (filterViewFragment != null) {
            // The image view is made visible at once before pausing, and pause listeners are
            // notified through EventOnEditScreenPause.
            filterViewFragment.showImageViewImmediate();
        }
        EventBus.getDefault().post(new EventOnEditScreenPause());
        super.onPause();
    }

    /**
     * The crop flag is computed after redo, from the crop data of the step just reached, and is
     * true when that step has no transformation. Refreshing the header and scrolling the list
     * happen whether or not a redo took place.
     */
    public void rendoBitmap() {
        try {
            if (getHistory().hasRedo()) {
                getHistory().redo();
                String lastPreviewUrl = getHistory().getLastPreviewUrl();
                boolean isCropNeed = !isTransformationExists(getHistory().getLastCropData());
                filterViewFragment.setUrlQuaiet(lastPreviewUrl, false, isCropNeed, false, false, false);
            }
            onDoListUpdated();
            if (historyActionsController != null) {
                historyActionsController.scrollToCurrent();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The history position does not move here; the current preview reloads after memory has been
     * freed.
     */
    public void restoreFromUndoBitmap() {
        if (getHistory().hasUndo()) {
            clearBitmap();
            String lastUndo = getHistory().getLastPreviewUrl();
            filterViewFragment.setUrlQuaiet(lastUndo);
        }
    }

    /**
     * Clears the image loader's memory cache and the SVG cache, then recycles the bitmap. The
     * field keeps pointing at the recycled bitmap, which onRestoreInstanceState treats the same as
     * having no bitmap.
     */
    public void clearBitmap() {
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * The entry is removed before recycling, so no reader of storage can get the recycled mask.
     */
    public void clearFingerMaskCache() {
        Object fingerMask = storage.get("FINGER_MASK");
        storage.remove("FINGER_MASK");
        if (fingerMask instanceof Bitmap) {
            Utils.resycle((Bitmap) fingerMask);
        }
    }

    /**
     * Reloads the preview for the current history position and refreshes the header, without
     * moving the position.
     */
    public void updateHistory() {
        try {
            boolean isCropNeed = !isTransformationExists(getHistory().getLastCropData());
            String lastUndo = getHistory().getLastPreviewUrl();
            filterViewFragment.setUrlQuaiet(lastUndo, false, isCropNeed, false, false, false);
            onDoListUpdated();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike redo, the crop flag here is read before undo, from the step being left.
     */
    public void undoBitmap() {
        try {
            if (getHistory().hasUndo()) {
                boolean isCropNeed = !isTransformationExists(getHistory().getLastCropData());
                getHistory().undo();

                String lastUndo = getHistory().getLastPreviewUrl();
                filterViewFragment.setUrlQuaiet(lastUndo, false, isCropNeed, false, false, false);
            }
            onDoListUpdated();
            if (historyActionsController != null) {
                historyActionsController.scrollToCurrent();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes back to the original image; the crop flag is taken from the step the user was on before
     * the jump.
     */
    public void undoToOriginal() {
        try {
            boolean isCropNeed = !isTransformationExists(getHistory().getLastCropData());
            getHistory().undoToOriginal();
            String lastUndo = getHistory().getLastPreviewUrl();
            filterViewFragment.setUrlQuaiet(lastUndo, false, isCropNeed, false, false, false);
            onDoListUpdated();
            if (historyActionsController != null) {
                historyActionsController.scrollToCurrent();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the history to the given action, then reloads its preview and scrolls the list to it.
     */
    public void undoToAction(Action action) {
        try {
            boolean isCropNeed = !isTransformationExists(getHistory().getLastCropData());
            getHistory().undoToAction(action);
            String lastUndo = getHistory().getLastPreviewUrl();
            filterViewFragment.setUrlQuaiet(lastUndo, false, isCropNeed, false, false, false);
            onDoListUpdated();
            if (historyActionsController != null) {
                historyActionsController.scrollToCurrent();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // A crop is present when the four corner points differ from the unit square (0,0) (1,0) (1,1) (0,1)
    boolean isTransformationExists(PointF[] points) {
        if (points == null) {
            return false;
        }
        if (points.length != 4) {
            return false;
        }
        if (points[0].x != 0f) {
            return true;
        }
        if (points[0].y != 0f) {
            return true;
        }
        if (points[1].x != 1f) {
            return true;
        }
        if (points[1].y != 0f) {
            return true;
        }
        if (points[2].x != 1f) {
            return true;
        }
        if (points[2].y != 1f) {
            return true;
        }
        if (points[3].x != 0f) {
            return true;
        }
        return points[3].y != 1f;
    }

    /**
     * While the header is hidden, every undo and redo control is hidden and the early return skips
     * onUndoListChanged, so the restore record is not updated until the header is shown again.
     */
    public void onDoListUpdated() {
        historyActionsController.update(history);
        if (isHederHidden) {
            undoImage.setVisibility(View.GONE);
            undoText.setVisibility(View.GONE);
            redoText.setVisibility(View.GONE);
            redoImage.setVisibility(View.GONE);
            return;
        } else {
            // isUndoExists stays true once an undo has been available. The undo icon then remains
            // visible and switches to its disabled image when nothing is left to undo.
            isUndoExists = isUndoExists || getHistory().hasUndo();
            redoImage.setVisibility(getHistory().hasRedo() ? View.VISIBLE : View.GONE);
            undoImage.setVisibility(isUndoExists ? View.VISIBLE : View.GONE);
            undoText.setVisibility(getHistory().hasUndo() ? View.VISIBLE : View.GONE);
            redoText.setVisibility(getHistory().hasRedo() ? View.VISIBLE : View.GONE);

            undoImage.setImageResource(getHistory().hasUndo() ? R.drawable.edit_undo_enable : R.drawable.edit_undo_disable);

            saveHistoryToFilterView.setImageResource(getHistory().hasUndo() ? R.drawable.edit_header_save_to_filter : R.drawable.edit_header_save_to_filter_disable);
            editHistoryView.setImageResource(getHistory().isVisibleActionsExist() ? R.drawable.edit_header_history_enable_selector : R.drawable.edit_header_history_disable_selector);

            View historyRecyclerView = findViewById(R.id.historyRecyclerView);
            // The history button also stays enabled while the history list is open, so it can
            // close the list even after the visible actions are gone.
            editHistoryView.setEnabled(getHistory().isVisibleActionsExist() || (historyRecyclerView != null && historyRecyclerView.getVisibility() == View.VISIBLE));
            // The text labels set just above are always hidden again, so only the icons show.
            undoText.setVisibility(View.GONE);
            redoText.setVisibility(View.GONE);
        }
        stateRestoreManager.onUndoListChanged(getHistory());
    }

    /**
     * Replacing an existing, different bitmap counts as a real edit and allows the buy-pro banner.
     * The first bitmap and a repeat of the same object do not.
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null && this.bitmap != bitmap) {
            BaseApplication.getInstance().getGlobalStorage().put("BuyProBannerMayShow", true);
            showBuyProBanner();
        }

        this.bitmap = bitmap;
        filterViewFragment.setBitmap(bitmap);
        SvgHash.getInstance().getMap().clear();
        System.gc();
        isDirty = true;
        // saveBitmapToUndo assigns the last action's preview address synchronously, so the
        // onDoListUpdated call below already records that address in the restore data.
        saveBitmapToUndo(bitmap);
        onDoListUpdated();
    }

    /**
     * Used while rebuilding from history. It does not update the filter view, write an undo file
     * or touch the banner, but it still marks the screen dirty.
     */
    public void setBitmapForHistory(Bitmap bitmap) {
        this.bitmap = bitmap;
        SvgHash.getInstance().getMap().clear();
        System.gc();
        isDirty = true;
        onDoListUpdated();
    }

    /**
     * Nothing is written when there are no actions, because the preview address belongs to the
     * last action. The file name combines the current time with a random number so that quick
     * successive edits do not overwrite each other.
     */
    private void saveBitmapToUndo(Bitmap bitmap) {

        try {
            if (asynchHandler == null) {
                return;
            }
            if (getHistory() == null) {
                return;
            }
            if (getHistory().getActions() == null) {
                return;
            }
            if (getHistory().getActions().size() <= 0) {
                return;
            }
            final List<Action> actions = getHistory().getActions();
            final Action lastAction = actions.get(actions.size() - 1);

            File fileNew = Utils.getOutputMediaFileHashForUndo("temp+" + System.currentTimeMillis() + Math.random(), this);
            if (fileNew == null) {
                return;
            }
            final String path = "file://" + fileNew.getAbsolutePath();
            // The address is set before the file exists; once the write succeeds, a refresh runs
            // on the main thread.
            lastAction.setPreviewUri(path);

            try {
                // The background thread gets its own copy, so recycling the original later cannot
                // corrupt the write. If copying fails, the original bitmap is used.
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            final Bitmap loadedImage = bitmap;
            asynchHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        // A failed write returns without any refresh, and a thrown exception leads
                        // to the no-space dialog, which is passed the action whose preview could
                        // not be stored.
                        if (!Utils.saveBitmapForUndo(path, loadedImage, EditActivity.this)) {
                            return;
                        }
                        if (isDestroyedFlag) {
                            return;
                        }
                        if (!TextUtils.isEmpty(path)) {
                            File file = new File(path.replaceAll("file://", ""));
                            if (file.exists()) {
                                // The refresh runs through the main-thread handler because
                                // onDoListUpdated changes views.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onDoListUpdated();
                                    }
                                });
                            }
                        }
                    } catch (Throwable e) {
                        showNoSpaceDialog(false, lastAction, e);
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean deleteFileByUri(String uri) {
        File file = new File(uri.replaceAll("file://", ""));
        return file.delete();
    }

    private void trimDoList(List<String> actions, int count) {
        try {
            for (int i = 0; i < actions.size(); i++) {
                String next = actions.get(i);
                if (i > count) {
                    deleteFileByUri(next);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void showWater() {
        setWaterVisible(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // The checks are separate ifs rather than an else-if chain, each comparing against one
        // header view. Every button except back first requires storage permission and returns if
        // it is not granted yet.
        if (backView == view) {
            closeSafe();
        }
        if (applayView == view) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            // A 500 ms debounce: the first tap opens the share screen, and taps in the following
            // half second are ignored until the posted runnable re-enables the button.
            if (isShareButtonAvailable) {
                ShareActivity.show(getStartUrl(), getHistory(), this);
                isShareButtonAvailable = false;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isShareButtonAvailable = true;
                    }
                }, 500);
            }
        }
        if (saveHistoryToFilterView == view) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            HistoryControllerToFilter.show(this, history, null, null, null);
        }
        if (editHistoryView == view) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            // Toggles the history list and then refreshes, so the enabled state of the history
            // button reflects whether the list is open.
            historyActionsController.onClick(history);
            onDoListUpdated();
        }
        if (upgradeProButton == view) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            // Marking the button as pressed stops its pulse, because updateProAnimation animates
            // only while this setting is false.
            InitDI.Companion.injectSettingsApp().setProButtonPressedAtAll(true);
            updateProVisible();

            GoogleAnalyticsUtils.getInstance(this).setScreen("android.camly.ui.edit");
            SubscriptionActivity.Companion.show(this, GoogleAnalyticsUtils.getInstance().getScreen(), SubscriptionActivity.Companion.getSTART_MODE_EDIT());
        }
        if (undoImage == view) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            undoBitmap();
        }
        if (redoImage == view) {
            if (!getPermissionsChecker().requestPermissionStorage()) {
                return;
            }
            rendoBitmap();
        }
    }

    /**
     * Only View.GONE counts as hiding the header; INVISIBLE and VISIBLE both keep undo, redo and
     * the pro button active. Once the header is shown again, a first-ads manager kept in global
     * storage gets showLater(false).
     */
    public void setBackAndShareVisibility(int visible) {
        backView.setVisibility(visible);
        applayView.setVisibility(visible);
        saveHistoryToFilterView.setVisibility(visible);
        editHistoryView.setVisibility(visible);
        headerDividerView.setVisibility(visible);
        historyActionsController.setVisibility(visible);
        isHederHidden = visible == View.GONE;
        updateProVisible();
        onDoListUpdated();
        if (!isHederHidden) {
            Object adsManager = ((BaseApplication) getApplication()).getGlobalStorage().get("GLOBAL_ADS_MANAGER_FIRST");
            if (adsManager != null && adsManager instanceof AdsManagerFirst) {
                AdsManagerFirst adsManagerFirst = (AdsManagerFirst) adsManager;
                adsManagerFirst.showLater(false);
            }
        }
    }

    private boolean isHederHidden = false;

    private boolean isProButtonShow = true;
    private boolean isProConverted = false;

    /**
     * Draws the pro button's text into a bitmap with 10 dp horizontal and 3 dp vertical padding,
     * then replaces the button's children with one ImageView. For example, at density 2 a 100×40
     * px text becomes a 140×52 px image. While the drawing cache is not ready, the runnable
     * retries itself every 10 ms through the handler.
     */
    private void convertProButtonToImage() {
        if (isProConverted) {
            return;
        }
        new Runnable() {
            @Override
            public void run() {
                upgradeProButtonText.setDrawingCacheEnabled(true);
                upgradeProButton.buildDrawingCache();

                Bitmap textBitmap = upgradeProButtonText.getDrawingCache();
                if (textBitmap == null || textBitmap.isRecycled()) {
                    if (handler != null) {
                        handler.postDelayed(this, 10);
                    }
                    return;
                }

                int paddingX = (int) Utils.dpToPx(10, EditActivity.this);
                int paddingY = (int) Utils.dpToPx(3, EditActivity.this);
                int newWidth = textBitmap.getWidth() + paddingX * 2;
                int newHeight = textBitmap.getHeight() + paddingY * 2;

                Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                Paint paint = new Paint();
                Bitmap newImage = Bitmap.createBitmap(newWidth, newHeight, conf);

                Canvas canvas = new Canvas(newImage);
                canvas.drawBitmap(textBitmap, paddingX, paddingY, paint);

                upgradeProButton.setDrawingCacheEnabled(false);
                upgradeProButton.removeAllViews();
                ImageView iv = new ImageView(EditActivity.this);
                iv.setImageBitmap(newImage);
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                upgradeProButton.addView(iv, params);
                upgradeProButton.setPadding(0, 0, 0, 0);
                isProConverted = true;
                // updateProVisible calls this method again, but isProConverted is now true, so
                // that call returns immediately.
                updateProVisible();
            }
        }.run();
    }

    // Checks that prices, products and banner images are available before showing the pro banner
    private boolean isProImagesCached(SettingsApp settingsApp, UpgradeBannerModel model) {
        if (TextUtils.isEmpty(model.getCurrency())) {
            return false;
        }
        if (model.getPriceSubItems() <= 0.0) {
            return false;
        }
        if (model.getPriceUpgrade() <= 0.0) {
            return false;
        }
        if (model.getPriceUpgradeSale() <= 0.0) {
            return false;
        }
        if (model.getProducts() == null) {
            return false;
        }
        if (model.getProducts().size() <= 0) {
            return false;
        }
        if (settingsApp.getNewProBannerVisible()) {
            if (model.getImages() == null) {
                return false;
            }
            if (model.getImages().size() == 0) {
                return false;
            }
            if (!BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(model.getImages())) {
                return false;
            }
        }
        if (!BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(Arrays.asList(new String[]{model.getUrl()}))) {
            return false;
        }
        return true;
    }

    /**
     * When everything is free the button is hidden for good. Otherwise it is converted once,
     * hidden while the header is hidden, and shown and animated otherwise. The banner check runs
     * last in both cases because it depends on the button being visible.
     */
    private void updateProVisible() {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

        boolean isAllFree = settingsApp.isAllFree();
        if (isAllFree) {
            isProButtonShow = false;
            upgradeProButton.clearAnimation();
            upgradeProButton.setVisibility(View.GONE);
        } else {
            convertProButtonToImage();

            if (isHederHidden) {
                upgradeProButton.clearAnimation();
                upgradeProButton.setVisibility(View.GONE);
            } else {
                upgradeProButton.clearAnimation();
                upgradeProButton.setVisibility(View.VISIBLE);
                updateProAnimation(settingsApp);
            }
        }
        showBuyProBanner();
    }

    private void updateProAnimation(SettingsApp settingsApp) {
        // Any running animation is cleared first, so repeated calls never stack the pulse.
        upgradeProButton.clearAnimation();
        if (upgradeProButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!settingsApp.isProButtonPressedAtAll()) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.pro_scale);
            upgradeProButton.setAnimation(anim);
        }
    }

    /**
     * Posts to the main looper, so the progress overlay can be toggled from any thread.
     */
    public void setWaterVisible(int visible) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                waterView.setVisibility(visible);
            }
        });
    }

    private BroadcastReceiver imageSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setDirty(false);
        }
    };

    /**
     * Created during construction, so it is bound to the main looper; the undo task and the
     * pro-button retry use it to get back to the UI thread.
     */
    private Handler handler = new Handler();

    private BroadcastReceiver proButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isProButtonShow = false;
            updateProVisible();
        }
    };

    private BroadcastReceiver filterPackBy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            filterViewFragment.onFilterPacksUpdated();
            updateProVisible();
        }
    };

    /**
     * Purchase results go to whichever purchase-aware tool views are currently in the center
     * frame; tool views that are not open are skipped.
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SizeViewFragment sizeViewFragment = (SizeViewFragment) getViewByClass(SizeViewFragment.class);
            if (sizeViewFragment != null) {
                sizeViewFragment.updatePurchases();
            }
            FilterApplayViewFragment filterApplayViewFragment = (FilterApplayViewFragment) getViewByClass(FilterApplayViewFragment.class);
            if (filterApplayViewFragment != null) {
                filterApplayViewFragment.onPurchased();
            }
        }
    };

    private boolean isShareButtonAvailable = true;
    /**
     * Once an image has been saved, finish stops trying the floating close animation.
     */
    private boolean isImageSavedOneOrMoreTimes = false;
    /**
     * Sticky flag read by onDoListUpdated; it is never reset once true.
     */
    private boolean isUndoExists = false;
    boolean isDestroyedFlag = false;

    /**
     * Atomic because finish sets it from an EventBus callback and onDestroy reads it to decide
     * whether to keep the bitmaps.
     */
    private AtomicBoolean isExitWithFloating = new AtomicBoolean(false);

    @Subscribe
    public void onImageSaved(EventOnImageSaved event) {
        isImageSavedOneOrMoreTimes = true;
    }

    /**
     * An SVG sticker goes to an open scale view, or else an open border view, or else a newly
     * shown scale view. The 100 ms delay gives a new view time to appear before addSvgByName runs,
     * and the color defaults to white.
     */
    private BroadcastReceiver svgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String name = intent.getStringExtra("svg_name");
            final int color = intent.getIntExtra("svg_color", Color.WHITE);
            final OnAddStiker svg = (ScaleViewFragment) getViewByClass(ScaleViewFragment.class);
            OnAddStiker view = null;
            if (svg != null) {
                view = svg;
            }
            if (view == null) {
                view = (BorderViewFragment) getViewByClass(BorderViewFragment.class);
            }
            if (view == null) {
                view = new ScaleViewFragment(EditActivity.this);
                ((ScaleViewFragment) view).show(EditActivity.this);
            }
            final OnAddStiker viewFinal = view;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    viewFinal.addSvgByName(name, color);
                }
            }, 100);

        }
    };

    /**
     * The text model comes from the JSON extra. The target view is chosen in the same order as for
     * SVG stickers, and the action decides whether an existing sticker is edited or a new one
     * added.
     */
    private BroadcastReceiver textStickerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String json = intent.getStringExtra("json");
            final TextModel model = new Gson().fromJson(json, TextModel.class);
            final OnAddStiker svg = (ScaleViewFragment) getViewByClass(ScaleViewFragment.class);
            OnAddStiker view = null;
            if (svg != null) {
                view = svg;
            }
            if (view == null) {
                view = (BorderViewFragment) getViewByClass(BorderViewFragment.class);
            }
            if (view == null) {
                view = new ScaleViewFragment(EditActivity.this);
                ((ScaleViewFragment) view).show(EditActivity.this);
            }

            final boolean isEdit = intent.getAction().equalsIgnoreCase("text_sticker_edit");
            final OnAddStiker viewFinal = view;
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isEdit) {
                        viewFinal.editTextSticker(model);
                    } else {
                        viewFinal.addTextSticker(model);
                    }
                }
            }, 100);

        }
    };

    /**
     * Only direct children of the center frame are searched, and the first instance in child order
     * wins; null means no such tool view is open.
     */
    private View getViewByClass(Class clazz) {
        for (int i = 0; i < centerView.getChildCount(); i++) {
            View view = centerView.getChildAt(i);
            if (clazz.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        // Sets the window pixel format to 32-bit RGBA once it is attached.
        window.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * A screenshot brings up the subscription screen only when the config exists, allows the
     * dialog, and no subscription has been bought; the checks run on the UI thread.
     */
    public void onScreenshot(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SettingsApp settings = new SettingsApp(EditActivity.this);
                    Config config = settings.getConfig();
                    if (config == null) {
                        return;
                    }
                    if (!config.isShowScreenshotDialog()) {
                        return;
                    }
                    SubscriptionManagerHelper subscriptionManagerHelper = new SubscriptionManagerHelper(settings);
                    if (subscriptionManagerHelper.isSubscriptionPurchased()) {
                        return;
                    }
                    SubscriptionActivityScreenshot.Companion.show(EditActivity.this, "android.camly.ui.dialog.Screenshot", SubscriptionActivityScreenshot.Companion.getSTART_MODE_SCREENSHOT());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Child views that implement Ressumed are resumed before the activity itself, and the pro
        // button is then rechecked.
        for (int i = 0; i < getCenterView().getChildCount(); i++) {
            View _view = getCenterView().getChildAt(i);
            if (_view instanceof Ressumed) {
                ((Ressumed) _view).onResume();
            }
        }
        super.onResume();
        updateProVisible();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            outState = new Bundle();
        }
        // Only the start address is saved. historyFromIntent also checks this bundle for
        // KEY_HISTORY.
        outState.putString(KEY_URL, getStartUrl());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The screen finishes when no live bitmap is held at this point; the base restore still
        // runs, and any exception from it is only printed.
        if (bitmap == null || bitmap.isRecycled()) {
            finish();
        }
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Any open share screen is closed first. When the dialog is dismissed, closeOnShow true wipes
     * restore data and finishes; otherwise a non-null action makes the history move back to it
     * through undoToAction.
     */
    public void showNoSpaceDialog(boolean closeOnShow, Action action, Throwable e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseActivity.Companion.closeForce(ShareActivity.class, EditActivity.this);
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditActivity.this);
                    builder.setMessage(R.string.edit_no_space_error_message)
                            .setPositiveButton(R.string.edit_no_space_error_cancel, null)
                            .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (closeOnShow) {
                                if (stateRestoreManager != null) {
                                    stateRestoreManager.clearRestoreData();
                                    stateRestoreManager.clearUndoDirectory();
                                }
                                finish();
                            } else {
                                if (action != null) {
                                    undoToAction(action);
                                }
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Saved state is checked before the intent. Empty JSON, or JSON that fails to parse into a
     * history, falls through, and the current field is returned as a last resort.
     */
    private History historyFromIntent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String history = savedInstanceState.getString(KEY_HISTORY, null);
            if (history != null && history.length() > 0) {
                History h = new HistoryToJson().fromJson(history, this);
                if (h != null) {
                    return h;
                }
            }
        }
        if (getIntent() != null && getIntent().getExtras() != null) {
            String history = getIntent().getExtras().getString(KEY_HISTORY, null);
            if (history != null && history.length() > 0) {
                History h = new HistoryToJson().fromJson(history, this);
                if (h != null) {
                    return h;
                }
            }
        }
        return this.history;
    }

    public FilterViewFragment getFilterViewFragment() {
        return this.filterViewFragment;
    }

    /**
     * Every center-frame child that implements IBitmapLoadListener is notified in its own
     * main-looper post.
     */
    public void onBitmapLoadedComplete() {
        int count = getCenterView().getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getCenterView().getChildAt(i);
            if (view instanceof IBitmapLoadListener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((IBitmapLoadListener) view).onBitmapLoadedComplete();
                    }
                });
            }
        }
    }

    public boolean isExitWithFloating() {
        return isExitWithFloating.get();
    }

    /**
     * Progress at or below 0 shows the bar and at or above 1 hides it, and the value is scaled to
     * the bar's max. For example, with max 100 and progress 0.35 the bar shows 35.
     */
    private BroadcastReceiver headerInstallProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            float progress = intent.getFloatExtra("progress", 0f);
            try {
                if (progress <= 0f) {
                    headerInstallProgressBar.setVisibility(View.VISIBLE);
                }
                if (progress >= 1f) {
                    headerInstallProgressBar.setVisibility(View.GONE);
                }
                headerInstallProgressBar.setProgress((int) (headerInstallProgressBar.getMax() * progress));
            } catch (Throwable e) {
                e.printStackTrace();
                try {
                    headerInstallProgressBar.setVisibility(View.GONE);
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
        }
    };

    public void onBannerClick(View v) {
        SubscriptionActivity.Companion.show(this);
    }

    /**
     * The banner background depends on the text's line count. The banner is hidden while the pro
     * button is not visible or once removal is flagged, and shown once a second bitmap has allowed
     * it. A tap opens the subscription screen, and a fling dismisses it.
     */
    private void showBuyProBanner() {
        try {

            final TextView view = (TextView) findViewById(R.id.byprobanner);
            if (view == null) {
                return;
            }

            if (view.getLineCount() == 1) {
                view.setBackgroundResource(R.drawable.bypro_bg_1line);
            }

            if (view.getLineCount() == 2) {
                view.setBackgroundResource(R.drawable.bypro_bg_2line);
            }

            if (upgradeProButton.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.GONE);
                return;
            }
            final Map<String, Object> globalStorage = BaseApplication.getInstance().getGlobalStorage();
            if (globalStorage.get("BuyProBannerMustRemove") != null) {
                view.setVisibility(View.GONE);
                return;
            }

            if (globalStorage.get("BuyProBannerMayShow") != null) {
                view.setVisibility(View.VISIBLE);
            }

            GestureDetector.OnGestureListener simpleListener = new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent motionEvent) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent motionEvent) {
                    SubscriptionActivity.Companion.show(EditActivity.this);
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // The fling slides the banner 20 dp along the fling direction while it fades
                    // out. For example, velocity (3000, 4000) has norm 5000, and at density 2 this
                    // gives 40 px, so it moves (24, 32). Calling showBuyProBanner when the
                    // animation ends hides the banner, because removal is already flagged.
                    Log.e("onFling", "velocityX=" + velocityX + " velocityY=" + velocityY);
                    globalStorage.put("BuyProBannerMustRemove", true);
                    double norm = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
                    float delta = Utils.dpToPx(20, EditActivity.this);
                    float realDeltaX = (float) (delta * velocityX / norm);
                    float realDeltaY = (float) (delta * velocityY / norm);
                    view.animate().alpha(0f).translationXBy(realDeltaX).translationYBy(realDeltaY).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            showBuyProBanner();
                            globalStorage.put("BuyProBannerMustRemove", true);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    }).start();
                    return true;
                }
            };

            GestureDetector gdt = new GestureDetector(this, simpleListener);

            view.setOnClickListener(this::onBannerClick);

            view.setOnTouchListener((v, event) -> {
                gdt.onTouchEvent((MotionEvent) event);
                return true;
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public static interface OnActivityResultListener {
        public void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public static interface BackPressListener {
        public boolean onBackPressed();
    }

    public static interface OnActivityPauseListener {
        public void onPause();
    }

    public static interface OnActivityResumeListener {
        public void onResume();
    }

    public static interface OnActivityDestroyListener {
        public void onDestroy();
    }
}
