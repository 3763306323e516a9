/*
 * Sets up app-wide services once per process, from onCreate, before any activity runs. It runs
 * dependency injection, the image loader, crash reporting with ACRA and Crashlytics, push
 * messaging, Facebook, analytics, lifecycle callbacks and launch-time settings. The order of calls
 * in onCreate matters: instance and InitDI are set up before initAcra and the settings code read
 * values through InitDI.Companion.injectSettingsApp. Most third-party setup is wrapped in catch
 * Throwable, so a failing SDK only prints a stack trace and startup goes on. Other code reaches
 * this object through getInstance, which exposes a shared map, the ad listener and the lazily
 * built ProImagesCacher.
 */
package com.torvirex.Camly;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.torvirex.Camly.service.errors.CustomUncaughtExceptionHandler;
import com.torvirex.Camly.service.managers.AppOOMRestorer;
import com.torvirex.Camly.service.managers.PreinstallManager;
import com.torvirex.Camly.service.managers.ProUnlockManager;
import com.torvirex.Camly.service.managers.activity.ActivityRessumeAdListener;
import com.torvirex.Camly.service.managers.activity.ActivityRessumeAdListener4;
import com.torvirex.Camly.service.managers.activity.IActivityResumeAdListener;
import com.torvirex.Camly.ui.edit.view.adjust.lightSpot.LightSpotConfig;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.GlobalStorage;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.PromoSubscriptionConfig;
import com.torvirex.Camly.ui.pro_baner.ProImagesCacher;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.ImageDecoderSample;
import com.torvirex.Camly.utils.OnLaunchActions;
import com.torvirex.Camly.utils.OneSignalHelper;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.SettingsUID;
import com.torvirex.Camly.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import com.torvirex.Camly.BuildConfig;
import org.acra.annotation.AcraCore;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.greenrobot.eventbus.EventBus;

import ru.zenberen.tamperingprotection.TamperingProtection;

@AcraCore(buildConfigClass = BuildConfig.class)
public class BaseApplication extends MultiDexApplication {

    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes, the disk cache limit given to the image loader; the
     * product still fits in an int.
     */
    private static final int MAX_DISK_CACHE_SIZE = 250 * 1024 * 1024;
    /**
     * Assigned in onCreate right after super.onCreate, so getInstance returns null for any caller
     * that runs before that point.
     */
    private static BaseApplication instance;

    /**
     * A plain HashMap handed out as-is by getGlobalStorage, so every caller reads and writes the
     * same live map with no synchronization.
     */
    private Map<String, Object> globalStorage = new HashMap<>();
    private IActivityResumeAdListener activityResumeAdListener;
    /**
     * Built in a field initializer, before Android attaches the base context, so the manager can
     * use it as a Context only from onCreate on.
     */
    private PreinstallManager preinstallManager = new PreinstallManager(this);
    /**
     * Stays null until the last steps of onCreate, so getOnLaunchActions returns null before then.
     */
    private OnLaunchActions onLaunchActions;
    private ProImagesCacher proImagesCacher;

    /**
     * On API 14 and above, the listener is cast to ActivityLifecycleCallbacks and registered, so
     * it sees every activity's lifecycle; the older variant is only created, not registered.
     */
    private void createAdListener() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            activityResumeAdListener = new ActivityRessumeAdListener4();
            registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks)activityResumeAdListener);
        } else {
            activityResumeAdListener = new ActivityRessumeAdListener();
        }

    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Any Throwable from ACRA.init or the builder skips the rest of this method, including the
     * custom handler and Crashlytics.
     */
    private void initAcra(Context context) {
        try {
            CoreConfigurationBuilder builder = new CoreConfigurationBuilder(context)
                    .setReportFormat(StringFormat.KEY_VALUE_LIST)
                    .setBuildConfigClass(BuildConfig.class);

            // Reports are POSTed as key-value lists with a 30000 ms (30 s) socket timeout.
            builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
                    .setUri("https://crash.example/send")
                    .setHttpMethod(HttpSender.Method.POST)
                    .setSocketTimeout(30000)
                    .setEnabled(true);


            // The true flag tells ACRA to check for pending reports when the application starts.
            ACRA.init(this, builder, true);

            // Each custom field sits in its own try, so one failing lookup does not drop the
            // fields after it.
            try{
                ACRA.getErrorReporter().putCustomData("CAMLY_UID", InitDI.Companion.injectSettingsApp().getDeviceId());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                ACRA.getErrorReporter().putCustomData("REAL_PACKAGE_NAME", "com.torvirex.Camly");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Only the tampering lookups below are timed, and the elapsed milliseconds are logged
            // at error level.
            long beforeTime = System.currentTimeMillis();

            try{
                // Appending "" turns any result into text; a null result is stored as "null".
                ACRA.getErrorReporter().putCustomData("Tampering.CurrentStore", TamperingProtection.getCurrentStore(this)+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                ACRA.getErrorReporter().putCustomData("Tampering.DexCRC", TamperingProtection.getDexCRC(this)+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                ACRA.getErrorReporter().putCustomData("Tampering.ResCRC", TamperingProtection.getResCRC(this)+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                ACRA.getErrorReporter().putCustomData("Tampering.TotalCRC", TamperingProtection.getTotalCRC(this)+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                ACRA.getErrorReporter().putCustomData("Tampering.PackageName", TamperingProtection.getPackageName(this)+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                ACRA.getErrorReporter().putCustomData("Tampering.isDebug", TamperingProtection.isDebug(this)+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                ACRA.getErrorReporter().putCustomData("Tampering.isEmulator", TamperingProtection.isEmulator()+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try{
                // Arrays.toString gives "[a, b]" for the signature array and "null" if the array
                // is null.
                ACRA.getErrorReporter().putCustomData("Tampering.Signatures", Arrays.toString(TamperingProtection.getSignatures(this))+"");
            } catch (Throwable e) {
                e.printStackTrace();
            }

            Log.e("Tampering", "time = " + (System.currentTimeMillis() - beforeTime));

            // Installed after ACRA.init and before Fabric, inside the same outer try.
            CustomUncaughtExceptionHandler.init(this);

            Fabric.with(context, new Crashlytics());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The default options cache each image in memory and on disk, apply EXIF orientation, and show
     * a solid color while loading; this must run before any ImageLoader display call.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .showImageOnLoading(new ColorDrawable(Color.parseColor("#d9e3e9")))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .diskCacheSize(MAX_DISK_CACHE_SIZE)
                .imageDecoder(new ImageDecoderSample(true))
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * init runs before sendJava; any Throwable from either is printed and swallowed.
     */
    private void initOneSignal(BaseApplication application) {
        try {
            OneSignalHelper oneSignalHelper = new OneSignalHelper(this);
            oneSignalHelper.init();
            oneSignalHelper.sendJava();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called with any Application; below API 14 nothing is registered.
     */
    public static final void registerOOMRestorer(Application application) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new AppOOMRestorer());
        }
    }

    public IActivityResumeAdListener getActivityResumeAdListener() {
        return activityResumeAdListener;
    }

    public Map<String, Object> getGlobalStorage() {
        return globalStorage;
    }

    public OnLaunchActions getOnLaunchActions() {
        return onLaunchActions;
    }

    public PreinstallManager getPreinstallManager() {
        return preinstallManager;
    }

    /**
     * Created on the first call and reused after that.
     */
    public ProImagesCacher getProImagesCacher() {
        if(proImagesCacher == null) {
            proImagesCacher = new ProImagesCacher(this);
        }
        return proImagesCacher;
    }

    @Override
    public void onCreate() {
        try {
            // Loads and initializes these classes on the main thread before later code uses them;
            // a failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {}
        try {
            Class.forName("com.nostra13.universalimageloader.core.assist.ImageScaleType");
        } catch (Throwable ignore) {}

        // The framework's onCreate runs before instance is published.
        super.onCreate();
        instance = this;

        new InitDI().init(this);

        new PromoSubscriptionConfig(this).onAppLaunch();


        // The cache directory is cleared on every launch, before the image loader is configured.
        Utils.clearCacheDir(this);

        initImageLoader();
        // Called after initImageLoader, so a crash during image loader setup happens before ACRA
        // is installed.
        initAcra(this);
        initOneSignal(this);
        registerOOMRestorer(this);

        createAdListener();

        try {
            FacebookSdk.sdkInitialize(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            GoogleAnalyticsUtils.init(this);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        new ProUnlockManager(this).unlockIfNeeded();

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        // Only on the first launch is the inner-memory filter flag set, and it is set before
        // preinstallFiltersIfNeeded runs.
        if(settingsApp.isFirstLaunch()) {
            settingsApp.setIsStoreFiltersAtInnerMemory(true);
        }

        preinstallManager.preinstallFiltersIfNeeded();

        new SettingsUID(this).createDeviceId();

        // The return value is discarded; the call creates the default bus now, on the main thread.
        EventBus.getDefault();

        GlobalStorage.init();
        LightSpotConfig.INSTANCE.loadFromSettings();

        // Built last, then initialized, and its launch-logging task is run at once on the main
        // thread.
        onLaunchActions = new OnLaunchActions();
        onLaunchActions.init(this);
        onLaunchActions.getLogLaunch().run();


    }
}
