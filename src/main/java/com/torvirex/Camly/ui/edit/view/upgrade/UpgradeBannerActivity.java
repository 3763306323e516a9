/*
 * Activity that shows a "pro upgrade" offer built from the banner model kept in settings. It
 * decides whether a timed sale applies, then fills in the prices, discount, countdown, image and
 * the one action button that fits. A buy goes through the inner billing helper. Its success
 * handler logs analytics, saves the bought SKU in the model and runs the install step through
 * UpgradeBannerManager. onCreate must set settingsApp and buyHelper before setViews, and setViews
 * sets isSaleTimerExist, which the screen name, prices and product id depend on. The static show
 * method never opens this activity; it routes to SubscriptionActivity instead.
 */
package com.torvirex.Camly.ui.edit.view.upgrade;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.managers.scheduler.ScheduleManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.pro_baner.ProImagesCacher;
import com.torvirex.Camly.ui.share.ShareActivityBase;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Purchase;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.NumberFormat;
import java.util.Currency;

public class UpgradeBannerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Broadcast action sent at the end of a successful purchase in BuyHelperImpl.
     */
    public static final String UPGRADE_PRO_PURCHASED = "com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED";

    /**
     * Read from the launch intent by name; in analytics the name is sent with underscores removed,
     * so new_ becomes "new".
     */
    public enum StartType {
        button, share, push, new_
    }

    private static final String KEY_START_TYPE = "start_type";
    private TextView title;
    private View timerLayout;
    private TextView timer;
    private ImageView imageView;
    private TextView percentTop;
    private TextView buyButton;
    private TextView priceSubItems;
    private TextView percentBottom;
    private TextView expiresIn;
    private TextView installButton;
    private View topLayout;
    private View waiterView;
    private View baseLayout;
    private View installedButton;

    private UpgradeBannerModel model;
    private BuyHelperImpl buyHelper;
    private SettingsApp settingsApp;
    private String previousScreen;
    private boolean isSaleTimerExist = false;
    /**
     * Stays share when the intent carries no start type.
     */
    private StartType startType = StartType.share;

    /**
     * Created on the main thread in onCreate; drives the countdown by reposting timerRunnable.
     */
    private Handler timerHandler;

    @Override
    public void finish() {
        // Turning off the exit animation pairs with the zero transition set at the top of
        // onCreate.
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_banner);

        title = (TextView) findViewById(R.id.title);
        timerLayout = findViewById(R.id.timer_layout);
        timer = (TextView) findViewById(R.id.timer);
        imageView = (ImageView) findViewById(R.id.imageView);
        percentTop = (TextView) findViewById(R.id.percent_top);
        buyButton = (TextView) findViewById(R.id.buy_button);
        priceSubItems = (TextView) findViewById(R.id.price_sub_items);
        percentBottom = (TextView) findViewById(R.id.percent_bottom);
        installButton = (TextView) findViewById(R.id.install_button);
        waiterView = findViewById(R.id.waiter);
        baseLayout = findViewById(R.id.baseLayout);
        installedButton = findViewById(R.id.installedButton);
        topLayout = findViewById(R.id.topLayout);
        expiresIn = (TextView) findViewById(R.id.expires_in);

        timerHandler = new Handler();

        // settingsApp and buyHelper must exist before setViews, which reads the model from
        // settings and may hand the billing helper a purchase.
        settingsApp = InitDI.Companion.injectSettingsApp();
        buyHelper = new BuyHelperImpl(this);
        buyHelper.onCreate();

        // If setViews finishes the activity because no model is stored, the start type and screen
        // tracking below still run.
        setViews();
        updateStartType();

        GoogleAnalyticsUtils instance = GoogleAnalyticsUtils.getInstance(this);
        previousScreen = instance.getScreen();

        // isSaleTimerExist has already been set by setViews at this point, so the sale screen name
        // is reported only while the countdown is shown.
        instance.trackScreen(isSaleTimerExist ? "android.camly.ui.banner.ProSale" : "android.camly.ui.banner.Pro");
    }

    @Override
    protected void onDestroy() {
        // Without this the runnable keeps posting itself every 100 ms after the activity is gone.
        timerHandler.removeCallbacks(timerRunnable);
        buyHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * With no currency code the raw double is returned, e.g. 4.99 gives "4.99". Otherwise the
     * amount is formatted in the default locale with that currency, e.g. 4.99 and "USD" in a US
     * locale gives "$4.99".
     */
    private String formatePrice(double price, String currencyCode) {
        if (TextUtils.isEmpty(currencyCode)) {
            return price + "";
        }

        Currency currency = Currency.getInstance(currencyCode);

        if (currency == null) {
            return currencyCode + price;
        }

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);
        return numberFormat.format(price);
    }

    /**
     * Returns without action for a null context, when everything or all products are free, or when
     * a subscription is already bought. From a share screen it passes the current analytics screen
     * and the after-save start mode.
     */
    public static final void show(UpgradeBannerActivity.StartType type, Context context) {

        if (context == null) {
            return;
        }

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

        if (settingsApp.isAllFree()) {
            return;
        }

        if (settingsApp.isProductsFree()) {
            return;
        }

        if (InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased()) {
            return;
        }

        if (context instanceof ShareActivityBase) {
            SubscriptionActivity
                    .Companion
                    .show(context, GoogleAnalyticsUtils.getInstance().getScreen(), SubscriptionActivity.Companion.getSTART_MODE_AFTER_SAVE());
        } else {
            SubscriptionActivity.Companion.show(context);
        }
    }

    /**
     * Unlike show, this does not check for an active subscription. The settings flag chooses the
     * newer banner activity or this one, and the start type is always push.
     */
    public static void showFromPush(Context context) {

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

        if (settingsApp.isAllFree()) {
            return;
        }

        if(settingsApp.isProductsFree()){
            return;
        }

        Intent intent = null;

        if (settingsApp.getNewProBannerVisible()) {
            intent = new Intent(context, NewUpgradeBannerActivity.class);
        } else {
            intent = new Intent(context, UpgradeBannerActivity.class);
        }

        StartType button = StartType.push;

        if (button != null) {
            intent.putExtra(KEY_START_TYPE, button.toString());
        }

        // NEW_TASK is needed because the context need not be an activity. CLEAR_TOP brings back an
        // existing instance and clears whatever is above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    private void setViews() {
        model = settingsApp.getUpgradeBannerModel();

        if (model == null) {
            finish();
            return;
        }

        // Once a sale has run past its duration, the start time is reset and the show count is set
        // back to 1, and both are persisted. The sale can then run again only when that count
        // reaches the threshold.
        if (isSaleEnd()) {
            model.setSaleStartTime(0);
            settingsApp.setUpgradeBannerModel(model);
            settingsApp.setUpgradeBannerShows(1);
        }

        isSaleTimerExist = isSaleTimerShow();

        if (model.isBuyed()) {
            isSaleTimerExist = false;
        }

        // The first time a sale is shown, the start time is stamped and saved, so the countdown
        // carries on across later launches instead of restarting.
        if (isSaleTimerExist) {
            if (model.getSaleStartTime() <= 0) {
                model.setSaleStartTime(System.currentTimeMillis());
                settingsApp.setUpgradeBannerModel(model);
            }
        }

        // The button calls run in order and the last one wins: buy by default, install if the pro
        // item or everything is bought, installed if the bundles are installed and free.
        showBuyButton();

        if (model.isBuyed()) {
            showInstallButton();
        }

        if (model.isByedAll()) {
            showInstallButton();
        }

        if (model.isInstalledAndFreeAll(this)) {
            showInstalledButton();
        }

        String salePercent = getSalePercent();
        percentTop.setText(salePercent);
        percentBottom.setText(salePercent);
        double priceSubItems = model.getPriceSubItems();

        // In only-pro mode the comparison price is twice the upgrade price, e.g. 2.99 gives 5.98,
        // matching getSalePercent.
        if (settingsApp.getOnlyPro()) {
            priceSubItems = model.getPriceUpgrade() * 2;
        }

        String price = formatePrice(priceSubItems, model.getCurrency());
        this.priceSubItems.setText(price);

        // The buy button shows the sale price only while the sale countdown is active.
        price = formatePrice(isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade(), model.getCurrency());
        String string = String.format(getString(R.string.upgrade_bunner_buy_button), price);
        buyButton.setText(string);
        buyButton.setOnClickListener(this);

        installButton.setOnClickListener(this);

        timerLayout.setVisibility(isSaleTimerExist ? View.VISIBLE : View.GONE);

        if (isSaleTimerExist) {
            // One direct run sets the text at once and starts the 100 ms repost loop.
            timerRunnable.run();
            timerLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upgrade_down));
        }

        baseLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upgrade_scale));

        ProImagesCacher proImagesCacher = BaseApplication.getInstance().getProImagesCacher();

        // A locally cached copy is tried first, and if decoding it fails the remote URL is loaded
        // instead. displayOptions shows the fallback drawable if that also fails.
        if (proImagesCacher.isFileExist(model.getUrl())) {
            ImageLoader.getInstance().displayImage(proImagesCacher.getImageCacheUri(model.getUrl()), imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ImageLoader.getInstance().displayImage(model.getUrl(), imageView, displayOptions);
                }
            });
        } else {
            ImageLoader.getInstance().displayImage(model.getUrl(), imageView, displayOptions);
        }

        formateTitle();

        expiresIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        expiresIn.setText(expiresIn.getText());

    }

    /**
     * Both conditions must hold: the banner has been shown at least the threshold number of times,
     * and either no sale has started or less than the duration (given in seconds) has passed. E.g.
     * duration 3600 and a start 30 minutes ago gives 1,800,000 < 3,600,000 ms, so the sale shows.
     */
    private boolean isSaleTimerShow() {

        boolean forTimesResult = settingsApp.getUpgradeBannerShows() >= model.getShowsBeforeSaleValue();
        boolean forTimerResult = (System.currentTimeMillis() - model.getSaleStartTime()) < (model.getSaleDurationValue() * 1000) || model.getSaleStartTime() <= 0;

        return forTimesResult && forTimerResult;
    }

    /**
     * A sale that never started has not ended. The elapsed check is strict, so at exactly the
     * duration neither this nor isSaleTimerShow is true.
     */
    private boolean isSaleEnd() {
        if (model.getSaleStartTime() <= 0) {
            return false;
        }

        boolean forTimesResult = settingsApp.getUpgradeBannerShows() >= model.getShowsBeforeSaleValue();
        boolean forTimerResult = (System.currentTimeMillis() - model.getSaleStartTime()) > (model.getSaleDurationValue() * 1000);

        return forTimesResult && forTimerResult;
    }

    /**
     * Discount of the current price against the comparison price, rounded to a multiple of 5. E.g.
     * comparison 10.00 and sale 3.49 gives 65.1, /5 = 13.02, rounded 13, ×5 = "65%". If either
     * price is not positive, only "%" is returned.
     */
    private String getSalePercent() {

        double salePrice;

        if (isSaleTimerExist) {
            salePrice = model.getPriceUpgradeSale();
        } else {
            salePrice = model.getPriceUpgrade();
        }

        double subItemsPrice = model.getPriceSubItems();

        if (settingsApp.getOnlyPro()) {
            subItemsPrice = model.getPriceUpgrade() * 2;
        }

        String salePercent = "";

        if (subItemsPrice > 0 && salePrice > 0) {
            // discount rounded to the nearest multiple of 5
            salePercent = Math.round((subItemsPrice - salePrice) * 100.0 / subItemsPrice / 5) * 5 + "";
        }

        salePercent += "%";

        return salePercent;
    }

    /**
     * Text from resources with bold markup arrives as a SpannedString. Each bold span is copied
     * onto a SpannableString with a white colour over the same range, and plain text is set back
     * unchanged.
     */
    private void formateTitle() {
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        CharSequence text = title.getText();
        if (text instanceof SpannedString) {
            SpannedString s = (SpannedString) text;
            SpannableString ss = new SpannableString(text);

            int length = text.length();

            StyleSpan[] spans = s.getSpans(0, length, StyleSpan.class);

            for (StyleSpan css : spans) {

                if (css.getStyle() == Typeface.BOLD) {
                    int start = s.getSpanStart(css);
                    int end = s.getSpanEnd(css);

                    ss.setSpan(new ForegroundColorSpan(Color.WHITE), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }

            title.setText(ss);
        } else {
            title.setText(text);
        }
    }

    /**
     * Hides the banner body while the install runs. Success clears the pro button flag, saves the
     * model and broadcasts the update event before finishing. The end callback also finishes, so
     * the activity closes either way.
     */
    private void startInstall(boolean byed, String orderId) {

        baseLayout.setVisibility(View.GONE);

        UpgradeBannerManager manager = new UpgradeBannerManager(this);

        manager.install(isSaleTimerExist, byed, orderId);
        manager.setListener(new UpgradeBannerManager.Listener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadSucess() {

                // Saving after the change lets other screens that read the model from settings see
                // the hidden pro button.
                model.setProButtonShow(false);
                settingsApp.setUpgradeBannerModel(model);

                sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));

                finish();
            }

            @Override
            public void onLoadEnd() {

                finish();
            }
        });

    }

    /**
     * Reposts itself every 100 ms until onDestroy removes it, and keeps showing "00:00:00" once
     * the sale has expired.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            timer.setText(getSaleTimer());

            timerHandler.postDelayed(timerRunnable, 100);
        }
    };

    /**
     * Remaining time as zero-padded hours:minutes:seconds. E.g. 3,725,000 ms is 3725 s: 5 s, 62
     * min gives 2 min, 1 h, so "01:02:05". Hours are not wrapped, so 100 hours prints "100", and
     * zero or negative prints "00:00:00".
     */
    private String getSaleTimer() {
        long saleStartTime = model.getSaleStartTime();
        long now = System.currentTimeMillis();

        long endTime = saleStartTime + (model.getSaleDurationValue() * 1000);
        final long timerValue = endTime - now;

        if (timerValue <= 0) {
            return "00:00:00";
        } else {

            long timerSeconds = timerValue / 1000;
            final long seconds = timerSeconds % 60;
            long timerMinuts = timerSeconds / 60;
            final long minuts = timerMinuts % 60;
            final long hours = timerMinuts / 60;

            return String.format("%s:%s:%s",
                    hours < 10 ? "0" + hours : hours,
                    minuts < 10 ? "0" + minuts : minuts,
                    seconds < 10 ? "0" + seconds : seconds);
        }
    }

    /**
     * The extra must exactly match an enum constant name such as "push"; Enum.valueOf throws
     * IllegalArgumentException for any other non-empty string.
     */
    private void updateStartType() {

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(KEY_START_TYPE)) {
                String button = getIntent().getExtras().getString(KEY_START_TYPE);
                if (!TextUtils.isEmpty(button)) {
                    startType = StartType.valueOf(button);
                }
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the result first so it can finish a purchase flow it started.
        buyHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This and the three methods below keep exactly one of the four action views visible.
     */
    private void showBuyButton() {
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        waiterView.setVisibility(View.GONE);
    }

    private void showInstallButton() {
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.GONE);
    }

    private void showInstalledButton() {
        installedButton.setVisibility(View.VISIBLE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.GONE);
    }

    private void showWaiter() {
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // The spinner replaces the button until a BuyHelperImpl callback shows another state.
        // While the sale runs, the sale product id is bought.
        if (buyButton == v) {
            showWaiter();
            buyHelper.buyPackage(isSaleTimerExist ? model.getProduct_sale_id() : model.getProduct_id());
        }

        if (installButton == v) {
            // A plain install has no purchase behind it, so it passes false and no order id.
            startInstall(false, null);
        }

    }

    /**
     * Built as a field initializer, so it is ready before setViews uses it. It shows a transparent
     * placeholder while loading and the no-ads drawable on failure.
     */
    private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true)
            .cacheInMemory(true)
            .showImageOnLoading(new ColorDrawable(0))
            .showImageOnFail(R.drawable.upgrade_banner_noads)
            .extraForDownloader("initialLoadCollage")
            .build();

    /**
     * Every failure path puts the buy button back so the user can try again.
     */
    private class BuyHelperImpl extends BuyHelper {

        public BuyHelperImpl(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        protected void onFailedToCreateIabHelper(IabResult result) {
            showBuyButton();
        }

        @Override
        protected void onPurchaseApplay(Purchase purchase) {
            super.onPurchaseApplay(purchase);

            String orderId = purchase.getOrderId();

            // Logs the item under the "filter" category with a quantity of 1, at the price that
            // matches the product just bought.
            Utils.googleItemSend(
                    UpgradeBannerActivity.this,
                    orderId,
                    purchase.getSku(),
                    purchase.getSku(),
                    "filter",
                    isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade(),
                    1L,
                    model.getCurrency(),
                    GoogleAnalyticsUtils.getInstance(UpgradeBannerActivity.this).getScreen());

            GoogleAnalyticsUtils googleAnalyticsUtils = GoogleAnalyticsUtils.getInstance(UpgradeBannerActivity.this);

            // The analytics screen is briefly set to the one active before the banner opened, so
            // the upgrade action is credited to it, and then restored. Both swaps are skipped when
            // the value is empty.
            String screenTemp = googleAnalyticsUtils.getScreen();

            if (!TextUtils.isEmpty(previousScreen) && !TextUtils.isEmpty(screenTemp)) {
                googleAnalyticsUtils.setScreen(previousScreen);
            }

            Utils.googleActionSend("banner", "upgrade", startType.toString().replaceAll("_", ""), UpgradeBannerActivity.this);

            if (!TextUtils.isEmpty(screenTemp)) {
                googleAnalyticsUtils.setScreen(screenTemp);
            }

            // The SKU is recorded and the model saved before the bundles are marked bought and the
            // install starts, so any step that reads settings sees the purchase.
            model.addByed(purchase.getSku());
            InitDI.Companion.injectSettingsApp().setUpgradeBannerModel(model);

            UpgradeBannerManager.setBundlesBought(model, UpgradeBannerActivity.this);

            // The install button state is set first, then startInstall hides the whole body while
            // it runs.
            showInstallButton();
            startInstall(true, orderId);

            new ScheduleManager(UpgradeBannerActivity.this).updateSchedules();

            sendBroadcast(new Intent(UPGRADE_PRO_PURCHASED));
        }

        @Override
        protected void onPurchaseVerifyFailed(Purchase purchase) {
            showBuyButton();
        }

        @Override
        protected void onPurchaseFailed(Purchase purchase) {
            showBuyButton();
        }

    }
}
