/*
 * Ties the upgrade-banner manager to its host activity. If the host is a BaseActivity, activity
 * results are forwarded to this manager from onCreate until onDestroy removes the listener.
 * removeUpDatePacks shows the EditActivity waiter. When the upgrade request finishes, banner
 * images are cached if there are any; then the waiter is hidden and the manager unregisters, and
 * the banner activity opens when isShowNow allows it.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity;

public class UpgradeBannerManagerLocal extends UpgradeBannerManager {

    /**
     * Kept in a field so the same listener instance is passed to both add and remove.
     */
    private EditActivity.OnActivityResultListener onActivityResultListener = new EditActivity.OnActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            UpgradeBannerManagerLocal.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    public UpgradeBannerManagerLocal(AppCompatActivity activity) {
        super(activity);
        // onCreate runs from the constructor, so registration happens as soon as the manager
        // exists.
        onCreate();
    }

    private void hideWaiter() {
        if(activity instanceof EditActivity) ((EditActivity) activity).hideWater();
    }

    private void showWaiter() {
        if(activity instanceof EditActivity) ((EditActivity) activity).showWater();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if(activity instanceof BaseActivity) {
            ((BaseActivity) activity).addOnActivityResult(onActivityResultListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeOnActivityResult(onActivityResultListener);
        }
    }

    @Override
    protected void onUpgradeRequestFinish() {
        super.onUpgradeRequestFinish();

        UpgradeBannerModel upgradeBannerModel = InitDI.Companion.injectSettingsApp().getUpgradeBannerModel();
        if(upgradeBannerModel != null && upgradeBannerModel.getImages() != null) {
            BaseApplication.getInstance().getProImagesCacher().cacheImages(upgradeBannerModel.getImages());
            // After caching starts, the runnable is posted to the cacher's lazy handler and then
            // posted again to the main looper. Hiding the waiter, unregistering and starting the
            // banner activity then all happen on the main thread.
            BaseApplication.getInstance().getProImagesCacher().getHandlerLazy().post(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaiter();
                            onDestroy();
                            if(UpgradeBannerManager.isShowNow(activity)) {
                                UpgradeBannerActivity.show(UpgradeBannerActivity.StartType.new_, activity);
                            }
                        }
                    });
                }
            });
        } else {
            // With no banner model or no images, nothing is cached and no banner opens; only the
            // cleanup runs.
            hideWaiter();
            onDestroy();
        }
    }

    @Override
    protected void removeUpDatePacks(UpgradeBannerModel upgradeBannerModel) {
        showWaiter();
        super.removeUpDatePacks(upgradeBannerModel);
    }
}
