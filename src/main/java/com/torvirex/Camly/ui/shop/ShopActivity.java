/*
 * Shows a grid of filter bundles loaded from the server and keeps their price and purchase state
 * current. startLoad shows the waiter, cancels any earlier ShopInvoker and requests the list. On
 * success the data is pruned (bundles in only-pro mode, packs newer than a bundle's purchase),
 * turned into adapter items and shown; on failure the retry layout appears. Filling the adapter
 * calls startPriceUpdate, which either marks everything free or marks locally purchased items and
 * asks BuyHelperShop for store inventory, whose result fills prices, retrying every 10 seconds on
 * failure. A pro-upgrade broadcast reruns the price update, and onDestroy tears down the receiver,
 * handler, invoker and image caches.
 */
package com.torvirex.Camly.ui.shop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.ShopInvoker;
import com.torvirex.Camly.service.managers.ConfigManager;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.shop.details.ShopDetailsActivity;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.biling.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class ShopActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private View closeView;
    private GridView listView;
    /**
     * Last list received from the server, assigned in the load callback before pruning mutates it
     * in place.
     */
    private FilterPacks filterPacks;
    private    View waiterView;
    private View retryLayout;
    private View retryButtonView;
    private View retryTextView;
    private ShopAdapter adapter;
    /**
     * Request currently in flight; startLoad and onDestroy cancel it and set it to null before
     * anything else.
     */
    private ShopInvoker invoker;

    /**
     * In only-pro mode, removes every entry whose type is "bundle" (case-insensitive) from the
     * list in place; it returns without change on null data or when the setting is off.
     */
    private void removeBundlesForOnlyPro(FilterPacks filterPacks) {
        if (filterPacks == null) {
            return;
        }
        if (filterPacks.getList() == null) {
            return;
        }
        
        boolean onlyPro = InitDI.Companion.injectSettingsApp().getOnlyPro();
        if (onlyPro == false) {
            return;
        }
        if (onlyPro && filterPacks != null) {


            for (int I = 0; I < filterPacks.getList().size(); I++) {
                FilterPacks.Bundle bundle = filterPacks.getList().get(I);
                if ("bundle".equalsIgnoreCase(bundle.getType())) {
                    filterPacks.getList().remove(I);
                    I--;
                }
            }
        }


    }

    // Drops packs released after the owning bundle was purchased
    private void removeUpDatePacks(FilterPacks filterPacks) {
        // Builds where the isProVersion resource is true keep every pack.
        if (getResources().getBoolean(R.bool.isProVersion)){
            return;
        }
        if (filterPacks == null) {
            return;
        }
        if (filterPacks.getList() == null) {
            return;
        }
        if (filterPacks.getList().size() == 0) {
            return;
        }

        PurchaseManager purchaseManager = new PurchaseManager(this);
        for (int I = 0; I < filterPacks.getList().size(); I++) {
            FilterPacks.Bundle bundle = filterPacks.getList().get(I);
            if (bundle != null) {
                if (bundle.getPacks() != null) {
                    if (bundle.getPacks().size() != 0) {
                        // Purchase time of the bundle, compared with each pack's from-date below.
                        long textDateTime = purchaseManager.getPurchaseDate(bundle.getSystemName());
                        boolean purchased=    purchaseManager.isPurchased(bundle.getSystemName());
                        if (purchased==true) {
                            for (int J = 0; J < bundle.getPacks().size(); J++) {
                                FilterPacks.Pack p = bundle.getPacks().get(J);

                                if (purchased && p.getFromDateValue() > textDateTime) {
                                    // A pack whose from-date is later than the bundle's purchase
                                    // time is dropped; packs dated at or before it stay.
                                    bundle.getPacks().remove(J);
                                    // Steps back so the pack that shifted into index J is not
                                    // skipped.
                                    J--;
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    private void setPauseScrollListener() {
        // Image loading keeps running during a slow scroll but pauses during a fling.
        PauseOnScrollListener pauseOnScrollListener = new PauseOnScrollListener(
                ImageLoader.getInstance(), false, true);
        listView.setOnScrollListener(pauseOnScrollListener);
    }

    /**
     * Plain launch from an existing activity context.
     */
    public final static void show(Context context) {
        Intent intent = new Intent(context, ShopActivity.class);
        context.startActivity(intent);
    }


    /**
     * NEW_TASK lets a non-activity context start the screen, and SINGLE_TOP reuses an instance
     * already on top of the task instead of stacking a second one.
     */
    public static void showFromPush(Context context) {
        Intent intent = new Intent(context, ShopActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
    }

    /**
     * Appends one model per non-null bundle without clearing the adapter, then starts the price
     * update before redrawing.
     */
    private void updateAdapter(FilterPacks packs) {
        for (FilterPacks.Bundle b : packs.getList()) {
            if (b != null) {
                ShopItemModel item = ShopItemMapper.create(b, ShopActivity.this);
                adapter.add(item);
            }
        }
        startPriceUpdate();
        adapter.notifyDataSetChanged();


    }

    /**
     * Two columns when the display is wider than tall, otherwise one; a 1920x1080 display gives 2,
     * 1080x1920 gives 1.
     */
    private void updateColumnsNum() {

        Rect rect = Utils.getDisplaySize(this);
        int columnsNum = rect.width() > rect.height() ? 2 : 1;
        listView.setNumColumns(columnsNum);
        listView.invalidate();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper sees the result first so a purchase flow started from this screen can
        // complete.
        buyHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (closeView == view) {
            finish();
        }
        if (retryButtonView == view) {
            startLoad();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes the column count for the new display orientation before the framework handles
        // the change.
        updateColumnsNum();

        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        closeView = findViewById(R.id.close);
        listView = (GridView) findViewById(R.id.list);
        waiterView = findViewById(R.id.waiter);
        retryLayout = findViewById(R.id.retry);
        retryButtonView = findViewById(R.id.retry_button);
        retryTextView = findViewById(R.id.retry_text);


        closeView.setOnClickListener(this);
        retryButtonView.setOnClickListener(this);
        adapter = new ShopAdapter(this);
        listView.setAdapter(adapter);
        setPauseScrollListener();

        onLoad();
        startLoad();
        listView.setOnItemClickListener(this);
        // The billing helper is created here and must exist before startPriceUpdate reaches its
        // inventory query.
        buyHelper = new BuyHelperShop(this);
        buyHelper.onCreate();
        Utils.googleActionSend("shop", "open", "filters", this);
        updateColumnsNum();
        // Listens for the pro upgrade purchase so prices are re-evaluated without reopening the
        // screen; unregistered in onDestroy.
        registerReceiver(this.upgradeProPurchasedReceiver, new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED"));

        GoogleAnalyticsUtils
                .getInstance(this)
                .trackScreen("android.camly.ui.edit.shop.List");
    }

    /**
     * Any pro upgrade broadcast reruns the price update, which re-reads the free flags and local
     * purchases.
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            startPriceUpdate();
        }
    };

    @Override
    public void onDestroy() {
        try {
            // Unregistering is wrapped because a failure here must not stop the rest of the
            // teardown.
            unregisterReceiver(this.upgradeProPurchasedReceiver);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        if (adapter != null) {
            adapter.onDestroy();
        }
        // Drops any pending 10-second inventory retry.
        retryHandler.removeCallbacksAndMessages(null);
        if (invoker != null) {
            invoker.cancel();
            invoker.cancelRequest();
            invoker = null;
        }
        super.onDestroy();
        // Clears the shared image memory cache and SVG map and releases the billing helper;
        // failures are only printed.
        try {
            ImageLoader loader = ImageLoader.getInstance();
            loader.getMemoryCache().clear();
            SvgHash hash = SvgHash.getInstance();
            hash.getMap().clear();
            System.gc();
            buyHelper.onDestroy();
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Error state: hides the spinner and grid and shows the retry layout, whose button calls
     * startLoad again.
     */
    public void onError() {
        try {
            waiterView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Object object = adapterView.getItemAtPosition(position);
        if (object instanceof ShopItemModel) {
            ShopItemModel item = (ShopItemModel) object;
            ShopDetailsActivity.show(this, item);
        }
    }

    /**
     * Loading state: only the spinner is visible.
     */
    public void onLoad() {
        waiterView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        retryLayout.setVisibility(View.GONE);
    }

    /**
     * Loaded state: only the grid is visible.
     */
    public void onLoaded() {
        waiterView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // Empties the shared image memory cache and SVG map before the adapter reloads its
        // installed pack list, which getView needs to detect fully owned bundles.
        ImageLoader loader = ImageLoader.getInstance();
        loader.clearMemoryCache();
        SvgHash hash = SvgHash.getInstance();
        hash.getMap().clear();
        System.gc();
        adapter.onResume();
        super.onResume();
    }

    /**
     * Each call replaces the previous request, so a retry tap never leaves two loads running.
     */
    public void startLoad() {

        onLoad();
        if (invoker != null) {
            invoker.cancel();
            invoker.cancelRequest();
            invoker = null;
        }
        invoker = new ShopInvoker(this, new ApiListener<FilterPacks>() {
            @Override
            public void onDataLoad(FilterPacks data, Throwable ex) {
                // Any exception from the request switches to the retry layout and leaves the
                // adapter unchanged.
                if (ex != null) {
                    ShopActivity.this.onError();
                    return;
                }
                filterPacks = data;
                // Pruning happens before the adapter is filled so removed bundles and packs never
                // become items.
                removeBundlesForOnlyPro(data);
                removeUpDatePacks(data);
                updateAdapter(data);
                ShopActivity.this.onLoaded();
            }
        });
        invoker.getList();
    }

    /**
     * Billing callbacks for this screen: a failed inventory query schedules another price update,
     * and a successful one stores the inventory, applies prices and marks purchases viewed.
     */
    private class BuyHelperShop extends BuyHelper {

        public BuyHelperShop(AppCompatActivity activuti) {
            super(activuti);
        }

        @Override
        protected void onFailedToQueryInventory(IabResult result) {
            // Retries the whole price update after 10 seconds on the main looper; onDestroy
            // removes pending retries.
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPriceUpdate();
                }
            }, 10 * 1000);
        }

        @Override
        protected void onInventoryGet(Inventory inventory) {
            super.onInventoryGet(inventory);
            // Stored on the activity so updatePrices and removeNewsFromBudge read the same
            // inventory.
            ShopActivity.this.inventory = inventory;
            updatePrices();
            removeNewsFromBudge();
        }
    }


    /**
     * Copies store price, currency and numeric value onto every item whose system name has SKU
     * details, marks it synchronized, and sets bought from the payload check when a purchase
     * exists; it does nothing without inventory or items.
     */
    public void updatePrices() {
        if (inventory == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        if (adapter.getCount() == 0) {
            return;
        }

        Log.e("TAG", "s1");
        for (int I = 0; I < adapter.getCount(); I++) {
            Log.e("TAG", "i=" + I);
            ShopItemModel model = (ShopItemModel) adapter.getItem(I);
            Log.e("TAG", "mode=" + model);
            Log.e("TAG", "getSystemName=" + model.getSystemName());
            // Items without a system name have no SKU and keep their current price state.
            if (!TextUtils.isEmpty(model.getSystemName())) {
                SkuDetails details = inventory.getSkuDetails(model.getSystemName());
                Purchase purchase = inventory.getPurchase(model.getSystemName());
                Log.e("TAG", "details=" + details);
                Log.e("TAG", "purchase=" + purchase);
                if (details != null) {
                    model.setPrice(details.getPrice());
                    model.setPriceCurrencyCode(details.getPriceCurrencyCode());
                    model.setPriceValue(details.getPriceDouble());
                    model.setSynchronized(true);
                    Log.e("TAG", "setPrice=" + details.getPrice());
                    // A purchase only counts as bought when the helper's developer payload check
                    // passes.
                    if (purchase != null) {
                        model.setByed(buyHelper.verifyDeveloperPayload(purchase));
                        Log.e("TAG", "setByed=" + buyHelper.verifyDeveloperPayload(purchase));
                    }
                }
            }


        }

        adapter.notifyDataSetChanged();
    }

    private BuyHelper buyHelper;
    /**
     * Bound to the main looper so delayed retries run on the UI thread.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Marks the SKU of every purchase in the inventory as viewed through ConfigManager.
     */
    public void removeNewsFromBudge() {
        if (inventory == null) {
            return;
        }
        if (inventory.getAllPurchases() == null) {
            return;
        }
        ConfigManager configManage = new ConfigManager(this);
        List<Purchase> purshaces = inventory.getAllPurchases();
        for (Purchase purchase : purshaces) {
            configManage.setViewed(purchase.getSku());
        }
    }

    /**
     * Null until the first successful inventory query.
     */
    public Inventory inventory;

    /**
     * Collects the non-null system names of all items, then either marks everything free or
     * applies local purchases and queries the store for those names.
     */
    private void startPriceUpdate() {
        List<String> labels = new ArrayList<>();
        for (int I = 0; I < adapter.getCount(); I++) {
            String id = ((ShopItemModel) adapter.getItem(I)).getSystemName();
            if (id != null) {
                labels.add(id);
            }
        }
        boolean isAlliFree = InitDI.Companion.injectSettingsApp().isAllFree();
        // Either the all-free or the products-free setting makes every item free.
        if (InitDI.Companion.injectSettingsApp().isProductsFree()) {
            isAlliFree = true;
        }
        // The free path overwrites every item as bought, synchronized and priced "0" USD, and
        // returns before any store query.
        if (isAlliFree) {
            for (int I = 0; I < adapter.getCount(); I++) {
                ShopItemModel model = (ShopItemModel) adapter.getItem(I);
                model.setByed(true);
                model.setSynchronized(true);
                model.setIsForShare(false);
                model.setIsFree(true);
                model.setIsTryable(false);
                model.setPrice("0");
                model.setPriceCurrencyCode("USD");
                model.setPriceValue(0);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        {
            PurchaseManager purchaseManager = new PurchaseManager(this);
            for (int I = 0; I < adapter.getCount(); I++) {
                ShopItemModel model = (ShopItemModel) adapter.getItem(I);
                // An item counts as bought locally when either its bundle system name or its
                // single-pack system name is recorded as purchased.
                if (purchaseManager.isPurchased(model.getSystemName()) || purchaseManager.isPurchased(model.getSystemNameForSinglePack())) {
                    model.setByed(true);
                    model.setSynchronized(true);
                    model.setIsForShare(false);
                    model.setIsFree(true);
                    model.setIsTryable(false);
                    model.setPrice("0");
                    model.setPriceCurrencyCode("USD");
                    model.setPriceValue(0);
                }

            }
            adapter.notifyDataSetChanged();
        }
        // Queries the store for all collected names; the result arrives in BuyHelperShop.
        buyHelper.getInventory(true, labels);
    }
}
