/*
 * Builds the fixed catalogue of background images for the design editor, then works out which of
 * them the user may use without paying. getBackgrounds returns a new list on each call, in a fixed
 * order. In it every item carries SINGLE_PURCHASE_SKU as its sku, a group key (or an empty string)
 * in skuOld, a starting free flag and a repeat count. getBackgroundsWithPurchases takes that list
 * and reads settings from the injected SettingsApp and purchases from a PurchaseManager built on
 * the given Context. It only ever switches items to free, never back, so callers that need
 * purchase state applied must use it rather than getBackgrounds.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.model;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.ArrayList;
import java.util.List;

public class BackgroundFactory {

    /**
     * Every item stores this value as its sku, and it is also the key passed to
     * SettingsApp.isPurchased, so owning it unlocks every background at once.
     */
    public static final String SINGLE_PURCHASE_SKU = "backgrounds_pack";

    /**
     * Each call allocates a new list of new items, so callers can change flags on the result
     * without affecting later calls. Entries are added pack by pack, and within a pack they share
     * the same free flag, skuOld and repeat count.
     */
    public List<BackgroundItem> getBackgrounds() {
        List<BackgroundItem> items = new ArrayList<>();
        // Every item below receives this value as its sku argument: the fifth parameter in the
        // six-argument form, the fourth in the five-argument form.
        final String sku = SINGLE_PURCHASE_SKU;

        // Six-argument form: large path, preview path, initial free flag, skuOld group key, sku,
        // repeat count. These two bg_pack_1 entries start free, so they are usable even when no
        // purchase applies.
        items.add(new BackgroundItem("drawable://2131231174", "drawable://2131231174", true, "bg_pack_1", sku, 4));
        items.add(new BackgroundItem("drawable://2131231175", "drawable://2131231175", true, "bg_pack_1", sku, 4));

        // Five-argument form: BackgroundItem copies the single path into uriPreview, so large and
        // preview images are the same file.
        items.add(new BackgroundItem("assets://backgrounds/pack-2/seamlesstexture15_500_s.jpg",  true, "bg_pack_2", sku,  4));
        items.add(new BackgroundItem("assets://backgrounds/pack-2/seamlesstexture25_500_s.jpg",  true, "bg_pack_2", sku,  4));
        items.add(new BackgroundItem("assets://backgrounds/pack-2/seamlesstexture26_500_s.jpg",  true, "bg_pack_2", sku,  4));

        // These pack-7 items start free but have an empty skuOld, so the per-item purchase check
        // skips them. They stay free because nothing resets the flag.
        items.add(new BackgroundItem("assets://backgrounds/pack-7/1.jpg", "assets://backgrounds/pack-7/1.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/2.jpg", "assets://backgrounds/pack-7/2.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/3.jpg", "assets://backgrounds/pack-7/3.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/4.jpg", "assets://backgrounds/pack-7/4.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/5.jpg", "assets://backgrounds/pack-7/5.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/6.jpg", "assets://backgrounds/pack-7/6.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/7.jpg", "assets://backgrounds/pack-7/7.jpg", true, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-7/8.jpg", "assets://backgrounds/pack-7/8.jpg", true, "", sku, 3));

        // From here on every item starts locked. The bg_pack_3 to bg_pack_6 groups can each be
        // unlocked on their own when PurchaseManager reports the matching skuOld as purchased.
        items.add(new BackgroundItem("drawable://2131231194", "drawable://2131231194", false, "bg_pack_3", sku, 4)); // bg_pack_3
        items.add(new BackgroundItem("drawable://2131231195", "drawable://2131231195", false, "bg_pack_3", sku, 4));
        items.add(new BackgroundItem("drawable://2131231196", "drawable://2131231196", false, "bg_pack_3", sku, 4));
        items.add(new BackgroundItem("drawable://2131231197", "drawable://2131231197", false, "bg_pack_3", sku, 4));
        items.add(new BackgroundItem("drawable://2131231198", "drawable://2131231198", false, "bg_pack_3", sku, 4));
        items.add(new BackgroundItem("drawable://2131231199", "drawable://2131231199", false, "bg_pack_3", sku, 4));
        items.add(new BackgroundItem("drawable://2131231200", "drawable://2131231200", false, "bg_pack_3", sku, 4));
        items.add(new BackgroundItem("drawable://2131231201", "drawable://2131231201", false, "bg_pack_3", sku, 4));

        items.add(new BackgroundItem("drawable://2131231202", "drawable://2131231202", false, "bg_pack_4", sku, 4)); // bg_pack_4
        items.add(new BackgroundItem("drawable://2131231203", "drawable://2131231203", false, "bg_pack_4", sku, 4));
        items.add(new BackgroundItem("drawable://2131231204", "drawable://2131231204", false, "bg_pack_4", sku, 4));
        items.add(new BackgroundItem("drawable://2131231205", "drawable://2131231205", false, "bg_pack_4", sku, 4));
        items.add(new BackgroundItem("drawable://2131231206", "drawable://2131231206", false, "bg_pack_4", sku, 4));
        items.add(new BackgroundItem("drawable://2131231207", "drawable://2131231207", false, "bg_pack_4", sku, 4));
        items.add(new BackgroundItem("drawable://2131231208", "drawable://2131231208", false, "bg_pack_4", sku, 4));
        items.add(new BackgroundItem("drawable://2131231209", "drawable://2131231209", false, "bg_pack_4", sku, 4));

        items.add(new BackgroundItem("drawable://2131231210", "drawable://2131231210", false, "bg_pack_5", sku, 4)); // bg_pack_5
        items.add(new BackgroundItem("drawable://2131231211", "drawable://2131231211", false, "bg_pack_5", sku, 4));
        items.add(new BackgroundItem("drawable://2131231212", "drawable://2131231212", false, "bg_pack_5", sku, 4));
        items.add(new BackgroundItem("drawable://2131231213", "drawable://2131231213", false, "bg_pack_5", sku, 4));
        items.add(new BackgroundItem("drawable://2131231214", "drawable://2131231214", false, "bg_pack_5", sku, 4));
        items.add(new BackgroundItem("drawable://2131231215", "drawable://2131231215", false, "bg_pack_5", sku, 4));
        items.add(new BackgroundItem("drawable://2131231216", "drawable://2131231216", false, "bg_pack_5", sku, 4));
        items.add(new BackgroundItem("drawable://2131231217", "drawable://2131231217", false, "bg_pack_5", sku, 4));

        items.add(new BackgroundItem("drawable://2131231218", "drawable://2131231218", false, "bg_pack_6", sku, 4)); // bg_pack_6
        items.add(new BackgroundItem("drawable://2131231220", "drawable://2131231220", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231221", "drawable://2131231221", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231222", "drawable://2131231222", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231223", "drawable://2131231223", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231224", "drawable://2131231224", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231225", "drawable://2131231225", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231226", "drawable://2131231226", false, "bg_pack_6", sku, 4));
        items.add(new BackgroundItem("drawable://2131231227", "drawable://2131231227", false, "bg_pack_6", sku, 4));
        // Added after the higher-numbered entries, so it is last in its group in the returned
        // list.
        items.add(new BackgroundItem("drawable://2131231219", "drawable://2131231219", false, "bg_pack_6", sku, 4));

        // From pack-8 onward items are locked with an empty skuOld, so only the global conditions
        // in getBackgroundsWithPurchases can unlock them: the all-free settings, the shared sku
        // purchase or the bought upgrade banner.
        items.add(new BackgroundItem("assets://backgrounds/pack-8/1.svg", "assets://backgrounds/pack-8/1.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-8/2.svg", "assets://backgrounds/pack-8/2.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-8/3.svg", "assets://backgrounds/pack-8/3.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-8/4.svg", "assets://backgrounds/pack-8/4.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-8/5.svg", "assets://backgrounds/pack-8/5.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-8/6.svg", "assets://backgrounds/pack-8/6.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-8/7.svg", "assets://backgrounds/pack-8/7.svg", false, "", sku, 7));

        // Preview equals the large path again. Repeat counts vary by pack: 4 here and for pack-11,
        // 3 for pack-10, 5 for pack-14, 7 for packs 8, 12, 13 and 15.
        items.add(new BackgroundItem("assets://backgrounds/pack-9/1.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-9/2.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-9/3.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-9/4.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-9/5.svg", false, "", sku, 4));

        items.add(new BackgroundItem("assets://backgrounds/pack-10/1.svg", false, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-10/2.svg", false, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-10/3.svg", false, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-10/4.svg", false, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-10/5.svg", false, "", sku, 3));
        items.add(new BackgroundItem("assets://backgrounds/pack-10/6.svg", false, "", sku, 3));

        items.add(new BackgroundItem("assets://backgrounds/pack-11/1.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-11/2.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-11/3.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-11/4.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-11/5.svg", false, "", sku, 4));
        items.add(new BackgroundItem("assets://backgrounds/pack-11/6.svg", false, "", sku, 4));

        items.add(new BackgroundItem("assets://backgrounds/pack-12/1.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-12/2.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-12/3.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-12/4.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-12/5.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-12/6.svg", false, "", sku, 7));

        items.add(new BackgroundItem("assets://backgrounds/pack-13/1.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/2.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/3.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/4.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/5.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/6.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/7.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/8.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/9.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/10.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/11.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/12.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/13.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/14.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-13/15.svg", false, "", sku, 7));

        items.add(new BackgroundItem("assets://backgrounds/pack-14/1.svg", false, "", sku, 5));
        items.add(new BackgroundItem("assets://backgrounds/pack-14/2.svg", false, "", sku, 5));
        items.add(new BackgroundItem("assets://backgrounds/pack-14/3.svg", false, "", sku, 5));
        items.add(new BackgroundItem("assets://backgrounds/pack-14/4.svg", false, "", sku, 5));

        items.add(new BackgroundItem("assets://backgrounds/pack-15/1.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-15/2.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-15/3.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-15/4.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-15/5.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-15/6.svg", false, "", sku, 7));
        items.add(new BackgroundItem("assets://backgrounds/pack-15/7.svg", false, "", sku, 7));

        // The list is never empty: it holds 103 items, and the first 13 of them start free.
        return items;
    }

    /**
     * Returns the same list as getBackgrounds with flags only ever raised to true. Example: with
     * no global unlock and PurchaseManager reporting bg_pack_4 as purchased, the eight bg_pack_4
     * items become free, the 13 built-in free items stay free, and all others stay locked.
     */
    public List<BackgroundItem> getBackgroundsWithPurchases(Context context) {
        // Settings come from the DI container, not from the Context, which is used only to build
        // the PurchaseManager.
        final SettingsApp settingsApp = InitDI.Companion.injectSettingsApp();
        // True when either settings flag unlocks everything or the shared SINGLE_PURCHASE_SKU has
        // been bought. The bitwise | on booleans evaluates all three calls rather than stopping at
        // the first true.
        final boolean isAllFree = settingsApp.isAllFree()
                | settingsApp.isProductsFree()
                | settingsApp.isPurchased(SINGLE_PURCHASE_SKU);

        // Adds the upgrade banner's bought state. A null banner model counts as not bought instead
        // of throwing.
        final boolean isFree = isAllFree | (settingsApp.getUpgradeBannerModel() != null
                ? settingsApp.getUpgradeBannerModel().isBuyed()
                : false);

        // Consulted only in the per-item branch below, and only for items whose skuOld is
        // non-empty.
        final PurchaseManager purchaseManager = new PurchaseManager(context);

        final List<BackgroundItem> items = getBackgrounds();
        for (BackgroundItem item : items) {
            // A global unlock marks every item free and skips the per-item lookup entirely.
            if (isFree) {
                item.setFree(true);
                continue;
            }

            // TextUtils.isEmpty treats null and an empty string alike, so items without a group
            // key are never looked up and keep their initial flag. There is no else branch, so a
            // false from isPurchased leaves an item that started free still free.
            String singleSku = item.getSkuOld();
            if (!TextUtils.isEmpty(singleSku) && purchaseManager.isPurchased(singleSku)) {
                item.setFree(true);
            }
        }
        return items;
    }
}
