/*
 * Builds a fixed catalogue of background images and marks which ones the user may use.
 * getBackgrounds creates a fresh list of BackgroundItem objects from hard-coded drawable and asset
 * paths. Each item is tagged with an old per-pack SKU (sometimes an empty string) and the shared
 * SINGLE_PURCHASE_SKU. getBackgroundsWithPurchases calls it, then reads flags from SettingsApp and
 * purchase state from PurchaseManager and calls setFree(true) on qualifying items. No state is
 * kept between calls, and each call rebuilds every item from scratch.
 */
package com.torvirex.Camly.ui.edit.view.size.model;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.R;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.ArrayList;
import java.util.List;

/**
 * The class has no instance fields, only the constant, so any instance gives the same results and
 * the two methods can be called in either order.
 */
public class BackgroundFactory {

    /**
     * Every item built in getBackgrounds receives this SKU. getBackgroundsWithPurchases also
     * checks it directly through SettingsApp.isPurchased, so owning this one SKU unlocks the whole
     * list at once.
     */
    public static final String SINGLE_PURCHASE_SKU = "backgrounds_pack";

    /**
     * Returns the full catalogue with setFree(true) applied where allowed. It never calls
     * setFree(false), so an item not unlocked here keeps whatever state its constructor gave it.
     * Each call reads settings and purchases anew and returns a new list, so changes made to one
     * returned list don't reach the next.
     */
    public List<BackgroundItem> getBackgroundsWithPurchases(Context context) {
        // A new SettingsApp is built from the given context on every call rather than kept in a
        // field, so flag changes take effect on the next call.
        SettingsApp settingsApp = new SettingsApp(context);
        boolean allFree = settingsApp.isAllFree();
        // The four checks are joined with |=, which on booleans evaluates every operand rather
        // than stopping at the first true one. All four settings reads therefore run on each call,
        // and any one of them being true unlocks everything.
        allFree |= settingsApp.isProductsFree();
        allFree |= settingsApp.isPurchased(SINGLE_PURCHASE_SKU);
        // getUpgradeBannerModel is called twice: once for the null test and again to read isBuyed.
        // A null model counts as not bought instead of throwing.
        allFree |= (settingsApp.getUpgradeBannerModel() != null) ? settingsApp.getUpgradeBannerModel().isBuyed() : false;

        // Old per-pack SKUs are checked through PurchaseManager, while the single-pack SKU above
        // is checked through SettingsApp. The two sources are consulted separately and neither one
        // feeds the other here.
        PurchaseManager purchaseManager = new PurchaseManager(context);
        // The items come from a fresh getBackgrounds call, so mutating them in the loop below
        // cannot affect lists handed out earlier.
        List<BackgroundItem> purchases = getBackgrounds();
        for (BackgroundItem purchaseItem : purchases) {
            // When the global unlock holds, continue skips the per-item SKU lookup, so
            // PurchaseManager is never queried in that case.
            if (allFree) {
                purchaseItem.setFree(true);
                continue;
            }

            // Items bought under an old per-pack SKU stay unlocked
            String skuOld = purchaseItem.getSkuOld();
            // TextUtils.isEmpty treats null and "" alike, so items from blocks with an empty old
            // SKU never reach PurchaseManager and can only be unlocked by the global flag.
            // Example: an item tagged "bg_pack_4" becomes free when that SKU is purchased, while a
            // pack-8 item tagged "" stays as constructed.
            if (!TextUtils.isEmpty(skuOld) && purchaseManager.isPurchased(skuOld)) {
                purchaseItem.setFree(true);
            }
        }

        // The same item objects that the loop mutated are returned, in the order getBackgrounds
        // produced them.
        return purchases;
    }

    /**
     * Builds 103 items in a fixed order. The blocks below run top to bottom, and their order is
     * the order of the returned list, so moving a block changes the positions callers see. Every
     * item receives SINGLE_PURCHASE_SKU. Only the six blocks that set skuOld to bg_pack_1 through
     * bg_pack_6 carry a non-empty old SKU.
     */
    public List<BackgroundItem> getBackgrounds() {

        List<BackgroundItem> items = new ArrayList<BackgroundItem>();

        {
            // Each block sits in its own braces so that skuOld, and scale where declared, can be
            // redeclared per block without name clashes.
            String skuOld = "bg_pack_1";

            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_1_1, "drawable://" + R.drawable.bg_pack_1_1, true, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_1_2, "drawable://" + R.drawable.bg_pack_1_2, true, skuOld, SINGLE_PURCHASE_SKU, 4));
        }

        {
            String skuOld = "bg_pack_2";

            // This block uses the five-argument constructor, which takes a single path instead of
            // two. The rest of the arguments follow the same order as the six-argument form.
            items.add(new BackgroundItem("assets://backgrounds/pack-2/seamlesstexture15_500_s.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-2/seamlesstexture25_500_s.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-2/seamlesstexture26_500_s.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 4));
        }

        {
            // An empty old SKU means no legacy purchase is ever checked for these items; see the
            // isEmpty test in getBackgroundsWithPurchases.
            String skuOld = "";

            // These asset entries use the six-argument form with the same path twice and pass 3 as
            // the last argument. They are the last block in the list whose boolean is true.
            items.add(new BackgroundItem("assets://backgrounds/pack-7/1.jpg", "assets://backgrounds/pack-7/1.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/2.jpg", "assets://backgrounds/pack-7/2.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/3.jpg", "assets://backgrounds/pack-7/3.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/4.jpg", "assets://backgrounds/pack-7/4.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/5.jpg", "assets://backgrounds/pack-7/5.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/6.jpg", "assets://backgrounds/pack-7/6.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/7.jpg", "assets://backgrounds/pack-7/7.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-7/8.jpg", "assets://backgrounds/pack-7/8.jpg", true, skuOld, SINGLE_PURCHASE_SKU, 3));
        }

        {
            String skuOld = "bg_pack_3";
            // The last constructor argument is held in a local named scale only in these four
            // drawable blocks. Its value 4 matches the literal passed in the first two blocks.
            final int scale = 4;

            // From this block on, the boolean argument is false for every item, so only
            // getBackgroundsWithPurchases can mark these items free.
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_1, "drawable://" + R.drawable.bg_pack_3_1, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_2, "drawable://" + R.drawable.bg_pack_3_2, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_3, "drawable://" + R.drawable.bg_pack_3_3, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_4, "drawable://" + R.drawable.bg_pack_3_4, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_5, "drawable://" + R.drawable.bg_pack_3_5, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_6, "drawable://" + R.drawable.bg_pack_3_6, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_7, "drawable://" + R.drawable.bg_pack_3_7, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_3_8, "drawable://" + R.drawable.bg_pack_3_8, false, skuOld, SINGLE_PURCHASE_SKU, scale));
        }

        {
            String skuOld = "bg_pack_4";
            final int scale = 4;

            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_1, "drawable://" + R.drawable.bg_pack_4_1, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_2, "drawable://" + R.drawable.bg_pack_4_2, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_3, "drawable://" + R.drawable.bg_pack_4_3, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_4, "drawable://" + R.drawable.bg_pack_4_4, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_5, "drawable://" + R.drawable.bg_pack_4_5, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_6, "drawable://" + R.drawable.bg_pack_4_6, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_7, "drawable://" + R.drawable.bg_pack_4_7, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_4_8, "drawable://" + R.drawable.bg_pack_4_8, false, skuOld, SINGLE_PURCHASE_SKU, scale));

        }

        {
            String skuOld = "bg_pack_5";
            final int scale = 4;

            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_1, "drawable://" + R.drawable.bg_pack_5_1, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_2, "drawable://" + R.drawable.bg_pack_5_2, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_3, "drawable://" + R.drawable.bg_pack_5_3, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_4, "drawable://" + R.drawable.bg_pack_5_4, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_5, "drawable://" + R.drawable.bg_pack_5_5, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_6, "drawable://" + R.drawable.bg_pack_5_6, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_7, "drawable://" + R.drawable.bg_pack_5_7, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_5_8, "drawable://" + R.drawable.bg_pack_5_8, false, skuOld, SINGLE_PURCHASE_SKU, scale));

        }

        {
            String skuOld = "bg_pack_6";
            final int scale = 4;

            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_1, "drawable://" + R.drawable.bg_pack_6_1, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_2, "drawable://" + R.drawable.bg_pack_6_2, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_3, "drawable://" + R.drawable.bg_pack_6_3, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_4, "drawable://" + R.drawable.bg_pack_6_4, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_5, "drawable://" + R.drawable.bg_pack_6_5, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_6, "drawable://" + R.drawable.bg_pack_6_6, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_7, "drawable://" + R.drawable.bg_pack_6_7, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_8, "drawable://" + R.drawable.bg_pack_6_8, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            // This block has ten entries, two more than each of the other drawable packs.
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_9, "drawable://" + R.drawable.bg_pack_6_9, false, skuOld, SINGLE_PURCHASE_SKU, scale));
            items.add(new BackgroundItem("drawable://" + R.drawable.bg_pack_6_10, "drawable://" + R.drawable.bg_pack_6_10, false, skuOld, SINGLE_PURCHASE_SKU, scale));
        }

        {
            String skuOld = "";

            // The svg assets in this block pass the path twice and 7 as the last argument. Later
            // svg blocks switch to the single-path constructor.
            items.add(new BackgroundItem("assets://backgrounds/pack-8/1.svg", "assets://backgrounds/pack-8/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-8/2.svg", "assets://backgrounds/pack-8/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-8/3.svg", "assets://backgrounds/pack-8/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-8/4.svg", "assets://backgrounds/pack-8/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-8/5.svg", "assets://backgrounds/pack-8/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-8/6.svg", "assets://backgrounds/pack-8/6.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-8/7.svg", "assets://backgrounds/pack-8/7.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
        }

        {
            String skuOld = "";

            // From here to the end, every block uses the five-argument constructor with an empty
            // old SKU and false. The blocks differ only in folder, item count and the last
            // argument, which is 4, 3, 4, 7, 7, 5 and 7 in block order.
            items.add(new BackgroundItem("assets://backgrounds/pack-9/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-9/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-9/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-9/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-9/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
        }

        {
            String skuOld = "";

            items.add(new BackgroundItem("assets://backgrounds/pack-10/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-10/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-10/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-10/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-10/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 3));
            items.add(new BackgroundItem("assets://backgrounds/pack-10/6.svg", false, skuOld, SINGLE_PURCHASE_SKU, 3));
        }

        {
            String skuOld = "";

            items.add(new BackgroundItem("assets://backgrounds/pack-11/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-11/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-11/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-11/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-11/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
            items.add(new BackgroundItem("assets://backgrounds/pack-11/6.svg", false, skuOld, SINGLE_PURCHASE_SKU, 4));
        }

        {
            String skuOld = "";

            items.add(new BackgroundItem("assets://backgrounds/pack-12/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-12/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-12/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-12/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-12/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-12/6.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
        }

        {
            String skuOld = "";

            // This is the largest block, with 15 items whose file names run from 1.svg to 15.svg
            // without gaps.
            items.add(new BackgroundItem("assets://backgrounds/pack-13/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/6.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/7.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/8.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/9.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/10.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/11.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/12.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/13.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/14.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-13/15.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
        }

        {
            String skuOld = "";

            items.add(new BackgroundItem("assets://backgrounds/pack-14/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 5));
            items.add(new BackgroundItem("assets://backgrounds/pack-14/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 5));
            items.add(new BackgroundItem("assets://backgrounds/pack-14/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 5));
            items.add(new BackgroundItem("assets://backgrounds/pack-14/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 5));
        }

        {
            String skuOld = "";

            items.add(new BackgroundItem("assets://backgrounds/pack-15/1.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-15/2.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-15/3.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-15/4.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-15/5.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-15/6.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
            items.add(new BackgroundItem("assets://backgrounds/pack-15/7.svg", false, skuOld, SINGLE_PURCHASE_SKU, 7));
        }

        // The result is a plain ArrayList, so callers may add, remove or reorder items without
        // affecting later calls.
        return items;
    }
}
