/*
 * Shows the details of one bundle of filter packs, which arrives as a JSON-encoded ShopItemModel,
 * and drives its install or purchase. bindView stores the model in shopItemModel, which nearly
 * every later method reads. It fills the title, count, description, a web header and the pack
 * grid, then bindViewLoad picks which button group to show. When prices are unknown, the
 * BuyHelperImpl callbacks query the store, write prices and purchase flags back into the model and
 * rebind. A confirmed purchase, a tap on load, or a tap on try leads to loadPack, which saves the
 * bundle on a background thread behind an InstallDialog.
 */
package com.torvirex.Camly.ui.shop.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.ConfigManager;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.ui.shop.ShopItemModel;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.biling.SkuDetails;
import com.torvirex.Camly.utils.view.GridViewWithHeaderAndFooter;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ShopDetailsBundleActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Measured in dp. It is converted to pixels and added to the button height dimension to size
     * the footer spacer.
     */
    private static final int BUTTONS_LAYOUT_MIN_HEIGHT = 35;
    private static final String KEY_PACK = "pack";

    private View viewHeader;
    private View closeView;
    private GridViewWithHeaderAndFooter listView;

    private TextView titleView;
    private TextView countView;

    private ShopItemModel shopItemModel;
    private View waiterView;
    private ShopBunbleAdapter shopBunbleAdapter;
    private View byView;
    private TextView byPriceView;
    private View buyWaiterView;
    private View loadView;
    private View loadedView;
    private View byLayout;
    private View tryPackView;
    private TextView detailsView;
    private View detailsLayout;
    private View footerHolder;
    /**
     * Assigned true in both places it is set and never read in this class.
     */
    boolean isTablet = true;
    /**
     * True when the display is narrower than it is tall. It decides whether the header scrolls
     * inside the grid.
     */
    boolean isPortret = true;
    private WebView headerImage;
    private View instalView;
    private View buttonsLoadLayout;
    private TextView byTextView;

    private BuyHelper buyHelper;
    /**
     * Bound to the main looper so billing callbacks can post UI rebinds. onDestroy clears it so a
     * pending retry cannot touch a destroyed activity.
     */
    private final Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Passes the model as a Gson JSON string under KEY_PACK. onCreate parses it back with the same
     * class.
     */
    public static final void show(final Context context, final ShopItemModel item) {
        final Intent intent = new Intent(context, ShopDetailsBundleActivity.class);
        intent.putExtra(KEY_PACK, new Gson().toJson(item));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop_details_bundle);

        // Orientation is judged once from the display size. A square display counts as landscape.
        Rect rectangle = Utils.getDisplaySize(this);
        isPortret = rectangle.width() < rectangle.height();
        isTablet = true;

        viewHeader = findViewById(R.id.headerLayout);
        closeView = findViewById(R.id.close);
        listView = (GridViewWithHeaderAndFooter) findViewById(R.id.list);
        titleView = (TextView) findViewById(R.id.name);
        countView = (TextView) findViewById(R.id.count);
        waiterView = findViewById(R.id.waiter);
        byView = findViewById(R.id.by);
        buyWaiterView = findViewById(R.id.buyWaiter);

        byPriceView = (TextView) findViewById(R.id.byPrice);
        loadView = findViewById(R.id.load);
        loadedView = findViewById(R.id.loaded);
        byLayout = findViewById(R.id.by_layout);
        tryPackView = findViewById(R.id.try_pack);
        detailsView = (TextView) findViewById(R.id.details);
        detailsLayout = findViewById(R.id.detailsLayout);
        headerImage = (WebView) findViewById(R.id.headerImage);
        buttonsLoadLayout = findViewById(R.id.buttonsLoadLayout);

        // Blank spacer used as the grid footer in portrait, so the last row can scroll clear of
        // the buttons. For example, 35dp is 70px on a 2x screen; with a 96px button height the
        // minimum becomes 166px.
        footerHolder = new View(this);
        footerHolder.setMinimumHeight((int)(Utils.dpToPx(BUTTONS_LAYOUT_MIN_HEIGHT, this) + getResources().getDimension(R.dimen.shop_details_button_height)));

        headerImage.getSettings().setJavaScriptEnabled(true);
        headerImage.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        headerImage.setVerticalScrollBarEnabled(false);
        headerImage.setHorizontalScrollBarEnabled(false);
        headerImage.setScrollContainer(false);
        // the header is display-only, swallow all touches
        headerImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        closeView.setOnClickListener(this);
        loadView.setOnClickListener(this);
        byView.setOnClickListener(this);
        waiterView.setOnClickListener(this);
        tryPackView.setOnClickListener(this);

        shopBunbleAdapter = new ShopBunbleAdapter(this);

        if (isPortret) {
            // A View can have only one parent, so the header must be detached from the layout
            // before it is added to the grid. Header and footer are attached before setAdapter.
            final ViewGroup parentLayout = (ViewGroup)viewHeader.getParent();
            parentLayout.removeView(viewHeader);
            listView.addHeaderView(viewHeader);
            listView.addFooterView(footerHolder);
        }

        listView.setAdapter(shopBunbleAdapter);

        // Created before bindView runs because bindViewLoad may call buyHelper.getInventory for
        // unsynchronized prices.
        buyHelper = new BuyHelperImpl(this);
        buyHelper.onCreate();

        ShopItemModel item = null;

        final String json = getIntent().getStringExtra(KEY_PACK);
        // If parsing throws, item stays null and the activity finishes below. If bindView throws
        // after parsing, item is already set, so the activity stays open.
        if (!TextUtils.isEmpty(json)) {
            try {
                item = new Gson().fromJson(json, ShopItemModel.class);
                bindView(item);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        if (item != null) {
            final String systemName = item.getSystemName();
            if (!TextUtils.isEmpty(systemName)) {
                final ConfigManager configManager = new ConfigManager(this);
                configManager.setViewed(systemName);
            }
        } else {
            finish();
        }


        // When the upgrade broadcast arrives, the receiver re-checks the stored purchases and
        // rebinds the buttons.
        registerReceiver(upgradeProPurchasedReceiver,
                new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED"));
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the call is guarded.
        try {
            unregisterReceiver(upgradeProPurchasedReceiver);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }

        if (shopBunbleAdapter != null) {
            shopBunbleAdapter.onDestroy();
        }

        // Cancels the 10-second inventory retry posted by onFailedToQueryInventory.
        retryHandler.removeCallbacksAndMessages(null);
        buyHelper.onDestroy();

        super.onDestroy();
    }

    /**
     * Sets shopItemModel first. bindViewLoad and the helpers it calls read the field rather than
     * the argument.
     */
    private void bindView(final ShopItemModel item) {
        this.shopItemModel = item;
        bindViewDescription(item);
        bindViewCount(item);
        bindViewTitle(item);
        bindViewLoad(item);
        bindViewList(item);
    }


    private void bindViewCount(final ShopItemModel item) {
        Integer count = null;

        if (item != null && item.getPacks() != null) {
            count = item.getPacks().size();
        }

        // A null count, from a null item or pack list, hides the label. A list of size 0 still
        // shows a label. Utils.numberEnding picks one of three format strings for the count, and
        // String.format then fills in the number.
        if (count != null) {
            final String ending = String.format(
                    Utils.numberEnding(count, new String[]{
                            getString(R.string.shop_bundle_item_count_ending0),
                            getString(R.string.shop_bundle_item_count_ending1),
                            getString(R.string.shop_bundle_item_count_ending2)}), count);
            countView.setText(ending);
        } else {
            countView.setVisibility(View.GONE);
        }
    }

    private void bindViewDescription(final ShopItemModel item) {
        final String description = item.getDescription();
        if (TextUtils.isEmpty(description)) {
            detailsLayout.setVisibility(View.GONE);
        } else {
            detailsView.setText(description);
        }

        // Forces an exact measure at the full display width and the header's layout height before
        // the page is loaded.
        final int desiredWidth = View.MeasureSpec.makeMeasureSpec(Utils.getDisplaySize(this).width(), View.MeasureSpec.EXACTLY);
        final int desiredHeight = View.MeasureSpec.makeMeasureSpec(headerImage.getLayoutParams().height, View.MeasureSpec.EXACTLY);
        headerImage.measure(desiredWidth, desiredHeight);

        // The URL is loaded one second later through a Handler on the calling thread's looper.
        // This delayed load is not cancelled in onDestroy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                headerImage.loadUrl(item.getHtmlUrl());
            }
        }, 1000);
    }

    private void bindViewList(final ShopItemModel item) {
        if (item != null) {
            final List<FilterPacks.Pack> packs = item.getPacks();
            shopBunbleAdapter.setList(packs);
            shopBunbleAdapter.notifyDataSetChanged();
        }
        // Before the first layout pass getHeight() returns 0, so the dp-based minimum wins. Once
        // laid out, the taller of the two is used.
        footerHolder.setMinimumHeight((int)Math.max(buttonsLoadLayout.getHeight(), Utils.dpToPx(BUTTONS_LAYOUT_MIN_HEIGHT, this) + getResources().getDimension(R.dimen.shop_details_button_height)));
    }

    /**
     * Hides every button group first, then shows at most one. The checks run in priority order.
     * All packs installed as full versions shows loaded. All installed with a trial only clears
     * the tryable flag and leaves everything hidden. A free item shows load. A synchronized bundle
     * that is bought shows load; if not bought, it shows buy and, optionally, try. Anything else
     * waits for store prices.
     */
    private void bindViewLoad(final ShopItemModel item) {
        final String price = item.getPrice();
        if (TextUtils.isEmpty(price)) {
            byPriceView.setVisibility(View.GONE);
        } else {
            final String buyString = getString(R.string.shop_details_button_buy);
            byPriceView.setText(String.format(buyString, price));
            byPriceView.setVisibility(View.VISIBLE);
        }

        byLayout.setVisibility(View.GONE);
        waiterView.setVisibility(View.GONE);
        loadedView.setVisibility(View.GONE);
        loadView.setVisibility(View.GONE);
        byView.setVisibility(View.GONE);
        buyWaiterView.setVisibility(View.GONE);

        if (isAllFiltersInstalledAndFree()) {
            loadedView.setVisibility(View.VISIBLE);
        } else if (isAllFiltersInstalledAndSameIsTrial()) {
            item.setIsTryable(new Boolean(false));
        } else if (item.isFree()) {
            loadView.setVisibility(View.VISIBLE);
        } else if (item.isSynchronized() && item.isAllPacksSynchronized()) {
            // A purchase counts if either the bundle SKU or every single pack was bought.
            if (item.isByed() || item.isAllPacksByed()) {
                loadView.setVisibility(View.VISIBLE);
            } else {
                byLayout.setVisibility(View.VISIBLE);
                byView.setVisibility(View.VISIBLE);
                buyWaiterView.setVisibility(View.GONE);

                tryPackView.setVisibility(item.isTryable() ? View.VISIBLE : View.GONE);
            }
        } else {
            // prices not known yet: show the waiter and query the store
            byLayout.setVisibility(View.VISIBLE);
            byView.setVisibility(View.GONE);
            buyWaiterView.setVisibility(View.VISIBLE);
            tryPackView.setVisibility(View.GONE);
            // Queries the bundle SKU plus one SKU per pack; for example, a bundle of three packs
            // sends four SKUs. Results arrive in onInventoryGet or onFailedToQueryInventory.
            if (buyHelper != null && item != null) {
                final List<String> skuList = new ArrayList<>();
                skuList.add(item.getSystemName());
                for (final FilterPacks.Pack pack : item.getPacks()) {
                    skuList.add(pack.getSystemName());
                }
                buyHelper.getInventory(true, skuList);
            }
        }
    }

    private void bindViewTitle(final ShopItemModel item) {
        final String title = item.getName();
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
    }

    private void close() {
        finish();
    }

    /**
     * Each matching branch is independent. The waiter view is registered as a listener but matches
     * no branch, so tapping it does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v == closeView) {
            close();
        }

        if (v == loadView) {
            loadPack(false, false, null);
        }

        if (v == byView) {
            startBuy();
        }

        if (v == tryPackView) {
            // Passing trial=true installs the packs as trial versions without a purchase.
            loadPack(true, false, null);
        }
    }

    /**
     * Restores the same button state that loadPack's onPostExecute restores: load for free items
     * and the buy layout otherwise.
     */
    public void hideLoadWaiter() {
        if (shopItemModel.getIsFree()) {
            loadView.setVisibility(View.VISIBLE);
        } else {
            byLayout.setVisibility(View.VISIBLE);
        }
        waiterView.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the result to the billing helper first, so it can finish a purchase flow it
        // started.
        buyHelper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startBuy() {
        buyHelper.buyPackage(shopItemModel.getSystemName());
    }

    /**
     * Checks the message, localized message and toString of the exception, each lowercased. Only
     * the exception side is lowercased, so text must be given in lowercase. For example, "No space
     * left on device" matches "space".
     */
    private boolean contasinsText(Throwable exception, String text) {
        boolean isInstance = false;
        String s = exception.getMessage();
        if (!TextUtils.isEmpty(s) && s.toLowerCase().contains(text)) {
            isInstance = true;
        }
        s = exception.getLocalizedMessage();
        if (!TextUtils.isEmpty(s) && s.toLowerCase().contains(text)) {
            isInstance = true;
        }
        s = exception.toString();
        if (!TextUtils.isEmpty(s) && s.toLowerCase().contains(text)) {
            isInstance = true;
        }
        return isInstance;
    }

    private void showSpaceErrorDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.shop_details_request_no_space_error_message);
            // The dialog only informs, with a single button that closes it.
            builder.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void showErrorDialog() {
        try {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage(R.string.shop_details_request_error_message);
            // Retry goes through onClick(loadView), so it reruns loadPack(false, false, null) even
            // if the failed attempt was a trial or a purchase install.
            builder1.setPositiveButton(R.string.shop_details_request_error_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    ShopDetailsBundleActivity.this.onClick(loadView);
                    dialog.cancel();
                }
            });
            builder1.setNeutralButton(R.string.shop_details_request_error_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder1.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * trial marks the install as a trial, isBuy and orderId tie it to a completed purchase. The
     * buttons are hidden and the waiter shown until onPostExecute runs on the main thread.
     */
    private void loadPack(final boolean trial, final boolean isBuy, final String orderId) {
        loadView.setVisibility(View.GONE);
        loadedView.setVisibility(View.GONE);
        byLayout.setVisibility(View.GONE);
        waiterView.setVisibility(View.VISIBLE);

        final FilterStorage filterStorage = new FilterStorage();
        final InstallDialog dialog = new InstallDialog(this);
        dialog.setFlterStorage(filterStorage);
        dialog.setActivity(ShopDetailsBundleActivity.this);
        dialog.show();

        AsyncTask<Void, Void, Throwable> task = new AsyncTask<Void, Void, Throwable>() {

            @Override
            protected Throwable doInBackground(Void... params) {
                try {
                    // The dialog becomes the storage listener inside the task, just before
                    // saveBundle starts.
                    filterStorage.setListener(dialog);
                    filterStorage.saveBundle(shopItemModel, ShopDetailsBundleActivity.this, trial, isBuy, orderId, true);
                    // Errors are returned rather than thrown, so onPostExecute always runs and can
                    // choose a dialog.
                    return null;
                } catch (FileNotFoundException e2) {
                    return e2;
                } catch (IOException e) {
                    return e;
                } catch (Throwable e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Throwable result) {
                // Restores the buttons before the early return below, so a forced cancel still
                // leaves a usable screen.
                if (shopItemModel.getIsFree()) {
                    loadView.setVisibility(View.VISIBLE);
                } else {
                    byLayout.setVisibility(View.VISIBLE);
                }
                waiterView.setVisibility(View.GONE);
                // Dismiss can throw once the activity's window is gone, so it is guarded.
                try {
                    dialog.dismiss();
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // If the user force-cancelled the install, both the error dialogs and the success
                // state are skipped.
                if (dialog.isCanceledForce()) {
                    return;
                }

                if (result != null) {
                    result.printStackTrace();

                    if (contasinsText(result, "space")) {
                        showSpaceErrorDialog();
                    } else {
                        showErrorDialog();
                    }

                } else {
                    // On success only the loaded view remains, and a broadcast announces the newly
                    // installed pack.
                    byLayout.setVisibility(View.GONE);
                    waiterView.setVisibility(View.GONE);
                    loadedView.setVisibility(View.GONE);
                    loadView.setVisibility(View.GONE);
                    loadedView.setVisibility(View.VISIBLE);
                    sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        // Each time the screen resumes, it clears the image loader's memory cache and the shared
        // SVG map and requests a garbage collection before the superclass runs.
        ImageLoader.getInstance().clearMemoryCache();
        SvgHash.getInstance().getMap().clear();
        System.gc();
        super.onResume();
    }

    /**
     * Ignored until bindView has set shopItemModel. checkPurchased runs first so that bindViewLoad
     * sees the updated flags.
     */
    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (shopItemModel != null) {
                checkPurchased(shopItemModel);
                bindViewLoad(shopItemModel);
            }
        }
    };

    /**
     * A purchase of either the bundle SKU or the single-pack SKU counts. The item is then
     * rewritten as bought and free at price "0" in USD, so bindViewLoad shows load unless the
     * packs are already installed.
     */
    private void checkPurchased(final ShopItemModel item) {
        PurchaseManager purchaseManager = new PurchaseManager(this);
        if (purchaseManager.isPurchased(item.getSystemName()) || purchaseManager.isPurchased(item.getSystemNameForSinglePack())) {
            item.setByed(true);
            item.setSynchronized(true);
            item.setIsForShare(false);
            item.setIsFree(true);
            item.setIsTryable(false);
            item.setPrice("0");
            item.setPriceCurrencyCode("USD");
            item.setPriceValue(0d);
        }
    }

    /**
     * Returns true for a missing model. It returns true only when every pack is installed and at
     * least one installed pack is a trial. For example, A installed as trial and B installed as
     * full gives true; with B missing, it gives false.
     */
    private boolean isAllFiltersInstalledAndSameIsTrial() {
        boolean result = false;

        if (shopItemModel == null) {
            return true;
        }

        if (shopItemModel.getPacks() != null && shopItemModel.getPacks().size() > 0) {
            boolean isAllInstalled = true;
            boolean isAllTrial = false;
            for (FilterPacks.Pack pack : shopItemModel.getPacks()) {
                final FilterPack filterPack = FilterStorage.isFilterExist(pack.getId(), this);
                if (filterPack == null) {
                    isAllInstalled = false;
                } else {
                    if (filterPack.isTryPack()) {
                        isAllTrial = true;
                    }
                }
            }

            result = isAllInstalled && isAllTrial;
        }


        return result;
    }

    /**
     * Starts from true, so a missing model or a null or empty pack list counts as fully installed.
     * It stops at the first pack that is missing or installed as a trial.
     */
    private boolean isAllFiltersInstalledAndFree() {
        boolean result = true;

        if (shopItemModel == null) {
            return true;
        }

        if (shopItemModel.getPacks() != null && shopItemModel.getPacks().size() > 0) {
            for (FilterPacks.Pack pack : shopItemModel.getPacks()) {
                final FilterPack filterPack = FilterStorage.isFilterExist(pack.getId(), this);
                if (filterPack == null) {
                    result = false;
                    break;
                }

                if (filterPack.isTryPack()) {
                    result = false;
                    break;
                }
            }
        }

        return result;
    }

    //
    // BUY HELPER
    //

    private class BuyHelperImpl extends BuyHelper {

        public BuyHelperImpl(AppCompatActivity activity) {
            super(activity);
        }

        /**
         * Schedules a rebind after 10 seconds. If prices are still unsynchronized, bindViewLoad
         * queries the inventory again, so the query repeats until it succeeds or the activity is
         * destroyed.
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
         * Copies the bundle's price details and purchase state, then each pack's, into the shared
         * model. A purchase counts only when verifyDeveloperPayload accepts it.
         */
        @Override
        protected void onInventoryGet(Inventory inventory) {
            if (inventory != null) {
                final String mainSkuKey = shopItemModel.getSystemName();
                final SkuDetails mainSkuDetails = inventory.getSkuDetails(mainSkuKey);
                final Purchase mainPurchase = inventory.getPurchase(mainSkuKey);

                if (mainSkuDetails != null) {
                    shopItemModel.setPriceValue(mainSkuDetails.getPriceDouble());
                    shopItemModel.setPriceCurrencyCode(mainSkuDetails.getPriceCurrencyCode());
                    shopItemModel.setPrice(mainSkuDetails.getPrice());
                    shopItemModel.setSynchronized(true);
                }

                if (mainPurchase != null) {
                    shopItemModel.setByed(buyHelper.verifyDeveloperPayload(mainPurchase));
                }

                if (shopItemModel.getPacks() != null && shopItemModel.getPacks().size() > 0) {
                    for (FilterPacks.Pack pack : shopItemModel.getPacks()) {
                        final String packSkuKey = pack.getSystemName();
                        final SkuDetails skuDetails = inventory.getSkuDetails(packSkuKey);
                        final Purchase purchase = inventory.getPurchase(packSkuKey);
                        if (skuDetails != null) {
                            pack.setPrice(skuDetails.getPrice());
                            pack.setSynchronized(true);
                        }

                        if (purchase != null) {
                            pack.setByed(buyHelper.verifyDeveloperPayload(purchase));
                        }
                    }
                }
            }

            // The screen is rebound only when something changed. Otherwise the buy waiter stays
            // visible and no retry is scheduled from here.
            if (shopItemModel.isSynchronized() || shopItemModel.isByed()) {
                bindViewLoad(shopItemModel);
            }

            super.onInventoryGet(inventory);
        }

        @Override
        public void buyPackage(String packID) {
            super.buyPackage(packID);
        }

        /**
         * The superclass handles the purchase first. A non-null purchase then installs the bundle
         * with isBuy set and its order id, and reports an analytics action and an item with
         * quantity 1 at the model's price and currency.
         */
        @Override
        protected void onPurchaseApplay(Purchase purchase) {
            super.onPurchaseApplay(purchase);
            if (purchase != null) {
                loadPack(false, true, purchase.getOrderId());
                Utils.googleActionSend("filterspack", "buy", "from_shop", ShopDetailsBundleActivity.this);
                if (shopItemModel != null) {
                    Utils.googleItemSend(ShopDetailsBundleActivity.this, purchase.getOrderId(), purchase.getSku(), purchase.getSku(), "filter", shopItemModel.getPriceValue(), 1L, shopItemModel.getPriceCurrencyCode(),
                            GoogleAnalyticsUtils.getInstance(ShopDetailsBundleActivity.this).getScreen());
                }
            }
        }
    }

}
