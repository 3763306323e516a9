/*
 * Shows one filter pack from the shop and lets the user install, repair, try or buy it. The pack
 * arrives as Gson JSON in the launching intent. It is first marked bought if local purchase
 * records say so, then bound to a title, count, description, image pager and a set of action
 * views, of which bindViewLoad shows a subset for the current state. When the price is unknown, a
 * BuyHelper subclass queries store inventory, updates the shared shopItemModel and rebinds; a
 * failed query retries ten seconds later on the main thread. Load, repair and try clicks run
 * loadPack, which saves the pack on a background thread behind an install dialog and then shows
 * the loaded state or an error dialog.
 */
package com.torvirex.Camly.ui.shop.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.ConfigManager;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.SubscriptionActivity;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.ui.shop.ShopItemModel;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.biling.SkuDetails;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.torvirex.Camly.ui.pro_baner.IconPageIndicator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the action views and as the page-change listener that
 * bindViewPager hands to the indicator.
 */
public class ShopDetailsActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Intent extra holding the pack as Gson JSON; show writes it, onCreate reads it, and
     * onInventoryGet rewrites it with fresh store data.
     */
    private static final String KEY_PACK = "pack";

    private ViewPager pagerView;
    private TextView titleView;
    private TextView countView;
    private View closeView;
    private View viewView;
    private IconPageIndicator iconPageIndicatorView;
    private View waiterView;

    private View loadView;
    private View loadedView;
    private View repairView;

    private View byView;
    private View buyWaiterView;
    private TextView byPriceView;
    private View byLayout;

    private TextView detailsView;
    private View detailsLayout;

    private View tryPackView;

    private ShopItemModel shopItemModel;
    private ImagesAdapter adapter;
    private BuyHelper buyHelper;
    /**
     * Bound to the main looper so delayed rebinds touch views on the UI thread; onDestroy removes
     * everything posted here.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * While viewView is pressed, the current pager page gets showOriginal and the button turns
     * blue; on release, cancel or outside it gets hideOriginal and turns gray. It returns false
     * when there is no item at the current index and true otherwise, so the gesture's later events
     * keep arriving.
     */
    private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final ViewItem viewItem = (ViewItem) adapter.getViewByIndex(pagerView.getCurrentItem());
                if (v == null) {
                    return false;
                }
                if (viewItem == null) {
                    return false;
                }
                viewItem.showOriginal();
                v.setBackgroundResource(R.color.shop_button_bg_blue);
            }
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP) {
                final ViewItem viewItem = (ViewItem) adapter.getViewByIndex(pagerView.getCurrentItem());
                if (v == null) {
                    return false;
                }
                if (viewItem == null) {
                    return false;
                }
                viewItem.hideOriginal();
                v.setBackgroundResource(R.color.shop_button_bg_gray);
            }
            return true;
        }
    };

    /**
     * Registered in onCreate for the pro-upgrade actions; it reruns checkPurchased before
     * bindViewLoad so a purchase recorded elsewhere turns the model into a bought, free pack
     * before the buttons are chosen.
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(shopItemModel != null){
                ShopDetailsActivity activity = ShopDetailsActivity.this;
                activity.checkPurchased(shopItemModel);
                activity.bindViewLoad(shopItemModel);
            }
        }
    };

    private class BuyHelperImpl extends BuyHelper {

        public BuyHelperImpl(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        public void buyPackage(String sku) {
            super.buyPackage(sku);
        }

        /**
         * Schedules bindViewLoad after 10000 ms; that call queries inventory again while the price
         * is still unknown, so failures repeat every ten seconds until a query succeeds or
         * onDestroy clears the handler.
         */
        @Override
        protected void onFailedToQueryInventory(IabResult result) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bindViewLoad(shopItemModel);
                }
            }, 10000);
        }

        /**
         * Reads only the single-pack SKU. A price marks the model synchronized, and a purchase
         * marks it bought only when its developer payload verifies. The updated model is written
         * back into the intent extra. The rebind is guarded because bindViewLoad queries inventory
         * again whenever the model is neither priced nor bought, which would otherwise loop.
         */
        @Override
        protected void onInventoryGet(Inventory inventory) {
            if (inventory != null) {

                String sku = shopItemModel.getSystemNameForSinglePack();
                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                Purchase purchase = inventory.getPurchase(sku);

                if (skuDetails != null) {
                    shopItemModel.setPriceValue(skuDetails.getPriceDouble());
                    shopItemModel.setPriceCurrencyCode(skuDetails.getPriceCurrencyCode());
                    shopItemModel.setPrice(skuDetails.getPrice());
                    shopItemModel.setSynchronized(true);
                }

                if (purchase != null) {
                    shopItemModel.setByed(buyHelper.verifyDeveloperPayload(purchase));
                }

                try {
                    getIntent().putExtra(KEY_PACK, new Gson().toJson(shopItemModel));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (shopItemModel.isSynchronized() || shopItemModel.isByed()) {
                bindViewLoad(shopItemModel);
            }

            super.onInventoryGet(inventory);
        }

        /**
         * After the base class applies the purchase, installs the pack as bought under its order
         * id, then reports the sale to analytics with the model's price value and currency when a
         * model is present.
         */
        @Override
        protected void onPurchaseApplay(Purchase purchase) {
            super.onPurchaseApplay(purchase);
            if (purchase != null) {
                loadPack(false, true, false, purchase.getOrderId());

                Utils.googleActionSend("filterspack", "buy", "from_shop", ShopDetailsActivity.this);
                if (shopItemModel != null) {
                    Utils.googleItemSend(ShopDetailsActivity.this, purchase.getOrderId(), purchase.getSku(), purchase.getSku(), "filter", shopItemModel.getPriceValue(), 1L, shopItemModel.getPriceCurrencyCode(), GoogleAnalyticsUtils.getInstance(ShopDetailsActivity.this).getScreen());
                }
            }
        }
    }


    /**
     * The field is set first because bindViewLoad and the billing callbacks read shopItemModel
     * rather than the argument.
     */
    private void bindView(ShopItemModel shopItemModel) {
        this.shopItemModel = shopItemModel;

        bindViewDescription(shopItemModel);
        bindViewCount(shopItemModel);
        bindViewTitle(shopItemModel);
        bindViewLoad(shopItemModel);
        bindViewPager(shopItemModel);
    }

    /**
     * Utils.numberEnding picks one of three localized endings for the count, and the result is
     * then used as a format string with the count itself; a null count hides the view.
     */
    private void bindViewCount(ShopItemModel shopItemModel) {
        Integer count = shopItemModel.getFiltersCountForSimple();
        if (count != null) {
            String[] endings = {
                    getString(R.string.shop_item_count_ending0),
                    getString(R.string.shop_item_count_ending1),
                    getString(R.string.shop_item_count_ending2),
            };
            String countS = Utils.numberEnding(count, endings);
            countS = String.format(countS, count);
            countView.setText(countS);
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    private void bindViewDescription(ShopItemModel shopItemModel) {
        String description = shopItemModel.getDescription();
        if (TextUtils.isEmpty(description)) {
            detailsLayout.setVisibility(View.GONE);
        } else {
            detailsView.setText(description);
        }
    }

    /**
     * Chooses the action buttons from four inputs: an active subscription, a locally stored pack
     * (and whether all its files exist), whether that pack is only a try pack, and whether the
     * store price is known. It may start an inventory query, whose callback calls this method
     * again.
     */
    private void bindViewLoad(ShopItemModel shopItemModel) {

        String price = shopItemModel.getPrice();

        String buyStr = getString(R.string.shop_details_button_buy);
        if (InitDI.Companion.injectSettingsApp().getOnlyPro()) {
            buyStr = getString(R.string.shop_details_button_buy_only_pro);
        }
        // A missing price is formatted as an empty string so the label still renders.
        buyStr = String.format(buyStr, price != null ? price : "");
        byPriceView.setText(buyStr);

        // Every call starts from the same baseline (only byView visible) because the receiver,
        // retries and inventory callback all call this again on a screen already in some other
        // state.
        byLayout.setVisibility(View.GONE);
        waiterView.setVisibility(View.GONE);
        loadedView.setVisibility(View.GONE);
        repairView.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
        byView.setVisibility(View.VISIBLE);
        buyWaiterView.setVisibility(View.GONE);


        // isFilterExist returns the stored pack or null; filtersExist starts true so the repair
        // choice depends on file checks only when a pack is stored.
        FilterPack filterPack = FilterStorage.isFilterExist(shopItemModel.getIdForSimple(), this);
        boolean filtersExist = true;
        if (filterPack != null) {
            filtersExist = FilterStorage.isAllFilesExitsForFilter(filterPack, this);
        }

        boolean sbscriptionPurchase = InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased();

        // Subscribers see repair when a stored pack is missing files, loaded when it is complete,
        // and load when nothing is stored.
        if (sbscriptionPurchase && filterPack != null) {
            (!filtersExist ? repairView : loadedView).setVisibility(View.VISIBLE);
        } else if (sbscriptionPurchase && filterPack == null) {
            loadView.setVisibility(View.VISIBLE);
        } else {
            // Without a subscription, a stored try pack offers load if bought and buy (without
            // try) otherwise, and asks the store for its price if unknown; a stored full pack
            // shows repair or loaded like the subscriber case.
            if (filterPack != null) {
                if (filterPack.isTryPack()) {
                    if (shopItemModel.isByed()) {
                        loadView.setVisibility(View.VISIBLE);
                    } else {
                        byLayout.setVisibility(View.VISIBLE);
                        tryPackView.setVisibility(View.GONE);
                    }
                    if (TextUtils.isEmpty(shopItemModel.getPrice()) || !shopItemModel.isSynchronized()) {
                        if (buyHelper != null) {
                            if (shopItemModel != null) {
                                List<String> buyes = new ArrayList<>();
                                buyes.add(shopItemModel.getSystemName());
                                buyHelper.getInventory(true, buyes);
                            }
                        }
                    }
                } else {
                    (!filtersExist ? repairView : loadedView).setVisibility(View.VISIBLE);
                }

            } else {
                // No stored pack: free packs offer load. Priced, synchronized packs offer load if
                // bought, else buy plus try when tryable. Otherwise the waiting branch below runs.
                if (shopItemModel.getIsFree()) {
                    loadView.setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(shopItemModel.getPrice()) && shopItemModel.isSynchronized()) {
                    if (shopItemModel.isByed()) {
                        loadView.setVisibility(View.VISIBLE);
                    } else {
                        byLayout.setVisibility(View.VISIBLE);
                        tryPackView.setVisibility(shopItemModel.isTryable() ? View.VISIBLE : View.GONE);
                    }
                } else {

                    // Waiting state: inside byLayout the buy button is swapped for buyWaiterView
                    // until onInventoryGet rebinds. Both the bundle and single-pack SKUs are
                    // queried.
                    waiterView.setVisibility(View.GONE);
                    byLayout.setVisibility(View.VISIBLE);
                    byView.setVisibility(View.GONE);
                    buyWaiterView.setVisibility(View.VISIBLE);

                    tryPackView.setVisibility(shopItemModel.isTryable() ? View.VISIBLE : View.GONE);

                    if (buyHelper != null) {
                        if (shopItemModel != null) {
                            List<String> buyes = new ArrayList<>();
                            buyes.add(shopItemModel.getSystemName());
                            buyes.add(shopItemModel.getSystemNameForSinglePack());
                            buyHelper.getInventory(true, buyes);
                        }
                    }

                }
            }
        }

    }

    /**
     * Creates the adapter and wires the indicator only on the first call; later calls just swap
     * the image list. The indicator is hidden when there are zero or one images.
     */
    private void bindViewPager(ShopItemModel shopItemModel) {
        if (adapter == null) {
            adapter = new ImagesAdapter(shopItemModel.getImages(), this);
            pagerView.setAdapter(adapter);
            iconPageIndicatorView.setViewPager(pagerView);
            iconPageIndicatorView.setOnPageChangeListener(this);

            if (adapter.getCount() <= 1) {
                iconPageIndicatorView.setVisibility(View.GONE);
            }
        } else {
            adapter.setImages(shopItemModel.getImages());
            adapter.notifyDataSetChanged();

        }
    }

    private void bindViewTitle(ShopItemModel shopItemModel) {
        String value = shopItemModel.getName();
        if (TextUtils.isEmpty(value)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(value);
        }
    }

    /**
     * If either the pack's system name or its single-pack name is recorded as purchased, the model
     * is rewritten as bought, free, synchronized and priced "0" USD. bindViewLoad then takes the
     * free or bought branches and never starts an inventory query for it.
     */
    private void checkPurchased(ShopItemModel shopItemModel) {
        PurchaseManager purchaseManager = new PurchaseManager(this);
        if (purchaseManager.isPurchased(shopItemModel.getSystemName()) || purchaseManager.isPurchased(shopItemModel.getSystemNameForSinglePack())) {
            shopItemModel.setByed(true);
            shopItemModel.setSynchronized(true);
            shopItemModel.setIsForShare(false);
            shopItemModel.setIsFree(true);
            shopItemModel.setIsTryable(false);
            shopItemModel.setPrice("0");
            shopItemModel.setPriceCurrencyCode("USD");
            shopItemModel.setPriceValue(0d);
        }
    }

    private void close() {
        finish();
    }

    /**
     * Checks the message, the localized message and toString in turn, lower-casing each, and
     * returns true on the first that contains space. space must itself be lower case to match; for
     * example, "No space left on device" lower-cases to contain "space" and returns true.
     */
    private boolean contasinsText(Throwable e, String space) {
        String messsage = e.getMessage();

        if (!TextUtils.isEmpty(messsage)) {
            messsage = messsage.toLowerCase();
            if (messsage.contains(space)) {
                return true;
            }
        }

        messsage = e.getLocalizedMessage();
        if (!TextUtils.isEmpty(messsage)) {
            messsage = messsage.toLowerCase();
            if (messsage.contains(space)) {
                return true;
            }
        }

        messsage = e.toString();
        if (!TextUtils.isEmpty(messsage)) {
            messsage = messsage.toLowerCase();
            if (messsage.contains(space)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hides the action views, shows the waiter and an InstallDialog, which also becomes the
     * storage listener, then runs saveBundle off the UI thread. Any exception is returned as the
     * task result rather than thrown, so onPostExecute handles it on the UI thread.
     */
    private void loadPack(boolean isTryPack, boolean isByed, boolean isSubscription, String orderId) {
        loadView.setVisibility(View.GONE);
        repairView.setVisibility(View.GONE);
        loadedView.setVisibility(View.GONE);
        byLayout.setVisibility(View.GONE);
        waiterView.setVisibility(View.VISIBLE);

        final FilterStorage filterStorage = new FilterStorage();
        final InstallDialog dialog = new InstallDialog(ShopDetailsActivity.this);
        dialog.setFlterStorage(filterStorage);
        dialog.setActivity(this);
        dialog.show();

        new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... params) {

                try {
                    filterStorage.setListener(dialog);
                    filterStorage.saveBundle(shopItemModel, ShopDetailsActivity.this, isTryPack, isByed, isSubscription, orderId, true);
                    return null;
                } catch (FileNotFoundException e) {
                    return e;
                } catch (IOException e) {
                    return e;
                } catch (Throwable e) {
                    return e;
                }
            }


            @Override

            protected void onPostExecute(Throwable e) {
                if (shopItemModel.getIsFree()) {
                    loadView.setVisibility(View.VISIBLE);
                } else {
                    byLayout.setVisibility(View.VISIBLE);
                }
                waiterView.setVisibility(View.GONE);
                try {
                    dialog.dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                if (dialog.isCanceledForce()) {
                    //cancelled from tasks
                } else if (e != null) {
                    e.printStackTrace();
                    if (contasinsText(e, "space")) {
                        showSpaceErrorDialog();
                    } else {
                        showErrorDialog();
                    }
                } else {
                    byLayout.setVisibility(View.GONE);
                    waiterView.setVisibility(View.GONE);
                    loadedView.setVisibility(View.GONE);
                    loadView.setVisibility(View.GONE);
                    repairView.setVisibility(View.GONE);
                    loadedView.setVisibility(View.VISIBLE);
                    ShopDetailsActivity.this.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * i is incremented before the comparison, so it counts pairs from 1. With index 3, pairs 3
     * onward are loaded, and index 0 or 1 loads all. Both images of each pair are requested at the
     * pager's current size.
     */
    private void preloadImagesFromPage(ShopItemModel shopItemModel, int index) {
        if (shopItemModel != null) {

            int i = 0;
            for (FilterPacks.ImagePair it : shopItemModel.getImages()) {
                i++;
                if (i >= index) {
                    ImageLoader.getInstance().loadImage(it.getAfter(), new ImageSize(pagerView.getWidth(), pagerView.getHeight()), null);
                    ImageLoader.getInstance().loadImage(it.getBefore(), new ImageSize(pagerView.getWidth(), pagerView.getHeight()), null);
                }
            }
        }
    }

    /**
     * Picks the screen from the model type: simple packs open this activity, and bundles open
     * ShopDetailsBundleActivity, which wins if both flags are set. The model is passed as JSON
     * under KEY_PACK.
     */
    public static final void show(Context from, ShopItemModel shopItemModel) {
        if (shopItemModel == null)
            return;
        Class aClass = null;
        if (shopItemModel.isSimple()) {
            aClass = ShopDetailsActivity.class;
        }
        if (shopItemModel.isBundle()) {
            aClass = ShopDetailsBundleActivity.class;
        }
        Intent intent = new Intent(from, aClass);
        intent.putExtra(KEY_PACK, new Gson().toJson(shopItemModel));
        from.startActivity(intent);
    }

    /**
     * The retry button replays a click on loadView, which reruns loadPack as a subscription
     * install. A failure to build or show the dialog is only logged.
     */
    private void showErrorDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.shop_details_request_error_message);
            dialog.setPositiveButton(R.string.shop_details_request_error_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ShopDetailsActivity.this.onClick(loadView);
                    dialog.cancel();
                }
            });
            dialog.setNeutralButton(R.string.shop_details_request_error_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showSpaceErrorDialog() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.shop_details_request_no_space_error_message);
            dialog.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The buy button opens the subscription screen in shop mode and passes the current analytics
     * screen name.
     */
    private void startBuy() {
        SubscriptionActivity.Companion.show(this, GoogleAnalyticsUtils.getInstance().getScreen(), SubscriptionActivity.Companion.getSTART_MODE_SHOP());
    }

    /**
     * Puts back the same buttons that onPostExecute restores, load for free packs and buy
     * otherwise, and hides the waiter; it reads shopItemModel, so it needs a bound model.
     */
    public void hideLoadWaiter() {
        if (shopItemModel.getIsFree()) {
            loadView.setVisibility(View.VISIBLE);
        } else {
            byLayout.setVisibility(View.VISIBLE);
        }
        waiterView.setVisibility(View.GONE);
    }

    /**
     * Forwarded to buyHelper first so the billing flow can consume the result of its purchase
     * screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        buyHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Load and repair both reinstall through the subscription path, and try installs a try pack;
     * each view matches at most one branch, and a waiter click does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == closeView) {
            close();
        }
        if (v == loadView) {
            loadPack(false, false, true, null);
        }
        if (v == repairView) {
            loadPack(false, false, true, null);
        }
        if (v == byView) {
            startBuy();
        }
        if (v == tryPackView) {
            loadPack(true, false, false, null);
        }
        if (v == waiterView) {
        }
    }

    /**
     * Image and SVG caches are cleared before the layout is inflated to free memory. buyHelper is
     * created after the views are found because its callbacks bind them. An unparsable or missing
     * extra finishes the activity. checkPurchased runs before bindView so local purchase records
     * decide which buttons appear first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_details);

        closeView = findViewById(R.id.close);
        viewView = findViewById(R.id.view);
        pagerView = findViewById(R.id.pager);
        iconPageIndicatorView = findViewById(R.id.indicator);
        titleView = findViewById(R.id.name);
        countView = findViewById(R.id.count);
        waiterView = findViewById(R.id.waiter);
        byView = findViewById(R.id.by);
        buyWaiterView = findViewById(R.id.buyWaiter);
        byPriceView = findViewById(R.id.byPrice);
        loadView = findViewById(R.id.load);
        loadedView = findViewById(R.id.loaded);
        repairView = findViewById(R.id.repair);
        byLayout = findViewById(R.id.by_layout);
        tryPackView = findViewById(R.id.try_pack);
        detailsView = findViewById(R.id.details);
        detailsLayout = findViewById(R.id.detailsLayout);

        closeView.setOnClickListener(this);
        loadView.setOnClickListener(this);
        repairView.setOnClickListener(this);
        byView.setOnClickListener(this);
        waiterView.setOnClickListener(this);
        tryPackView.setOnClickListener(this);

        viewView.setOnTouchListener(viewTouchListener);

        buyHelper = new BuyHelperImpl(this);
        buyHelper.onCreate();

        ShopItemModel shopItemModel = null;

        try {
            String ps = getIntent().getStringExtra(KEY_PACK);
            shopItemModel = new Gson().fromJson(ps, ShopItemModel.class);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (shopItemModel == null) {
            finish();
            return;
        }

        checkPurchased(shopItemModel);
        bindView(shopItemModel);

        if (shopItemModel != null) {
            String name = shopItemModel.getSystemName();
            if (!TextUtils.isEmpty(name))
                new ConfigManager(this).setViewed(name);
        }

        IntentFilter filter = new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED");
        filter.addAction("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON");
        registerReceiver(upgradeProPurchasedReceiver, filter);

        GoogleAnalyticsUtils.getInstance(this).trackScreen("android.camly.ui.edit.shop.Details");
    }

    /**
     * Unregistering is guarded and only logged on failure. Pending retries are removed so
     * bindViewLoad cannot run on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        try {
            unregisterReceiver(upgradeProPurchasedReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (adapter != null)
            adapter.onDestroy();
        retryHandler.removeCallbacksAndMessages(null);
        buyHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Deselects every adapter page whenever the indicator reports a new page.
     */
    @Override
    public void onPageSelected(int position) {
        adapter.deselectAll();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Releases the adapter's images around the current page and drops the shared caches while the
     * screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adapter != null)
            adapter.onClearImages(pagerView.getCurrentItem());
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();
    }

    /**
     * Caches are cleared again, then the pages on either side of the current one are refreshed
     * before the activity resumes.
     */
    @Override
    protected void onResume() {
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();

        if (pagerView != null && adapter != null) {
            int currentItem = pagerView.getCurrentItem();
            adapter.updateView(currentItem - 1);
            adapter.updateView(currentItem + 1);
        }
        super.onResume();
    }

    /**
     * On Lollipop and later the status bar is given a zero ARGB color, which is fully transparent.
     * The bottom inset becomes padding on the root content view, and the top inset is added to the
     * top margins of the close button, the view button and the landscape description.
     */
    @Override
    protected void resetCutOutPaddings(int topInset, int bottomInset) {
        super.resetCutOutPaddings(topInset, bottomInset);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0x00_000000);
        }

        View contentView = findViewById(android.R.id.content);
        if (contentView instanceof ViewGroup) {
            ViewGroup contentViewGroup = (ViewGroup) contentView;
            View content = contentViewGroup.getChildAt(0);
            content.setPadding(0, 0, 0, bottomInset);
        }

        Utils.increaseTopMargin(R.id.close, topInset, this);
        Utils.increaseTopMargin(R.id.view, topInset, this);
        Utils.increaseTopMargin(R.id.detailsDescriptionLandscape, topInset, this);
    }
}
