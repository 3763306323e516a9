/*
 * Shows a banner, inflated into a given FrameLayout, that offers to unlock a filter pack either by
 * buying it through an in-app BuyHelper or by sharing the launcher icon to a social app. show()
 * inflates and attaches the layout, bindViews wires the button, the only-pro layout and the
 * billing helper, and registerReceiver listens for pro-button updates; hide() undoes all three. A
 * finished purchase or share updates the pack in settings and sends the PACK_BY broadcast. The
 * fields context, buyHelper and filterPackTemp are shared across these steps, so show() has to run
 * before buyPack, shareInstagram or onActivityResult.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.view.SimpleAnimationListener;

import java.io.IOException;

/**
 * Serves both as the click listener of its own button and as the activity-result listener
 * registered on the activity, so billing results reach buyHelper while the banner is attached.
 */
public class ShopNotifyController implements View.OnClickListener, EditActivity.OnActivityResultListener {

    /**
     * Receives clicks on the main button; while it is null, clicks do nothing.
     */
    private OnShopNotifyClickListener onShopNotifyClickListener;
    protected ViewGroup baseLayout;
    private FrameLayout centerLayout;
    private View animationLayout;
    private View buttonView;
    private View onlyProLayout;
    private TextView promptText;
    private TextView buttonText;
    private View waiterView;
    private BuyHelper buyHelper;
    /**
     * The pack given to the last buyPack call, held until BuyHelperInner reports success or
     * failure; null means this banner has no pending purchase.
     */
    private Object filterPackTemp;
    protected BaseActivity context;
    /**
     * The running share-image task; while it is non-null, further share requests are ignored.
     */
    private AsyncTask<Void, Void, Object> instagramSaver;
    private View onlyProText;

    public ShopNotifyController() {
    }

    /**
     * Picks the first installed app in the order instagram, facebook, twitter and shares to it;
     * with only twitter installed, the first two checks fail and the image goes to twitter. With
     * none of them installed an error dialog is shown instead.
     */
    public void shareInstagram(Object anyPack) {
        if (Utils.isInstalled(context, "instagram")) {
            startSaveSocialNet(anyPack, "instagram");
        } else if (Utils.isInstalled(context, "facebook")) {
            startSaveSocialNet(anyPack, "facebook");
        } else if (Utils.isInstalled(context, "twitter")) {
            startSaveSocialNet(anyPack, "twitter");
        } else {
            showErrorDialog(context.getString(R.string.edit_filters_share_for_filter_no_instagramm_app));
        }
    }

    // Re-clicks the button once the activity resumes, if a subscription was bought meanwhile.
    private void bindForReapply(View button) {
        if (button == null) {
            return;
        }
        // Only a BaseActivity can hold resume listeners, so buttons in any other context are not
        // bound.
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

                        // The listener removes itself on the first resume, so it runs at most once
                        // per bind, whether or not a subscription is found.
                        activity.removeOnActivityRssumeListener(this);

                        if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                            // Simulates a tap so the button's own click handler runs again now
                            // that a subscription is active.
                            fButton.performClick();
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows a dialog with the message and a single dismiss button; any failure while building or
     * showing it is caught and printed so the caller carries on.
     */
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

    /**
     * Shows the generic share-error string, whichever throwable or null was passed.
     */
    private void showErrorDialog(Throwable throwable) {
        showErrorDialog(context.getString(R.string.edit_filters_share_for_filter_no_instagramm_error_dialog_error));
    }

    /**
     * Saves the launcher icon to a file off the main thread, then shares it to packageName. The
     * background step returns a Uri on success, the IOException when saving fails, or null when
     * the drawable is not a bitmap or no path comes back; onPostExecute routes both error cases to
     * the error dialog.
     */
    private void startSaveSocialNet(final Object anyPack, final String packageName) {
        // Returns early while a save is running, so repeated taps start one task.
        if (instagramSaver != null) {
            return;
        }

        showWaiter();
        instagramSaver = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                Drawable d = context.getResources().getDrawable(R.drawable.ic_launcher);
                if (d instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();

                    String path;
                    try {
                        path = Utils.saveBitmap(bitmap, context);
                    } catch (IOException e) {
                        return e;
                    }

                    if (path != null) {
                        return Uri.parse(path);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {
                // Cleared before anything else so the guard in startSaveSocialNet admits the next
                // share.
                instagramSaver = null;
                hideWaiter();

                // Null and Throwable results both end in the error dialog.
                if (obj instanceof Throwable || obj == null) {
                    showErrorDialog((Throwable) obj);
                    return;
                }
                if (obj instanceof Uri) {
                    Uri uri = (Uri) obj;

                    String subject = context.getString(R.string.edit_filters_share_for_filter_title);
                    String text = context.getString(R.string.edit_filters_share_for_filter_text);
                    Utils.share(packageName, subject, text, uri, context);
                    // After sharing, the pack is marked as shared and the banner is removed.
                    onInstagramShared(anyPack);
                    hide();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the banner's child views, takes the activity from the layout's context and creates
     * the billing helper; the other methods read the fields set here.
     */
    protected void bindViews(ViewGroup baseLayout) {

        onlyProLayout = baseLayout.findViewById(R.id.edit_single_pro_layout);
        onlyProText = baseLayout.findViewById(R.id.edit_single_pro_text);

        // The layout must come from a BaseActivity context, or this cast throws.
        context = (BaseActivity) baseLayout.getContext();
        animationLayout = baseLayout.findViewById(R.id.shop_notify_layout_animation);
        waiterView = baseLayout.findViewById(R.id.shop_notify_waiter);
        buttonText = baseLayout.findViewById(R.id.shop_notify_button_text);
        buttonView = baseLayout.findViewById(R.id.shop_notify_load);
        promptText = baseLayout.findViewById(R.id.shop_notify_text);
        buttonView.setOnClickListener(this);
        hideWaiter();

        // Registered so billing responses reach onActivityResult while the banner is attached;
        // hide() removes it.
        context.addOnActivityResult(this);
        buyHelper = new BuyHelperInner(context);
        buyHelper.onCreate();

        hideWaiter();

        // In only-pro mode the purchase row is hidden and the looping pro label takes its place,
        // opening the subscription screen on tap; otherwise the pro layout is hidden.
        if (InitDI.Companion.injectSettingsApp().getOnlyPro()) {

            startProAnimation(baseLayout);
            animationLayout.setVisibility(View.GONE);

            onlyProLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProBanner();
                }
            });

        } else {
            onlyProLayout.setVisibility(View.GONE);
        }

    }

    /**
     * In only-pro mode the subscription screen opens instead of a purchase; otherwise the pack is
     * kept in filterPackTemp and the billing flow starts behind the waiter. Either way, bindButton
     * is clicked again on the next resume if a subscription has appeared.
     */
    public void buyPack(Object anyPack, String anyPackSystemName, View bindButton) {

        if (InitDI.Companion.injectSettingsApp().getOnlyPro()) {
            showProBanner();
        } else {
            showWaiter();
            filterPackTemp = anyPack;
            buyHelper.buyPackage(anyPackSystemName);
        }
        bindForReapply(bindButton);
    }

    public View getBaseLayout() {
        return baseLayout;
    }

    /**
     * Detaches the banner, shuts down the billing helper and drops the result listener, each step
     * null-checked and its errors printed; the receiver is unregistered outside the try so that
     * happens even when an earlier step throws.
     */
    public void hide() {
        try {

            if (centerLayout != null) {
                if (baseLayout != null) {
                    centerLayout.removeView(baseLayout);
                }
            }

            if (buyHelper != null) {
                buyHelper.onDestroy();
            }

            if (context != null) {
                context.removeOnActivityResult(this);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        unregisterReceiver();
    }

    /**
     * Swaps the progress view back for the button; does nothing until bindViews has found both
     * views.
     */
    public void hideWaiter() {
        if (waiterView == null || buttonView == null) {
            return;
        }
        waiterView.setVisibility(View.GONE);
        buttonView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        buyHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (onShopNotifyClickListener != null) {
            onShopNotifyClickListener.onShopNotifyClick();
        }
    }

    /**
     * Handles only FilterPack: the share flag is cleared, the pack is saved through settings, and
     * PACK_BY is broadcast so listeners can pick up the change; other types are ignored.
     */
    protected void onInstagramShared(Object anyPack) {
        if (anyPack instanceof FilterPack) {
            FilterPack filterPack = (FilterPack) anyPack;
            filterPack.setForShare(false);
            InitDI.Companion.injectSettingsApp().updateFilterPack(filterPack);
            context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
        }
    }

    private void  showProBanner() {
        SubscriptionActivity.Companion.show(context, GoogleAnalyticsUtils.getInstance().getScreen(), SubscriptionActivity.Companion.getSTART_MODE_SHORT());
    }

    private void startProAnimation(ViewGroup baseLayout) {

        // Restarts the animation when it ends, so it loops.
        SimpleAnimationListener animationListener = new SimpleAnimationListener() {
            @Override public void onAnimationEnd(Animation animation) { onlyProText.startAnimation(animation); }
        };
        Animation sequentialButtonAnimation = AnimationUtils.loadAnimation(baseLayout.getContext(), R.anim.pro_baner_new);
        sequentialButtonAnimation.setAnimationListener(animationListener);
        onlyProText.setAnimation(sequentialButtonAnimation);

    }

    /**
     * Applies a purchase only to a FilterPack, and only when a purchase object arrived and
     * PurchaseManager reports the pack's system name as bought, or when a subscription is active.
     * It then logs the event, clears the try flag, sends item analytics, stores the pack and
     * broadcasts PACK_BY.
     */
    protected void onPurchased(Object anyPack, Purchase purchase) {
        boolean isFilterPack = anyPack instanceof FilterPack;

        if (isFilterPack && ((purchase != null && new PurchaseManager(context).isPurchased(((FilterPack)anyPack).getSystemName())) || InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased())) {
            Utils.googleActionSend("filterspack", "buy", "from_banner", context);

            FilterPack filterPack = (FilterPack) anyPack;
            filterPack.setTryPack(false);

            if (isFilterPack) {
                Utils.googleItemSend(context, purchase.getOrderId(), purchase.getSku(), purchase.getSku(), "filter", filterPack.getPriceValue(), 1L, filterPack.getPriceCurrencyCode(), GoogleAnalyticsUtils.getInstance(context).getScreen() );
            }

            InitDI.Companion.injectSettingsApp().updateFilterPack(filterPack);
            context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));

        }
    }


    /**
     * Removes the banner when the pro-button update broadcast arrives and a subscription is
     * active; without a subscription the banner stays.
     */
    private BroadcastReceiver pruButtonUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
                hide();
            }
        }
    };

    protected void registerReceiver() {
        // Registered from show() and unregistered from hide().
        context.registerReceiver(pruButtonUpdateReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
    }

    protected void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws, so the error is caught and
            // printed.
            context.unregisterReceiver(pruButtonUpdateReceiver);
        } catch (Throwable e) {e.printStackTrace();}
    }

    public void setButtonText(String text) {
        if (buttonText != null) {
            buttonText.setText(text);
        }
    }

    public void setOnShopNotifyClickListener(OnShopNotifyClickListener onShopNotifyClickListener) {
        this.onShopNotifyClickListener = onShopNotifyClickListener;
    }

    public void setPromptText(String promptText) {
        this.promptText.setText(promptText);
    }

    /**
     * Inflates the banner, adds it across the top of centerLayout, then binds views and registers
     * the receiver. centerLayout must belong to an EditActivity, or the cast throws.
     */
    public void show(FrameLayout centerLayout) {
        context = (EditActivity)centerLayout.getContext();
        this.centerLayout = centerLayout;
        // Inflated with no parent, so the layout params set below decide its size when it is
        // added.
        this.baseLayout = (ViewGroup) LayoutInflater.from(centerLayout.getContext()).inflate(R.layout.view_edit_filter_share_instagram, null);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        centerLayout.addView(baseLayout, params);
        bindViews(baseLayout);
        registerReceiver();
    }

    /**
     * Plays the deny animation on the animated body; does nothing before bindViews, and errors
     * while loading the animation are caught and printed.
     */
    public void showDenay() {
        try {
            if (animationLayout != null) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.denay);
                animationLayout.startAnimation(anim);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the button behind a progress view while purchase or share work runs; hideWaiter
     * reverses it.
     */
    public void showWaiter() {
        if (waiterView == null || buttonView == null) {
            return;
        }
        waiterView.setVisibility(View.VISIBLE);
        buttonView.setVisibility(View.GONE);
    }


    /**
     * Implemented by the owner to react to the banner's main button.
     */
    public interface OnShopNotifyClickListener {
        public void onShopNotifyClick();
    }

    /**
     * Routes billing callbacks back into the controller: on success the pending pack is applied
     * and the banner closed, and on failure the pending pack is dropped. filterPackTemp is cleared
     * on both paths, so a later result without a new buyPack leaves packs unchanged.
     */
    private class BuyHelperInner extends BuyHelper {
        public BuyHelperInner(AppCompatActivity context) {
            super(context);
        }

        @Override
        protected void onPurchaseApplay(Purchase purchase) {
            super.onPurchaseApplay(purchase);
            hideWaiter();
            // A success with no pending pack only hides the waiter.
            if (filterPackTemp != null) {
                onPurchased(filterPackTemp, purchase);
                hide();
            }
            filterPackTemp = null;
        }

        @Override
        protected void onPurchaseFailed(Purchase purchase) {
            hideWaiter();
            filterPackTemp = null;
            super.onPurchaseFailed(purchase);
        }
    }
}
