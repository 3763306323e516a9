/*
 * Shows an upgrade offer for a pro package, optionally at a sale price with a live countdown, and
 * carries the user through purchase and install. onCreate binds the views, then setViews reads the
 * stored UpgradeBannerModel from SettingsApp, ends or starts the sale window, picks which action
 * button to show, fills in prices and percents, and starts the image pager. Tapping buy hands a
 * product id to the inner BuyHelperImpl. Its success callback records the SKU in the model, saves
 * it and calls startInstall, which runs UpgradeBannerManager and closes the screen when that
 * reports back. isSaleTimerExist is set only in setViews and decides sale versus regular pricing
 * everywhere else.
 */
package com.torvirex.Camly.ui.edit.view.upgrade;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.managers.scheduler.ScheduleManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.pro_baner.AutoscrollListener;
import com.torvirex.Camly.ui.pro_baner.IconPageIndicator;
import com.torvirex.Camly.ui.pro_baner.ProBannerAdapter;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Purchase;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

public class NewUpgradeBannerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extras key holding a StartType constant name; updateStartType turns it back with
     * StartType.valueOf, so the stored string must exactly match one of the enum names.
     */
    private static final String KEY_START_TYPE = "start_type";

    /**
     * Broadcast action sent after a successful purchase; receivers must register this exact
     * string.
     */
    public static final String UPGRADE_PRO_PURCHASED = "com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED";

    public NewUpgradeBannerActivity() {
    }

    private BuyHelperImpl buyHelper;
    private TextView title;
    private TextView timer;
    private View topLayout;
    private SettingsApp settingsApp;
    private UpgradeBannerModel model;

    private View baseLayout;

    private View timerLayout;
    private Handler timerHandler;

    private TextView percentTop;
    private TextView buyButton;
    private TextView priceSubItems;
    private TextView percentBottom;
    private TextView installButton;
    private TextView expiresIn;
    private View waiterView;
    private View installedButton;
    private ProBannerAdapter adapter;
    private ViewPager pagerView;
    private IconPageIndicator pagerIndicator;

    /**
     * True when the sale countdown applies to this showing. It selects the sale price in the
     * percent and button text, the sale product id on buy, the analytics screen name and the flag
     * passed to the install manager.
     */
    private boolean isSaleTimerExist = false;

    private String previousScreen;

    /**
     * Kept as share when the intent carries no start type. It is only read when sending the
     * purchase action event.
     */
    private StartType startType = StartType.share;

    /**
     * The purchase event strips underscores from the name, so new_ is reported as "new".
     */
    public enum StartType {button, share, push,new_}

    /**
     * Draws the countdown and reposts itself every 100 ms on timerHandler until onDestroy removes
     * it. It keeps running after the display reaches 00:00:00.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            timer.setText(getSaleTimer());
            timerHandler.postDelayed(this, 100);
        }
    };

    /**
     * Fills settingsApp and model only if they are still null, then closes the screen when there
     * are no images or not all of them are cached yet.
     */
    private void displayPagger() {
        pagerView = (ViewPager) findViewById(R.id.pager);
        pagerIndicator = (IconPageIndicator) findViewById(R.id.pager_indicator);
        if(settingsApp == null) settingsApp = InitDI.Companion.injectSettingsApp();
        if(model == null) model = settingsApp.getUpgradeBannerModel();

        List<String> images = model.getImages();
        if(images == null || images.size() == 0) {
            finish();
            return;
        }

        if(!BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(images)){
            finish();
            return;
        }

        adapter = new ProBannerAdapter(this);
        adapter.setImages(images);
        pagerView.setAdapter(adapter);
        pagerIndicator.setViewPager(pagerView);

        // Starts the pager near the middle of the int range so it can be swiped both ways.
        // Subtracting the remainder makes the start a multiple of the image count: with 4 images,
        // 1073741823 % 4 = 3, giving item 1073741820.
        int centralElement = Integer.MAX_VALUE / 2;
        int roundOffset = centralElement % images.size();
        int item = centralElement - roundOffset;

        pagerView.setCurrentItem(item);

        AutoscrollListener listener = new AutoscrollListener(pagerView);
        pagerIndicator.setOnPageChangeListener(listener);
    }

    /**
     * An empty currency code yields the bare number, for example "4.99". Otherwise the default
     * locale's currency format is used with the given currency.
     */
    private String formatePrice(double price, String currencyCode){
        if(TextUtils.isEmpty(currencyCode)) return "" + price;

        Currency currency = Currency.getInstance(currencyCode);
        if(currency == null) return currencyCode + price;

        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);
        return numberFormat.format(price);
    }

    /**
     * Fixes the title at 24dp and turns every bold span white. A styled string resource comes back
     * as a SpannedString, which cannot take new spans, so it is copied into a SpannableString that
     * keeps the old spans and accepts the colour spans.
     */
    private void formateTitle(){
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        CharSequence text = title.getText();
        if(text instanceof SpannedString){
            SpannedString spannedString = (SpannedString) text;
            SpannableString spannableString = new SpannableString(text);

            StyleSpan[] spans = spannedString.getSpans(0, text.length(), StyleSpan.class);
            for (StyleSpan span: spans){
                if(span.getStyle() == Typeface.BOLD){
                    int start = spannedString.getSpanStart(span);
                    int end = spannedString.getSpanEnd(span);
                    spannableString.setSpan(new ForegroundColorSpan(Color.WHITE),start,end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            title.setText(spannableString);
        } else {
            title.setText(text);
        }
    }

    /**
     * Compares the current price with the usual price, which is the sub-items total, or twice the
     * upgrade price in only-pro mode, and rounds the result to the nearest 5. Example: usual 10
     * and sale 3.49 give 65.1, and 65.1 / 5 = 13.02, which rounds to 13, so the result is "65%".
     * If either price is not positive, the result is just "%".
     */
    private String getSalePercent(){
        double salePrice = isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade();
        double usualPrice = model.getPriceSubItems();
        if(settingsApp.getOnlyPro()) usualPrice = model.getPriceUpgrade() * 2;

        String salePercent = "";

        if(usualPrice > 0 && salePrice > 0){
            salePercent = "" + 5 * Math.round(((usualPrice - salePrice) * 100 / usualPrice) / 5);
        }

        return salePercent + "%";
    }

    /**
     * The sale ends at the start time plus the duration in seconds times 1000. Hours are not
     * wrapped at 24: 90061000 ms left shows as 25:01:01. With no start time recorded, the end is
     * already past, so the display is 00:00:00.
     */
    private String getSaleTimer(){
        long end = model.getSaleStartTime() + model.getSaleDurationValue() * 1000;
        long now = System.currentTimeMillis();

        long diff = end - now;

        if(diff <= 0) return "00:00:00";

        long sec = (diff / 1000) % 60;
        long min = (diff / (60 * 1000)) % 60;
        long hour = (diff / (60 * 60 * 1000));

        return String.format("%s:%s:%s",
                (hour < 10) ? "0" + hour: hour,
                (min < 10) ? "0" + min: min,
                (sec < 10) ? "0" + sec: sec
        );
    }

    /**
     * A sale counts as ended only when a start time was recorded, the show count has reached the
     * threshold, and the full duration has elapsed.
     */
    private boolean isSaleEnd(){
        if(model.getSaleStartTime() <= 0) return false;
        boolean showBefore = settingsApp.getUpgradeBannerShows() >= model.getShowsBeforeSaleValue();
        boolean diffSale = (System.currentTimeMillis() - model.getSaleStartTime()) > model.getSaleDurationValue() * 1000;

        return showBefore && diffSale;
    }

    /**
     * The sale applies when the show count has reached the threshold and either no start time
     * exists yet (setViews then starts one) or the duration has not yet run out.
     */
    private boolean isSaleTimerShow(){
        boolean showBefore = settingsApp.getUpgradeBannerShows() >= model.getShowsBeforeSaleValue();
        boolean diffSale = (System.currentTimeMillis() - model.getSaleStartTime()) < model.getSaleDurationValue() * 1000;
        boolean start = model.getSaleStartTime() <= 0  || diffSale;

        return showBefore && start;
    }


    private void setViews() {
        model = settingsApp.getUpgradeBannerModel();

        if(model == null) {
            finish();
            return;
        }

        // Clears the expired sale and resets the show counter to 1. isSaleTimerShow below then
        // needs the counter to reach getShowsBeforeSaleValue again, so a threshold of 1 or less
        // starts a new sale at once.
        if(isSaleEnd()){
            model.setSaleStartTime(0);
            settingsApp.setUpgradeBannerModel(model);
            settingsApp.setUpgradeBannerShows(1);
        }

        isSaleTimerExist = isSaleTimerShow();

        // A bought package never shows the sale countdown or sale pricing.
        if(model.isBuyed()) isSaleTimerExist = false;
        // The first qualifying showing stamps the start time now and saves it, so later openings
        // continue the same countdown instead of restarting it.
        if(isSaleTimerExist && model.getSaleStartTime() <= 0){
            model.setSaleStartTime(System.currentTimeMillis());
            settingsApp.setUpgradeBannerModel(model);
        }

        // Buy is the default. Each later matching check overrides it, so the last one that applies
        // wins, and installed takes precedence over install.
        showBuyButton();

        if(model.isBuyed()) showInstallButton();
        if(model.isByedAll()) showInstallButton();
        if(model.isInstalledAndFreeAll(this)) showInstalledButton();

        //show percent
        String percent = getSalePercent();
        percentTop.setText(percent);
        percentBottom.setText(percent);

        double subItemPrice = model.getPriceSubItems();
        // Uses the same usual-price rule as getSalePercent, so the shown reference price matches
        // the percent.
        if(settingsApp.getOnlyPro()) subItemPrice = model.getPriceUpgrade() * 2;
        priceSubItems.setText(formatePrice(subItemPrice, model.getCurrency()));

        double pro_price = isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade();
        String price = formatePrice(pro_price, model.getCurrency());
        // The resource string carries a format placeholder that receives the formatted price.
        String messageText = String.format(getString(R.string.upgrade_bunner_buy_button), price);
        buyButton.setText(messageText);
        buyButton.setOnClickListener(this);

        installButton.setOnClickListener(this);

        timerLayout.setVisibility(isSaleTimerExist ? View.VISIBLE : View.GONE);

        if(isSaleTimerExist) {
            // Running the runnable directly draws the first value at once and starts the 100 ms
            // reposting.
            timerRunnable.run();
            timerLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upgrade_down));
        }

        baseLayout.startAnimation(AnimationUtils.loadAnimation(this, R.anim.upgrade_scale));
        // displayPagger may call finish when images are missing. The lines after it still run on
        // the already bound views.
        displayPagger();

        formateTitle();

        expiresIn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 23);
        expiresIn.setText(expiresIn.getText()); //don't touch :)
    }

    /**
     * Does nothing when the app or its products are free. A null startType leaves the activity's
     * default of share.
     */
    public static void show(StartType startType, Context context){
        if(InitDI.Companion.injectSettingsApp().isAllFree()) return;
        if(InitDI.Companion.injectSettingsApp().isProductsFree()) return;

        Intent intent = new Intent(context, NewUpgradeBannerActivity.class);
        if(startType != null) intent.putExtra(KEY_START_TYPE, startType.toString());

        context.startActivity(intent);
    }

    /**
     * Each of the four show methods makes exactly one of buy, install, installed or the waiter
     * visible and hides the other three.
     */
    private void showBuyButton() {
        installedButton.setVisibility(View.GONE);
        installButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
        waiterView.setVisibility(View.GONE);
    }

    /**
     * Same guards as show. NEW_TASK lets the activity be started from a context outside an
     * activity, such as a push handler.
     */
    public static void showFromPush(Context context) {
        if(InitDI.Companion.injectSettingsApp().isAllFree()) return;
        if(InitDI.Companion.injectSettingsApp().isProductsFree()) return;

        StartType push = StartType.push;
        Intent intent = new Intent(context, NewUpgradeBannerActivity.class);
        intent.putExtra( KEY_START_TYPE, push.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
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
        installButton.setVisibility(View.GONE);
        installedButton.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        waiterView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the main layout while the manager works. After a purchase, waitPurchase is true and
     * the order id is passed. The install button passes false and null.
     */
    private void startInstall(boolean waitPurchase, String orderId) {
        baseLayout.setVisibility(View.GONE);

        UpgradeBannerManager manager = new UpgradeBannerManager(this);
        manager.install(isSaleTimerExist, waitPurchase, orderId);
        manager.setListener(new UpgradeBannerManager.Listener() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoadSucess() {
                // Marks the pro button as hidden and saves the model before broadcasting, so
                // receivers read the updated state.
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
     * Together with the call at the start of onCreate, this removes both the opening and closing
     * transition animations.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        // Showing the waiter hides the buy button, so it cannot be tapped again until a
        // BuyHelperImpl callback restores a button.
        if(buyButton == v) {
            showWaiter();
            buyHelper.buyPackage(isSaleTimerExist ? model.getProduct_sale_id() : model.getProduct_id());
        }
        if(installButton == v) startInstall(false, null);
    }

    /**
     * The views, settingsApp and buyHelper must exist before setViews, which reads all of them.
     * The analytics screen active before this banner is saved in previousScreen for use in the
     * purchase callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_banner_new);

        title = (TextView) findViewById(R.id.title);
        timerLayout = findViewById(R.id.timer_layout);
        timer = (TextView) findViewById(R.id.timer);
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
        settingsApp = InitDI.Companion.injectSettingsApp();

        buyHelper = new BuyHelperImpl(this);
        buyHelper.onCreate();

        setViews();

        updateStartType();

        GoogleAnalyticsUtils analyticsUtils = GoogleAnalyticsUtils.getInstance(this);
        previousScreen = analyticsUtils.getScreen();
        analyticsUtils.trackScreen(isSaleTimerExist ? "android.camly.ui.banner.ProSale" : "android.camly.ui.banner.Pro");
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown reposting so the runnable no longer fires against a destroyed
        // activity.
        timerHandler.removeCallbacks(timerRunnable);
        buyHelper.onDestroy();
        super.onDestroy();
    }

    /**
     * Reads the start type only when the extra is present and non-empty. StartType.valueOf throws
     * IllegalArgumentException for any string that is not a constant name.
     */
    private void updateStartType() {
        if(getIntent() != null
                && getIntent().getExtras() != null
                && getIntent().getExtras().containsKey(KEY_START_TYPE)){

            String startTypeStr = getIntent().getExtras().getString(KEY_START_TYPE);
            if(!TextUtils.isEmpty(startTypeStr)){
                startType = StartType.valueOf(startTypeStr);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to buyHelper before the default handling.
        buyHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns billing outcomes into UI changes. Success starts the install, and any failure brings
     * back the buy button.
     */
    private class BuyHelperImpl extends BuyHelper {

        public BuyHelperImpl(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        protected void onPurchaseApplay(Purchase info) {
            super.onPurchaseApplay(info);

            Utils.googleItemSend(NewUpgradeBannerActivity.this,
                    info.getOrderId(),
                    info.getSku(),
                    info.getSku(),
                    "filter",
                    isSaleTimerExist ? model.getPriceUpgradeSale() : model.getPriceUpgrade(),
                    1L,
                    model.getCurrency(),
                    GoogleAnalyticsUtils.getInstance(NewUpgradeBannerActivity.this).getScreen());

            GoogleAnalyticsUtils gaUtils = GoogleAnalyticsUtils.getInstance(NewUpgradeBannerActivity.this);
            String screen = gaUtils.getScreen();

            // The screen is swapped only when both screen names are non-empty. The restore below
            // runs whenever the current screen is non-empty.
            if (!TextUtils.isEmpty(previousScreen) && !TextUtils.isEmpty(screen)) {
                gaUtils.setScreen(previousScreen);
            }

            Utils.googleActionSend("banner", "upgrade", startType.toString().replaceAll("_", ""), NewUpgradeBannerActivity.this);

            if (!TextUtils.isEmpty(screen)) {
                gaUtils.setScreen(screen);
            }

            // The SKU is recorded and the model saved before bundles are marked and the install
            // starts, so the install sees the purchase.
            model.addByed(info.getSku());

            InitDI.Companion.injectSettingsApp().setUpgradeBannerModel(model);
            UpgradeBannerManager.setBundlesBought(model, NewUpgradeBannerActivity.this);

            showInstallButton();
            startInstall(true, info.getOrderId());

            new ScheduleManager(NewUpgradeBannerActivity.this).updateSchedules();
            sendBroadcast(new Intent(UPGRADE_PRO_PURCHASED));
        }

        @Override
        protected void onPurchaseFailed(Purchase info) {
            // Restores the buy button so the user can retry.
            showBuyButton();
        }

        @Override
        protected void onPurchaseVerifyFailed(Purchase info) {
            showBuyButton();
        }

        @Override
        protected void onFailedToCreateIabHelper(IabResult result) {
            // Also shows a market-missing dialog unless everything is free. Any error while
            // showing it is printed and swallowed.
            showBuyButton();

            try {
                if (!settingsApp.isAllFree()) {
                    Context context = NewUpgradeBannerActivity.this;
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewUpgradeBannerActivity.this);
                    builder.setMessage(context.getString(R.string.shop_buy_error_dialog_market_not_exist));
                    builder.setNeutralButton("OK", null);
                    builder.create().show();
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }
}
