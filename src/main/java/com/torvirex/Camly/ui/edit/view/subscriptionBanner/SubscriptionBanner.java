/*
 * Shows an upsell banner for non-subscribers at the top of an edit screen's frame, and sends taps
 * on it to the subscription screen. show inflates the banner, binds its click and looping
 * animation, registers two broadcast receivers and sets visibility from the subscription state.
 * hide removes the view and unregisters both receivers, so each show should be paired with a hide.
 * checkForApply lets other controls gate an action on the subscription, and replays the original
 * tap when the activity resumes after a purchase.
 */
package com.torvirex.Camly.ui.edit.view.subscriptionBanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.view.SimpleAnimationListener;

public class SubscriptionBanner {

    /**
     * Set in show and again in bindViews from the inflated view's context; used to register
     * receivers and to open the subscription screen.
     */
    protected BaseActivity context;
    private ViewGroup onlyProLayout;
    private ViewGroup centerLayout;
    private View onlyProText;


    public void show(FrameLayout centerLayout) {
        // The cast means the frame must belong to an EditActivity; otherwise a ClassCastException
        // is thrown before anything is added.
        context = (EditActivity) centerLayout.getContext();
        this.centerLayout = centerLayout;

        // Inflated with no parent, so the layout params passed to addView below are the ones that
        // apply.
        onlyProLayout = (ViewGroup) LayoutInflater.from(centerLayout.getContext()).inflate(R.layout.view_edit_pro, null);
        centerLayout.addView(onlyProLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        bindViews(onlyProLayout);

        // Registration failures are only logged, so the banner still appears even if it will not
        // react to these broadcasts.
        try {
            IntentFilter upgradeProPurchasedFilter =
                    new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED");
            // Either a purchase broadcast or a pro-button update makes this receiver recompute
            // visibility.
            upgradeProPurchasedFilter.addAction("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON");
            context.registerReceiver(upgradeProPurchasedReceiver, upgradeProPurchasedFilter);
        }catch (Throwable e) {
            e.printStackTrace();
        }

        // Must run after bindViews because it dereferences onlyProLayout.
        updateBannerVisible();
        // Registers a second receiver, for the update action only; that one removes the banner
        // entirely once a subscription is purchased.
        registerReceiver();
    }

    public void hide() {
        try {
            // These null checks let hide be called before show without failing on the view
            // removal; unregistering a receiver that was never registered throws, and the catch
            // only logs it.
            if (centerLayout != null && onlyProLayout != null) {
                centerLayout.removeView(onlyProLayout);
            }
            if (context != null) {
                context.unregisterReceiver(upgradeProPurchasedReceiver);
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
        // Kept outside the try above so it still runs if removing the view or the first unregister
        // throws.
        unregisterReceiver();
    }

    private void bindViews(ViewGroup viewGroup) {
        onlyProText = viewGroup.findViewById(R.id.edit_single_pro_text);

        // Overwrites the field set in show with the same activity, cast to the base type.
        context = (BaseActivity) viewGroup.getContext();
        startProAnimation(viewGroup);

        onlyProLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProBanner();
            }
        });
    }

    /**
     * Returns true when the caller may go ahead because a subscription is purchased. Otherwise it
     * returns false at once and, on a later main-loop turn, arms a one-time replay of v's click
     * and opens the subscription screen. Example: a non-subscriber taps a pro control and gets
     * false. They then buy, and when the activity resumes, v.performClick() runs the action again.
     */
    public boolean checkForApply(View v) {
        if (isShow(context)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bindForReapply(v);
                    showProBanner();
                }
            });
            return false;
        }
        return true;
    }

    private void bindForReapply(final View v) {
        if (v == null) return;
        // Only a BaseActivity supports resume listeners, so views in any other context get no
        // replay.
        if (!(v.getContext() instanceof BaseActivity)) return;

        final BaseActivity baseActivity = (BaseActivity) v.getContext();

        baseActivity.addOnActivityResumeListener(
                new EditActivity.OnActivityResumeListener() {
                    @Override
                    public void onResume() {
                        try {
                            if (v == null) return;
                            // Removed on the first resume whether or not a purchase happened, so
                            // declining the purchase does not leave the replay armed.
                            baseActivity.removeOnActivityRssumeListener(this);
                            if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                                v.performClick();
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
        );

    }

    private void showProBanner() {
        if (context == null) return;

        // Passes the screen name currently recorded by analytics and the short start mode.
        SubscriptionActivity.Companion.show(context, GoogleAnalyticsUtils.getInstance(context).getScreen(),
                SubscriptionActivity.Companion.getSTART_MODE_SHORT());

    }

    /**
     * Unlike upgradeProPurchasedReceiver, this one calls hide, which removes the banner and
     * unregisters both receivers, so after a purchase the banner stops listening.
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
     * The argument is not consulted here; the banner shows exactly when no subscription is
     * purchased, and subclasses can override this rule.
     */
    protected boolean isShow(Context context) {
        return !InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased();
    }

    /**
     * Requires context to be set, so it is only called from show.
     */
    protected void registerReceiver() {
        context.registerReceiver(pruButtonUpdateReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
    }

    protected void unregisterReceiver() {
        try {
            context.unregisterReceiver(pruButtonUpdateReceiver);
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void startProAnimation(final ViewGroup viewGroup) {
        // Both are required: the text view is what animates, and the group supplies the context
        // for loading the animation.
        if (onlyProText == null) return;
        if (viewGroup == null) return;

        // Restarts the animation each time it ends so the label keeps animating
        SimpleAnimationListener animationListener = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                onlyProText.startAnimation(animation);
            }
        };

        Animation proAnimation = AnimationUtils.loadAnimation(viewGroup.getContext(), R.anim.pro_baner_new);
        proAnimation.setAnimationListener(animationListener);
        // Attached rather than started here; each time it ends, the listener above replays it with
        // startAnimation.
        onlyProText.setAnimation(proAnimation);
    }

    /**
     * Only toggles visibility, leaving the banner in the layout so it can reappear if the
     * subscription state changes back.
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBannerVisible();
        }
    };

    private void updateBannerVisible() {
        if (isShow(context)) {
            onlyProLayout.setVisibility(View.VISIBLE);
        }
        else {
            onlyProLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Lets the host hide the banner, but a request for VISIBLE is honoured only while isShow is
     * true. Any other value maps to GONE, so INVISIBLE is never used.
     */
    public void setVisibility(int visibility) {
        if (onlyProLayout != null) {
            if (visibility == View.VISIBLE && (isShow(context))) {
                onlyProLayout.setVisibility(View.VISIBLE);
            }
            else {
                onlyProLayout.setVisibility(View.GONE);
            }
        }
    }
}
