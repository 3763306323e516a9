/*
 * Shows a pro-upgrade banner at the top of a FrameLayout that opens the subscription screen when
 * tapped and hides itself when isShow() says it is no longer needed. show() inflates and attaches
 * the layout, starts the looping label animation, sets the tap handler, registers two receivers
 * and sets the first visibility; hide() removes the view and both receivers. isShow() reads
 * settings, the pro-unlock state and an optional UpgradeBannerModel, and updateBannerVisible,
 * setVisibility and checkForApply all decide through it. Subclasses override isShow to change the
 * rules.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.ProUnlockManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.view.SimpleAnimationListener;

public class ShopNotifyControllerOnlyPro {


    /**
     * The inflated banner root; null until show() runs, which setVisibility checks for.
     */
    private ViewGroup onlyProLayout;
    private ViewGroup centerLayout;
    private View onlyProText;
    protected BaseActivity context;

    public ShopNotifyControllerOnlyPro() {
    }

    // Re-clicks the button once the activity resumes, if a subscription was bought meanwhile.
    private void bindForReapply(View button) {
        if (button == null) {
            return;
        }
        if (button.getContext() instanceof BaseActivity) {
            final View fButton = button;
            final BaseActivity activity = (BaseActivity) button.getContext();
            activity.addOnActivityResumeListener(new EditActivity.OnActivityResumeListener() {
                @Override
                public void onResume() {
                    try {
                        if (fButton == null) {
                            return;
                        }
                        activity.removeOnActivityRssumeListener(this);
                        if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                            fButton.performClick();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.edit_filters_share_for_filter_no_instagramm_error_dialog_ok, null);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void bindViews(ViewGroup baseLayout) {
        onlyProText = baseLayout.findViewById(R.id.edit_single_pro_text);
        context = (BaseActivity) baseLayout.getContext();
        startProAnimation(baseLayout);
        // A tap anywhere on the banner opens the short subscription screen.
        onlyProLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProBanner();
            }
        });
    }

    private void showProBanner() {

        // Skips calls made before show() has set the activity.
        if (context == null) {
            return;
        }

        SubscriptionActivity.Companion.show(context, GoogleAnalyticsUtils.getInstance().getScreen(), SubscriptionActivity.Companion.getSTART_MODE_SHORT());
    }

    private void startProAnimation(ViewGroup baseLayout) {

        // Both guards let bindViews carry on when the label or layout is missing.
        if (onlyProText == null) { return; }
        if (baseLayout == null) { return; }

        // Restarts the animation when it ends, so it loops.
        SimpleAnimationListener animationListener = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onlyProText.startAnimation(animation);
            }
        };
        Animation sequentialButtonAnimation = AnimationUtils.loadAnimation(baseLayout.getContext(), R.anim.pro_baner_new);
        sequentialButtonAnimation.setAnimationListener(animationListener);
        onlyProText.setAnimation(sequentialButtonAnimation);

    }

    /**
     * Removes the banner when the pro-button update broadcast arrives and a subscription is
     * active.
     */
    private BroadcastReceiver pruButtonUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                hide();
            }
        }
    };

    /**
     * Returns true when the banner would not show, letting the caller go ahead; otherwise returns
     * false and posts to the main thread a task that binds the view for a re-click on resume and
     * opens the subscription screen. The posted task runs after this method has returned.
     */
    public boolean checkForApply(final View view) {
        if (isShow(context)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bindForReapply(view);
                    showProBanner();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Recomputes visibility on either the upgrade-purchased or the pro-button update action;
     * registered in show().
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBannerVisible();
        }
    };

    /**
     * Removes the banner and unregisters upgradeProPurchasedReceiver inside the try, then
     * unregisters the other receiver outside it so that is still tried when an earlier step
     * throws.
     */
    public void hide() {
        try {

            if (centerLayout != null) {
                if (onlyProLayout != null) {
                    centerLayout.removeView(onlyProLayout);
                }
            }

            if (context != null) {
                context.unregisterReceiver(upgradeProPurchasedReceiver);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        unregisterReceiver();
    }

    /**
     * Checks in order and returns at the first match: hidden when pro filters are not paid, when
     * everything is free, or when the pro version is unlocked; after that a missing model means
     * show, and a present model hides the banner when its isShow is false or any of isByedAll,
     * isBuyed, isDisabled or isInstalledAndFreeAll is true. With pro filters paid, not all free,
     * no pro version and a null model, the result is true.
     */
    protected boolean isShow(Context context) {

        SettingsApp app = InitDI.Companion.injectSettingsApp();
        UpgradeBannerModel model = app.getUpgradeBannerModel();
        app.getSharingsCount();
        app.getUpgradeBannerShows();
        boolean onlyPro = app.getProFiltersPaid();
        boolean allFree = app.isAllFree();

        if (!onlyPro) { return false; }
        if (allFree) { return false; }
        if (new ProUnlockManager(context).isProVersion()) { return false; }
        if (model == null) { return true; }
        if (!model.isShow()) { return false; }
        if (model.isByedAll()) { return false; }
        if (model.isBuyed()) { return false; }
        if (model.isDisabled()) { return false; }
        if (model.isInstalledAndFreeAll(context)) { return false; }
        return true;
    }

    protected void registerReceiver() {
        context.registerReceiver(pruButtonUpdateReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
    }

    protected void unregisterReceiver() {
        try {
            context.unregisterReceiver(pruButtonUpdateReceiver);
        } catch (Throwable e) {e.printStackTrace();}
    }

    /**
     * Honours VISIBLE only while isShow() still holds; any other value, or a failed check, hides
     * the banner. Does nothing before show().
     */
    public void setVisibility(int visibility) {
        if (onlyProLayout != null) {
            if (visibility == View.VISIBLE && isShow(context)) {
                onlyProLayout.setVisibility(View.VISIBLE);
            } else {
                onlyProLayout.setVisibility(View.GONE);
            }
        }
    }

    public void show(FrameLayout centerLayout) {
        context = (EditActivity)centerLayout.getContext();
        this.centerLayout = centerLayout;
        // Inflated with no parent, so the params below decide its size when it is added.
        this.onlyProLayout = (ViewGroup) LayoutInflater.from(centerLayout.getContext()).inflate(R.layout.view_edit_pro, null);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        centerLayout.addView(onlyProLayout, params);
        bindViews(onlyProLayout);

        // Registration errors are caught so the banner still gets its visibility set below.
        try {
            IntentFilter filter = new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED");
            filter.addAction("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON");
            context.registerReceiver(upgradeProPurchasedReceiver, filter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Sets the first visibility before any broadcast arrives.
        updateBannerVisible();

        registerReceiver();
    }

    /**
     * Applies isShow() to the banner; needs onlyProLayout from show().
     */
    private void updateBannerVisible() {

        final boolean isShow = isShow(context);
        Log.e("tatt", "updateBannerVisible isShow=" + isShow);

        if(isShow) {
            onlyProLayout.setVisibility(View.VISIBLE);
        } else {
            onlyProLayout.setVisibility(View.GONE);
        }
    }
}
