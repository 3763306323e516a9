/*
 * Builds the "app_started" funnel events, each with a distinct "action" value, as Runnables that
 * each log at most once per install. init must run before the getters, which otherwise return
 * null.
 */
package com.torvirex.Camly.utils;

import android.content.Context;

public class OnLaunchActions {

    private Runnable logLaunch;
    private Runnable logConfigRequested;
    private Runnable logSplashShowed;
    private Runnable logSplashSkipped;
    private Runnable logPickerShowed;
    private Runnable logGalleryAllowed;
    private Runnable logPhotoSelected;

    /**
     * The preference key joins the event and its params; for "app_started" with
     * ("action","launch") it is KEY_LOG_EVENT_ONE_TIMES_app_started__action_launch. If the key is
     * already set, a Runnable that does nothing is returned. Otherwise the flag is saved right
     * away, when the Runnable is created rather than when it runs. So a later init gets runnables
     * that do nothing for that key, whether or not the first one ever ran. If anything throws, a
     * Runnable that does nothing is returned as well.
     */
    public Runnable createRunnableForLogEventWithParamsOneTimes(final Context context, final String eventName, final kotlin.Pair<String, String>... params) {
        try {
            // Each event/params combination is logged only once, tracked by a stored flag
            String key = "KEY_LOG_EVENT_ONE_TIMES_" + eventName;
            if (params != null) {
                for (kotlin.Pair<String, String> param : params) {
                    if (param != null)
                        key = (key + "__" + param.getFirst() + "_" + param.getSecond());
                }
            }

            SettingsApp app = new SettingsApp(context);
            if (app.getBoolean(key, false)) {
                return new Runnable() {
                    @Override
                    public void run() {
                    }
                };
            }

            app.setBoolean(key, true);
            return new Runnable() {
                // Keeps repeated run() calls on this same object from logging more than once.
                boolean isCalled = false;

                @Override
                public void run() {
                    if (!isCalled)
                        GoogleAnalyticsUtils.getInstance(context).logEvent(eventName, params);
                    isCalled = true;
                }
            };
        } catch (Throwable e) {
            e.printStackTrace();
            return new Runnable() {
                @Override
                public void run() {
                }
            };
        }
    }

    public Runnable getLogConfigRequested() {
        return logConfigRequested;
    }

    public Runnable getLogGalleryAllowed() {
        return logGalleryAllowed;
    }

    public Runnable getLogLaunch() {
        return logLaunch;
    }

    public Runnable getLogPhotoSelected() {
        return logPhotoSelected;
    }

    public Runnable getLogPickerShowed() {
        return logPickerShowed;
    }

    public Runnable getLogSplashShowed() {
        return logSplashShowed;
    }

    public Runnable getLogSplashSkipped() {
        return logSplashSkipped;
    }

    public void init(Context context) {
        logLaunch = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "launch"));

        logConfigRequested = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "config_requested"));

        logSplashShowed = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "splash_showed"));

        logSplashSkipped = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "splash_skipped"));

        logPickerShowed = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "picker_showed"));

        logGalleryAllowed = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "gallery_allowed"));

        logPhotoSelected = createRunnableForLogEventWithParamsOneTimes(context, "app_started",
                new kotlin.Pair<>("action", "photo_selected"));
    }
}
