package com.torvirex.Camly.service.managers.activity;

import android.app.Activity;

/**
 * Told by every BaseActivity when it starts and stops; counts the started ones.
 */
public interface IActivityResumeAdListener {
    void onStartBase(Activity activity);

    void onStopBase(Activity activity);

    int getStarted();
}
