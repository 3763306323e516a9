/*
 * Decides whether an upsell banner for a paid bundle may be shown, refreshes the banner model from
 * a server, prices it from the billing inventory and installs the bundle's contents.
 * requestUpgradeDialog fetches a model and reconciles it with the copy stored in SettingsApp. It
 * then asks BuyHelperImpl for inventory of the bundle SKUs and each product's system name, and
 * onInventoryGet fills in prices, currency and owned SKUs before storing the model back. isShowNow
 * reads that stored model and install maps it to a bundle saved on a thread pool behind an
 * InstallDialog, reporting through Listener. onCreate must run before onActivityResult or
 * requestUpgradeDialog, since both use buyHelper without a null check.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.PinkiePie;
import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;
import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;
import com.torvirex.Camly.service.invokers.UpgradeBannerInvoker;
import com.torvirex.Camly.service.managers.ads.AdsManagerBase;
import com.torvirex.Camly.service.managers.ads.IAdsManager;
import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgGroup;
import com.torvirex.Camly.ui.edit.view.design.stickers.model.StickersFactory;
import com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity;
import com.torvirex.Camly.ui.share.ShareActivity;
import com.torvirex.Camly.ui.shop.BuyHelper;
import com.torvirex.Camly.ui.shop.ShopItemModel;
import com.torvirex.Camly.ui.shop.details.InstallDialog;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.PurchaseTrackListenr;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;
import com.torvirex.Camly.utils.biling.SkuDetails;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UpgradeBannerManager {
    /**
     * Used as the Context for dialogs, broadcasts, purchase managers and the banner screen, and as
     * the host of the billing helper.
     */
    protected AppCompatActivity activity;
    /**
     * Created only in onCreate, so it stays null until then.
     */
    private BuyHelperImpl buyHelper;
    /**
     * Optional; every call on it is guarded by a null check.
     */
    private Listener listener;

    public UpgradeBannerManager(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when a ConnectivityManager exists and its active network is both available
     * and connected; any throwable while querying is printed and yields false.
     */
    private static boolean checkInternetConnection(Context context) {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conMgr != null && conMgr.getActiveNetworkInfo() != null
                    && conMgr.getActiveNetworkInfo().isAvailable()
                    && conMgr.getActiveNetworkInfo().isConnected()) {
                return true;
            } else {
                System.out.println("Internet Connection Not Present");
                return false;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return false;
    }

    /**
     * Checks the message, then the localized message, then toString, lowercasing each one; text
     * itself is not lowercased, so it must be passed in lowercase to match.
     */
    private boolean contasinsText(Throwable e, String text) {
        if (!TextUtils.isEmpty(e.getMessage())) {
            if (e.getMessage().toLowerCase().contains(text))
                return true;
        }

        if (!TextUtils.isEmpty(e.getLocalizedMessage())) {
            if (e.getLocalizedMessage().toLowerCase().contains(text))
                return true;
        }

        if (!TextUtils.isEmpty(e.toString())) {
            if (e.toString().toLowerCase().contains(text))
                return true;
        }

        return false;
    }

    /**
     * Runs on the background thread inside install: sticker products are registered through
     * StickersFactory and background products are marked purchased now; filter products are not
     * handled here because mapModel turns them into packs.
     */
    private void installSubtypes(UpgradeBannerModel data) {
        StickersFactory stickersFactory = new StickersFactory(activity);

        for (UpgradeBannerModel.Product product : data.getProducts()) {
            if (product.isTypeSticker()) {
                SvgGroup svgGroup = new SvgGroup();
                svgGroup.setSystemName(product.getSystem_name());
                stickersFactory.onStickerByed(svgGroup);
            }
        }

        PurchaseManager purchaseManager = new PurchaseManager(activity);

        for (UpgradeBannerModel.Product product : data.getProducts()) {
            if (product.isTypeBg()) {
                purchaseManager.setPurchased(product.getSystem_name(), System.currentTimeMillis());
            }
        }
    }

    /**
     * Returns false at the first failing condition: active subscription, all-free mode, a missing,
     * hidden, bought or disabled model, a pro version, too few sharings, missing currency, prices
     * or products, no connection, or everything already installed free. Prices and currency are
     * filled by onInventoryGet, so a model that was fetched but never priced is not shown.
     */
    public static boolean isShowNow(Context context) {

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        UpgradeBannerModel upgradeBannerModel = settingsApp.getUpgradeBannerModel();
        int sharings = settingsApp.getSharingsCount();
        settingsApp.getUpgradeBannerShows();
        boolean isAllFree = settingsApp.isAllFree();

        boolean hasSubscription = InitDI.Companion.injectSubscriptionManagerHelper().isSubscriptionPurchased();
        if (hasSubscription) {
            return false;
        }

        if (isAllFree) {
            return false;
        }

        if (upgradeBannerModel == null) {
            return false;
        }

        if (upgradeBannerModel.isShow() == false) {
            return false;
        }

        if (upgradeBannerModel.isByedAll()) {
            return false;
        }

        if (upgradeBannerModel.isBuyed()) {
            return false;
        }

        if (upgradeBannerModel.isDisabled()) {
            return false;
        }

        ProUnlockManager proUnlockManager = new ProUnlockManager(context);

        if (proUnlockManager.isProVersion()) {
            return false;
        }


        // The banner waits for enough sharings: with a threshold of 3, two sharings return false
        // and three pass.
        if (upgradeBannerModel.getCountsSharingsBeforeShowValue() > sharings) {
            return false;
        }

        if (TextUtils.isEmpty(upgradeBannerModel.getCurrency())) {
            return false;
        }

        if (upgradeBannerModel.getPriceSubItems() <= 0) {
            return false;
        }

        if (upgradeBannerModel.getPriceUpgrade() <= 0) {
            return false;
        }

        if (upgradeBannerModel.getPriceUpgradeSale() <= 0) {
            return false;
        }

        if (upgradeBannerModel.getProducts() == null) {
            return false;
        }

        if (upgradeBannerModel.getProducts().size() <= 0) {
            return false;
        }

        // The connection is checked only after the stored data passes, so being offline only
        // matters for an otherwise showable banner.
        if (!checkInternetConnection(context)) {
            return false;
        }

        if (upgradeBannerModel.isInstalledAndFreeAll(context)) {
            return false;
        }

        // When the new pro banner is enabled, every banner image must already be in the
        // ProImagesCacher cache, so the banner never opens with images that still need loading.
        if (settingsApp.getNewProBannerVisible()) {
            if (upgradeBannerModel.getImages() == null) {
                return false;
            }

            if (upgradeBannerModel.getImages().size() == 0) {
                return false;
            }

            if (BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(upgradeBannerModel.getImages()) == false) {
                return false;
            }
        }

        return true;
    }


    /**
     * Applies the same checks as isShowNow except the connectivity test and the subscription test,
     * so it can answer true while offline or for a subscribed user.
     */
    public static boolean isShowNowExceptInternetConection(Context context) {

        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        UpgradeBannerModel upgradeBannerModel = settingsApp.getUpgradeBannerModel();
        int sharings = settingsApp.getSharingsCount();
        settingsApp.getUpgradeBannerShows();
        boolean isAllFree = settingsApp.isAllFree();

        if (isAllFree) {
            return false;
        }

        if (upgradeBannerModel == null) {
            return false;
        }

        if (upgradeBannerModel.isShow() == false) {
            return false;
        }

        if (upgradeBannerModel.isByedAll()) {
            return false;
        }

        if (upgradeBannerModel.isBuyed()) {
            return false;
        }

        if (upgradeBannerModel.isDisabled()) {
            return false;
        }

        ProUnlockManager proUnlockManager = new ProUnlockManager(context);

        if (proUnlockManager.isProVersion()) {
            return false;
        }


        if (upgradeBannerModel.getCountsSharingsBeforeShowValue() > sharings) {
            return false;
        }

        if (TextUtils.isEmpty(upgradeBannerModel.getCurrency())) {
            return false;
        }

        if (upgradeBannerModel.getPriceSubItems() <= 0) {
            return false;
        }

        if (upgradeBannerModel.getPriceUpgrade() <= 0) {
            return false;
        }

        if (upgradeBannerModel.getPriceUpgradeSale() <= 0) {
            return false;
        }

        if (upgradeBannerModel.getProducts() == null) {
            return false;
        }

        if (upgradeBannerModel.getProducts().size() <= 0) {
            return false;
        }


        if (upgradeBannerModel.isInstalledAndFreeAll(context)) {
            return false;
        }

        if (settingsApp.getNewProBannerVisible()) {
            if (upgradeBannerModel.getImages() == null) {
                return false;
            }

            if (upgradeBannerModel.getImages().size() == 0) {
                return false;
            }

            if (BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(upgradeBannerModel.getImages()) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a bundle ShopItemModel whose system name and price come from the sale product when
     * isPromo is true and from the main product otherwise, flagged as bought, free, new and
     * synchronized.
     */
    private ShopItemModel mapModel(final boolean isPromo,
                                     UpgradeBannerModel model) {
        ShopItemModel shopItemModel = new ShopItemModel();

        shopItemModel.setSystemName(isPromo ? model.getProduct_sale_id() : model.getProduct_id());
        shopItemModel.setByed(true);
        shopItemModel.setIsForShare(false);
        shopItemModel.setIsFree(true);
        shopItemModel.setIsNew(true);
        shopItemModel.setIsTryable(false);
        shopItemModel.setName("");
        shopItemModel.setPrice("");
        shopItemModel.setPriceCurrencyCode(model.getCurrency());
        shopItemModel.setPriceValue(isPromo ? model.getPriceUpgradeSale() : model.getPriceUpgrade());
        shopItemModel.setSynchronized(true);
        shopItemModel.setType("bundle");



        // Only filter products become packs here; stickers and backgrounds are installed
        // separately by installSubtypes.
        for(UpgradeBannerModel.Product product : model.getProducts()) {
            if(product.isTypeFilter()) {
                FilterPacks.Pack pack = new FilterPacks.Pack();

                pack.setBinaryUrl(product.getBinaryUrl());
                pack.setByed(true);
                pack.setCountFilters(0);
                pack.setCoverUrl("");
                pack.setId(product.getId().toString());
                pack.setName(product.getSystem_name());
                pack.setPrice("");
                pack.setSynchronized(true);
                pack.setSystemName(product.getSystem_name());

                shopItemModel.getPacks().add(pack);
            }
        }


        return shopItemModel;
    }

    /**
     * Propagates bundle ownership to the individual products: if either the main or the sale SKU
     * is purchased, each non-null product's system name is marked purchased with that SKU's date.
     * Returns without change on null data, an empty SKU id or no products.
     */
    public static void setBundlesBought(UpgradeBannerModel data, Context context){
        if(data == null) {
            return;
        }

        final String byProductId = data.getProduct_id();
        final String byPromoProductId = data.getProduct_sale_id();

        if(TextUtils.isEmpty(byProductId)) {
            return;
        }

        if(TextUtils.isEmpty(byPromoProductId)) {
            return;
        }

        if(data.getProducts() == null) {
            return;
        }

        if(data.getProducts().size() == 0) {
            return;
        }

        PurchaseManager purchaseManager = new PurchaseManager(context);

        boolean byProductPurchased = purchaseManager.isPurchased(byProductId);
        boolean byPromoProductPurchased = purchaseManager.isPurchased(byPromoProductId);

        if (byProductPurchased == false && byPromoProductPurchased == false) {
            return;
        }

        // The early return guarantees that at least one branch below overwrites this value.
        long date = -1;

        if (byProductPurchased) {
            date = purchaseManager.getPurchaseDate(byProductId);
        }

        // When both SKUs are owned the sale date wins because it is read second: main bought at
        // 100 and sale at 200 gives every product 200.
        if (byPromoProductPurchased) {
            date = purchaseManager.getPurchaseDate(byPromoProductId);
        }


        for(int i = 0; i < data.getProducts().size(); i++) {
            UpgradeBannerModel.Product product = data.getProducts().get(i);

            if (product != null) {
                purchaseManager.setPurchased(product.getSystem_name(), date);
            }
        }

    }

    /**
     * Retry calls install again with the same arguments; cancel ends the load through onLoadEnd.
     * Any throwable while building or showing the dialog is printed and swallowed, in which case
     * onLoadEnd is not called.
     */
    private void showErrorDialog(final boolean isPromo, final boolean isByed, final String orderId) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(R.string.shop_details_request_error_message);

            builder.setPositiveButton(R.string.shop_details_request_error_retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    install(isPromo, isByed, orderId);
                    dialog.cancel();
                }
            });

            builder.setNeutralButton(R.string.shop_details_request_error_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (listener != null) {
                        listener.onLoadEnd();
                    }
                }
            });

            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers no retry, only a dismiss button that ends the load.
     */
    private void showSpaceErrorDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

            builder.setMessage(R.string.shop_details_request_no_space_error_message);


            builder.setNeutralButton(R.string.shop_details_request_no_space_error_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (listener != null) {
                        listener.onLoadEnd();
                    }
                }
            });

            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored model and returns without notifying the listener when there is none.
     * Otherwise it signals onLoadStart, shows an InstallDialog tied to a new FilterStorage, and
     * runs installSubtypes and saveBundle off the main thread.
     */
    public void install(final boolean isPromo, final boolean isByed, final String orderId) {
        SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        final UpgradeBannerModel model = settingsApp.getUpgradeBannerModel();

        if (model == null) {
            return;
        }

        final ShopItemModel shopItemModel = mapModel(isPromo, model);

        if (listener != null)
            listener.onLoadStart();


        final FilterStorage filterStorage = new FilterStorage();

        InstallDialog installDialog = new InstallDialog(activity);
        installDialog.setFlterStorage(filterStorage);
        installDialog.setActivity(activity);
        installDialog.show();

        // A final alias so the anonymous task can reach the dialog.
        final InstallDialog dialog = installDialog;


        AsyncTask<Void, Void, Throwable> task = new AsyncTask<Void, Void, Throwable>() {
            @Override
            protected Throwable doInBackground(Void... voids) {
                try {

                    installSubtypes(model);

                    // The dialog is attached as the storage listener before saving so it receives
                    // the storage's callbacks during the save.
                    filterStorage.setListener(dialog);
                    filterStorage.saveBundle(shopItemModel, activity, false, isByed, orderId, true);


                } catch (FileNotFoundException e) {
                    return e;
                } catch (IOException e) {
                    return e;
                } catch (Throwable e) {
                    return e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Throwable error) {
                try {
                    // The dialog is dismissed first; after a forced cancel the outcome is ignored,
                    // even an error, and only onLoadEnd is called. A throwable here is printed and
                    // the flow continues to the error check.
                    dialog.dismiss();
                    if (dialog.isCanceledForce()) {

                        if (listener != null) {
                            listener.onLoadEnd();
                        }

                        return;
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }


                if (error != null) {

                    try {
                        // The full stack trace is turned into a string so it can be logged as a
                        // handled exception.
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        error.printStackTrace(pw);
                        String sStackTrace = sw.toString(); // stack trace as a string

                        HandledException.logHandled("On pack install failed \n" +
                                "Message: " + sStackTrace, null);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }


                    error.printStackTrace();

                    // An error whose message or text mentions "Space" in any case gets the dialog
                    // without retry; every other error gets the retry dialog, whose retry passes
                    // false and an empty order id rather than the original values.
                    if (contasinsText(error, "space")) {
                        showSpaceErrorDialog();
                    } else {
                        showErrorDialog(isPromo, false, "");
                    }

                    return;
                }

                // On success the listener gets onLoadSucess then onLoadEnd, and the PACK_BY
                // broadcast is sent afterwards.
                if (listener != null)
                    listener.onLoadSucess();

                if (listener != null) {
                    listener.onLoadEnd();
                }


                activity.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.PACK_BY"));

            }
        };

        // The thread pool executor lets the install run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Forwards billing activity results to the helper; onCreate must have run first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        buyHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must be called before requestUpgradeDialog and onActivityResult, which both use buyHelper
     * without checking it.
     */
    public void onCreate() {
        buyHelper = new BuyHelperImpl(activity);
        buyHelper.onCreate();
    }

    public void onDestroy() {
        if (buyHelper != null) {
            buyHelper.onDestroy();
        }
    }

    /**
     * Hook for subclasses, called when a request ends with a load error, an IAB helper failure, an
     * inventory failure or after inventory is processed; it is not called when the load returns
     * neither a model nor an error.
     */
    protected void onUpgradeRequestFinish() {

    }

    /**
     * Removes, in place, products whose from-date is later than the purchase date of the owned
     * bundle SKU. Skipped for pro builds (resource flag), null or empty models, or when neither
     * SKU is purchased. Example: main bought at 1000, a product from 1500 is removed and one from
     * 900 kept; throwables are printed and swallowed.
     */
    protected void removeUpDatePacks(final UpgradeBannerModel model) {
        try {
            Resources resources = activity.getResources();
            boolean isProVersion = resources.getBoolean(R.bool.isProVersion);

            if (isProVersion) {
                return;
            }


            if (model == null) {
                return;
            }

            if (model.getProducts() == null) {
                return;
            }

            if (model.getProducts().size() == 0) {
                return;
            }

            PurchaseManager purchaseManager = new PurchaseManager(activity);

            long productPriceDate = purchaseManager.getPurchaseDate(model.getProduct_id());
            long productPriceSaleDate = purchaseManager.getPurchaseDate(model.getProduct_sale_id());
            boolean productPriceIsByed = purchaseManager.isPurchased(model.getProduct_id());
            boolean productPriceSaleIsByed = purchaseManager.isPurchased(model.getProduct_sale_id());

            if (productPriceIsByed == false && productPriceSaleIsByed == false) {
                return;
            }

            // Drop products that appeared after the bundle was purchased
            for(int i = 0; i < model.getProducts().size(); i++) {
                UpgradeBannerModel.Product product = model.getProducts().get(i);

                if (product != null) {

                    long modelPurchasedTime = product.getFromDateValue();

                    if(productPriceIsByed && modelPurchasedTime > productPriceDate) {
                        model.getProducts().remove(i);
                        // Stepping the index back compensates for remove shifting later elements
                        // left, so the next product is not skipped.
                        i--;
                        continue;
                    }

                    if(productPriceSaleIsByed && modelPurchasedTime > productPriceSaleDate) {
                        model.getProducts().remove(i);
                        i--;
                        continue;
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * On a load error only onUpgradeRequestFinish runs. On success it unlocks bought products,
     * prunes later packs, reconciles the fetched model with the stored one, collects SKUs and
     * requests inventory, whose result arrives in BuyHelperImpl.
     */
    public void requestUpgradeDialog() {
        UpgradeBannerInvoker upgradeInvoker = new UpgradeBannerInvoker(activity, new ApiListener<UpgradeBannerModel>() {
            @Override
            public void onDataLoad(UpgradeBannerModel model, Throwable error) {

                if (error != null) {
                    onUpgradeRequestFinish();
                    return;
                }

                if (model != null) {
                    new ProUnlockManager(activity).addBoughtProductsIfNeeded(model);

                    removeUpDatePacks(model);


                    SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
                    UpgradeBannerModel settingsModel = settingsApp.getUpgradeBannerModel();

                    // The stored model is replaced only when missing or older: stored id 4 and
                    // fetched 5 replaces it, resets the show count and forces show; stored 5 and
                    // fetched 5 keeps the stored object with its existing fields.
                    if (settingsModel == null || settingsModel.getIdValue() < model.getIdValue()) {
                        model.setShow(true);
                        settingsApp.setUpgradeBannerModel(model);
                        settingsApp.setUpgradeBannerShows(0);
                        settingsModel = model;
                    }

                    if (settingsModel != null && model != null) {
                        // A kept stored model that has no images takes the fetched model's images.
                        if (settingsModel.getImages() == null || settingsModel.getImages().size() <= 0) {
                            if (model.getImages() != null) {
                                settingsModel.setImages(model.getImages());
                            }
                        }
                    }


                    final UpgradeBannerModel data = settingsModel;

                    // The helper must hold the model before getInventory, since onInventoryGet
                    // reads it; this is the stored model, which may differ from the one just
                    // fetched.
                    buyHelper.setData(data);

                    // SKUs queried are the main and sale bundle ids plus each product's non-empty
                    // system name.
                    List<String> skuList = new ArrayList<String>();

                    skuList.add(data.getProduct_id());
                    skuList.add(data.getProduct_sale_id());

                    for (UpgradeBannerModel.Product product : data.getProducts()) {

                        String system_name = product.getSystem_name();

                        if (!TextUtils.isEmpty(system_name)) {
                            skuList.add(system_name);
                        }
                    }

                    // When everything is already installed free, the pro button is hidden and the
                    // change persisted.
                    if (data.isInstalledAndFreeAll(activity)) {
                        data.setProButtonShow(false);
                        settingsApp.setUpgradeBannerModel(data);
                    }



                    // Images come from the fetched model, along with its url, so the cache is
                    // warmed even when the stored model was kept.
                    if (model != null && model.getImages() != null) {
                        BaseApplication.getInstance().getProImagesCacher().cacheImages(model.getImages());
                    }

                    if (model != null) {
                        BaseApplication.getInstance().getProImagesCacher().
                                cacheImages(Arrays.asList(model.getUrl()));

                    }

                    buyHelper.getInventory(true, skuList);


                    // Tells listeners to refresh the pro button; onInventoryGet sends the same
                    // broadcast again with prices filled in.
                    activity.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
                }

            }
        });

        upgradeInvoker.getData();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing unless isShowNow passes. In a ShareActivity that has an after-save ads manager
     * it calls PinkiePie.DianePie() and returns without opening the banner itself; otherwise it
     * counts one more show and opens the banner with the share start type.
     */
    public void showBanner() {
        if (isShowNow(activity)) {
            if (activity instanceof ShareActivity) {
                if(((ShareActivity)activity).getAdsManagerAfterSave() != null) {
                    ((ShareActivity)activity).getAdsManagerAfterSave();

                    AdsManagerBase.ManagerListener managerListener =  new AdsManagerBase.ManagerListener(){

                        @Override
                        public void onNetReady(IAdsManager manager) {
                            if ( manager == null ) {
                                InitDI.Companion.injectSettingsApp().incUpgradeBannerShows();
                                showBannerForce(UpgradeBannerActivity.StartType.share);
                            }
                        }




                    };

                    PinkiePie.DianePie();

                    return;
                }
            }


            InitDI.Companion.injectSettingsApp().incUpgradeBannerShows();
            showBannerForce(UpgradeBannerActivity.StartType.share);
        }
    }

    /**
     * Opens the banner without the isShowNow checks and without counting a show.
     */
    public void showBannerForce(UpgradeBannerActivity.StartType startType) {
        UpgradeBannerActivity.show(startType, activity);
    }

    /**
     * onLoadStart marks the start of an install; onLoadEnd follows success, a forced cancel or
     * dismissing an error dialog; onLoadSucess comes only after a successful save.
     */
    public interface Listener {
        void onLoadEnd();

        void onLoadStart();

        void onLoadSucess();

    }


    /**
     * Routes billing callbacks back into the manager and writes prices and ownership into the
     * model given through setData.
     */
    private class BuyHelperImpl extends BuyHelper {
        /**
         * Must be set before inventory arrives, because onInventoryGet dereferences it.
         */
        private UpgradeBannerModel data;

        public BuyHelperImpl(AppCompatActivity activity) {
            super(activity);
        }

        @Override
        protected void onFailedToCreateIabHelper(IabResult result) {
            onUpgradeRequestFinish();
        }

        @Override
        protected void onFailedToQueryInventory(IabResult result) {
            Log.e("TAG", result + " " + result.getResponse() + " " + result.getMessage());
            onUpgradeRequestFinish();
        }

        /**
         * Fills in prices from the SKU details; a missing detail leaves 0, which makes isShowNow
         * reject the banner. The sub-item price is the sum of product prices, e.g. 1.99 and 2.99
         * give 4.98, and the currency is the last non-empty code seen.
         */
        @Override
        protected void onInventoryGet(Inventory inventory) {
            super.onInventoryGet(inventory);

            SkuDetails mainProduct = inventory.getSkuDetails(data.getProduct_id());
            SkuDetails promoProduct = inventory.getSkuDetails(data.getProduct_sale_id());

            double priceSubItems = 0;

            //Main price
            double priceValue = 0;
            if(mainProduct != null) {
                priceValue = mainProduct.getPriceDouble();
            }

            //Sale price
            double priceValueSale = 0;
            if(promoProduct != null) {
                priceValueSale = promoProduct.getPriceDouble();
            }


            String currencyCode = "";

            for (UpgradeBannerModel.Product product : data.getProducts()) {

                SkuDetails details = inventory.getSkuDetails(product.getSystem_name());

                if (details != null) {
                    priceSubItems += details.getPriceDouble();

                    if (!TextUtils.isEmpty(details.getPriceCurrencyCode())) {
                        currencyCode = details.getPriceCurrencyCode();
                    }
                }
            }

            SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();

            // The flag is set before sending, so all existing purchases are reported at most once
            // even if the sends fail.
            if (settingsApp.isOldPurchasesSendToServer() == false) {
                settingsApp.setOldPurchasesSendToServer(true);

                for (Purchase purchase : inventory.getAllPurchases()) {

                    PurchaseTrackInvoker purchaseTrackInvoker = new PurchaseTrackInvoker(activity, new PurchaseTrackListenr(activity));

                    purchaseTrackInvoker.send(purchase.getOrderId(),
                            purchase.getSku(),
                            "" + GoogleAnalyticsUtils.getInstance(activity).getScreen());
                }
            }

            // Owned SKUs from the inventory become the model's bought list before the unlock check
            // reads it.
            List<String> purchases = new ArrayList<String>();

            for (Purchase purchase : inventory.getAllPurchases()) {
                purchases.add(purchase.getSku());
            }

            data.setByed(purchases);



            new ProUnlockManager(activity).addBoughtProductsIfNeeded(data);

            data.setPriceSubItems(priceSubItems);
            data.setPriceUpgrade(priceValue);
            data.setPriceUpgradeSale(priceValueSale);

            data.setCurrency(currencyCode);

            data.setProButtonShow(true);

            // Preloads the banner image into the image loader with a no-op listener.
            ImageLoader.getInstance().loadImage(data.getUrl(), new SimpleImageLoadingListener());

            // Pruning runs before the model is stored, so the saved product list excludes packs
            // added after the purchase.
            removeUpDatePacks(data);

            settingsApp.setUpgradeBannerModel(data);

            activity.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));

            final ProUnlockManager proUnlockManager = new ProUnlockManager(activity);

            // Pro builds mark both bundle SKUs purchased with date 0 and add the sale id to the
            // bought list.
            if (proUnlockManager.isProVersion()) {
                proUnlockManager.unlockIfNeeded();

                new PurchaseManager(activity).setPurchased(data.getProduct_id(), 0L);
                new PurchaseManager(activity).setPurchased(data.getProduct_sale_id(), 0L);

                data.addByed(data.getProduct_sale_id());
            }

            // Runs after the pro marking, so in a pro build every product is marked purchased with
            // date 0.
            setBundlesBought(data, activity);

            onUpgradeRequestFinish();
        }

        /**
         * Holds the model that onInventoryGet reads and updates.
         */
        public void setData(UpgradeBannerModel data) {
            this.data = data;
        }
    }
}
