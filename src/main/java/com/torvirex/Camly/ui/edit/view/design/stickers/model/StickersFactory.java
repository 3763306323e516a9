/*
 * Builds a fixed catalogue of sticker groups and works out which of them the user may use right
 * now. getStickers asks getInitStickers for fresh SvgGroup objects, each filled by one addGroup
 * method. It then unlocks locked groups from boolean flags in SettingsApp, the two all-free
 * switches and PurchaseManager. onStickerByed and onStickerShared change a given group and store a
 * flag under keys made by getKeyBuy and getKeySahre. Because getStickers rebuilds every group from
 * scratch, these stored flags are how an unlock carries over to later calls. The keys come from a
 * group's system name and cover path, so those two strings must stay stable.
 */
package com.torvirex.Camly.ui.edit.view.design.stickers.model;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgGroup;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no per-group state of its own. Every call to getStickers returns new group objects, so a
 * change made to a returned group is not seen by the next call unless it is also written to
 * settings, as the two on... methods do.
 */
public class StickersFactory {

    /**
     * Kept only to build a PurchaseManager in getStickers.
     */
    private Context context;
    /**
     * Key-value store obtained from InitDI. It is read for the stored buy and share flags and the
     * two all-free switches, and written by onStickerByed and onStickerShared.
     */
    private SettingsApp settings;

    /**
     * A buy flag is stored as this prefix plus the group's system name, for example
     * KEY_STICKER_BUY_stickers_pack_love.
     */
    private static final String KEY_STICKER_BUY_PREFIX = "KEY_STICKER_BUY_";
    /**
     * A share flag uses this prefix plus the cover path with slashes and dots turned into
     * underscores; see getKeySahre.
     */
    private static final String KEY_STICKER_SHARE_PREFIX = "KEY_STICKER_SHARE_";

    /**
     * Settings come from InitDI here rather than from the caller, so the context is the only
     * argument.
     */
    public StickersFactory(Context context) {
        this.context = context;
        settings = InitDI.Companion.injectSettingsApp();
    }

    /**
     * There is no null check: Java turns a null system name into the text null here. onStickerByed
     * returns before reaching this for empty names, and getStickers calls this only for locked
     * groups, all of which set a name in this catalogue.
     */
    private String getKeyBuy(SvgGroup sticker) {
        final String key = (KEY_STICKER_BUY_PREFIX+ sticker.getSystemName());
        return key;
    }

    /**
     * Unlocks the given group object at once and stores a buy flag, so later getStickers calls
     * unlock a group with the same system name. Null groups and groups with no system name are
     * ignored, since no key could identify them.
     */
    public void onStickerByed(SvgGroup sticker) {
        if (sticker == null)
            return;

        // TextUtils.isEmpty treats null and the empty string alike, so both stop here before a key
        // is built.
        if (TextUtils.isEmpty(sticker.getSystemName()))
            return;

        // Updates the caller's object, so the caller sees the change without calling getStickers
        // again.
        sticker.setFree(true);

        // The stored flag is what getStickers reads back. The key depends only on the system name,
        // so any later group object with that name matches.
        final String keyBuy = this.getKeyBuy(sticker);
        settings.setBoolean(keyBuy, true);
    }

    /**
     * Derives the share key from the cover path. For example, cover svg/pack-2/16.svg becomes
     * svg_pack-2_16_svg, giving KEY_STICKER_SHARE_svg_pack-2_16_svg. The cover must be non-null
     * because replace is called on it directly. Changing a group's cover path changes its key, and
     * the flag stored under the old key no longer matches.
     */
    private String getKeySahre(SvgGroup sticker) {
        // Both replacements act on every occurrence. Other characters, such as the hyphen in
        // pack-2, pass through unchanged.
        final String cover = sticker.getCover().replace("/", "_").replace(".", "_");
        final String key = (KEY_STICKER_SHARE_PREFIX + cover);
        return key;
    }

    /**
     * Marks a group as shared: it becomes free, no longer needs a share, and the flag is stored
     * under the cover-based key. Only a null group is rejected. Unlike onStickerByed, no system
     * name is needed, because the key comes from the cover.
     */
    public void onStickerShared(SvgGroup sticker) {
        if (sticker == null)
            return;

        sticker.setFree(true);

        // Clearing forShare here matches what getStickers does when it finds the stored share
        // flag.
        sticker.setForShare(false);

        final String keyShare = this.getKeySahre(sticker);
        settings.setBoolean(keyShare, true);
    }

    /**
     * Returns the catalogue in display order with locks resolved. A group set free in its addGroup
     * method stays free. A locked group is freed if its buy flag is stored, if either all-free
     * switch is on, or if PurchaseManager reports its system name as purchased. A share-gated
     * group has its gate cleared on the same terms, using the share flag in place of the buy flag.
     * For example, stickers_pack_love with no stored flag, no switch and no purchase stays locked;
     * once KEY_STICKER_BUY_stickers_pack_love is stored as true, it is unlocked on the next call.
     */
    public List<SvgGroup> getStickers() {
        // These are fresh objects on every call, so the unlocking below starts from the defaults
        // set in the addGroup methods.
        final List<SvgGroup> stickers = getInitStickers();

        // Either of the two settings switches unlocks every group, so they are folded into one
        // flag before the loop.
        boolean allFree = settings.isAllFree();
        if (settings.isProductsFree()) {
            allFree = true;
        }

        // One manager serves the whole loop and is asked once for each locked group and once for
        // each share-gated group.
        final PurchaseManager purchaseManager = new PurchaseManager(context);

        for (SvgGroup group : stickers) {
            // Groups already free skip this branch. So groups 1, 8 and 12, which have a null
            // system name, never reach getKeyBuy or isPurchased here.
            if (!group.isFree()) {
                final String keyBuy = this.getKeyBuy(group);
                final boolean isByed = settings.getBoolean(keyBuy,false);
                // Purchase state is read from PurchaseManager on each call and never written to
                // settings here.
                final boolean isPurchased = purchaseManager.isPurchased(group.getSystemName());

                // Any one of the three sources is enough. Nothing in this loop ever locks a group
                // again.
                if (isByed || allFree || isPurchased)
                    group.setFree(true);
            }

            // This is checked apart from isFree, so the free state and the share gate are settled
            // independently of each other.
            if (group.isForShare()) {
                final String keyShare = this.getKeySahre(group);
                final boolean isShared = settings.getBoolean(keyShare,false);
                // This uses the system name, not the cover. A purchase of the group therefore also
                // lifts the share gate, even though the share flag itself is keyed by cover.
                final boolean isPurchased = purchaseManager.isPurchased(group.getSystemName());

                if (isShared || allFree || isPurchased)
                    group.setForShare(false);
            }
        }

        // This is the same list built by getInitStickers, with its flags changed in place.
        return stickers;
    }

    /**
     * Builds all 14 groups in list order. The order of the calls below, not the group numbers,
     * sets the order the caller receives: 1, 8, 14, 9, 5, 12, 6, 7, 13, 11, 4, 10, 3, 2.
     */
    private final List<SvgGroup> getInitStickers() {
        final List<SvgGroup> result = new ArrayList<>();

        // Each addGroup method appends exactly one group, so a new pack takes one call here at the
        // wanted position.
        addGroup1(result);
        addGroup8(result);
        addGroup14(result);
        addGroup9(result);
        addGroup5(result);
        addGroup12(result);
        addGroup6(result);
        addGroup7(result);
        addGroup13(result);
        addGroup11(result);
        addGroup4(result);
        addGroup10(result);
        addGroup3(result);
        addGroup2(result);

        return result;
    }

    /**
     * A free pack with no system name, so it needs no unlock and onStickerByed ignores it. Its 21
     * items divide into 7 rows of the 3 columns set below.
     */
    private void addGroup1(List<SvgGroup> result) {
        final SvgGroup sdf2 = new SvgGroup();
        sdf2.setColor(0xFFFFFF);
        sdf2.setColumnsCount(3);
        sdf2.setForShare(false);
        sdf2.setFree(true);
        // The price is left null for every group in this catalogue.
        sdf2.setPrice(null);
        // Leaving the name null works here because the group starts free, so getStickers never
        // builds a buy key or a purchase lookup from it.
        sdf2.setSystemName(null);
        // The cover is also one of the items and is the input to the share key. Renaming this path
        // would leave any stored share flag under the old key.
        sdf2.setCover("svg/pack-1/1.svg");
        sdf2.addItem("svg/pack-1/1.svg");
        sdf2.addItem("svg/pack-1/2.svg");
        sdf2.addItem("svg/pack-1/3.svg");

        sdf2.addItem("svg/pack-1/4.svg");
        sdf2.addItem("svg/pack-1/5.svg");
        sdf2.addItem("svg/pack-1/6.svg");

        sdf2.addItem("svg/pack-1/7.svg");
        sdf2.addItem("svg/pack-1/8.svg");
        sdf2.addItem("svg/pack-1/9.svg");

        sdf2.addItem("svg/pack-1/10.svg");
        sdf2.addItem("svg/pack-1/11.svg");
        sdf2.addItem("svg/pack-1/12.svg");

        sdf2.addItem("svg/pack-1/13.svg");
        sdf2.addItem("svg/pack-1/14.svg");
        sdf2.addItem("svg/pack-1/15.svg");

        sdf2.addItem("svg/pack-1/16.svg");
        sdf2.addItem("svg/pack-1/17.svg");
        sdf2.addItem("svg/pack-1/18.svg");

        sdf2.addItem("svg/pack-1/19.svg");
        sdf2.addItem("svg/pack-1/20.svg");
        sdf2.addItem("svg/pack-1/21.svg");
        result.add(sdf2);
    }

    /**
     * A locked pack, freed only by its buy flag, a purchase under stickers_pack_hipster1, or an
     * all-free switch. It has 51 items in 17 rows of 3 and is added last in getInitStickers.
     */
    private void addGroup2(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFF000000);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        // This name is both the buy-key suffix and the id given to PurchaseManager. Renaming it
        // drops both matches for users who already unlocked the pack.
        sdf.setSystemName("stickers_pack_hipster1");
        // The cover is item 16 of the pack, not the first.
        sdf.setCover("svg/pack-2/16.svg");
        sdf.addItem("svg/pack-2/1.svg");
        sdf.addItem("svg/pack-2/2.svg");
        sdf.addItem("svg/pack-2/3.svg");

        sdf.addItem("svg/pack-2/4.svg");
        sdf.addItem("svg/pack-2/5.svg");
        sdf.addItem("svg/pack-2/6.svg");

        sdf.addItem("svg/pack-2/7.svg");
        sdf.addItem("svg/pack-2/8.svg");
        sdf.addItem("svg/pack-2/9.svg");

        sdf.addItem("svg/pack-2/10.svg");
        sdf.addItem("svg/pack-2/11.svg");
        sdf.addItem("svg/pack-2/12.svg");

        sdf.addItem("svg/pack-2/13.svg");
        sdf.addItem("svg/pack-2/14.svg");
        sdf.addItem("svg/pack-2/15.svg");

        sdf.addItem("svg/pack-2/16.svg");
        sdf.addItem("svg/pack-2/17.svg");
        sdf.addItem("svg/pack-2/18.svg");

        sdf.addItem("svg/pack-2/19.svg");
        sdf.addItem("svg/pack-2/20.svg");
        sdf.addItem("svg/pack-2/21.svg");

        sdf.addItem("svg/pack-2/22.svg");
        sdf.addItem("svg/pack-2/23.svg");
        sdf.addItem("svg/pack-2/24.svg");

        sdf.addItem("svg/pack-2/25.svg");
        sdf.addItem("svg/pack-2/26.svg");
        sdf.addItem("svg/pack-2/27.svg");

        sdf.addItem("svg/pack-2/28.svg");
        sdf.addItem("svg/pack-2/29.svg");
        sdf.addItem("svg/pack-2/30.svg");

        sdf.addItem("svg/pack-2/31.svg");
        sdf.addItem("svg/pack-2/32.svg");
        sdf.addItem("svg/pack-2/33.svg");

        sdf.addItem("svg/pack-2/34.svg");
        sdf.addItem("svg/pack-2/35.svg");
        sdf.addItem("svg/pack-2/36.svg");

        sdf.addItem("svg/pack-2/37.svg");
        sdf.addItem("svg/pack-2/38.svg");
        sdf.addItem("svg/pack-2/39.svg");

        sdf.addItem("svg/pack-2/40.svg");
        sdf.addItem("svg/pack-2/41.svg");
        sdf.addItem("svg/pack-2/42.svg");

        sdf.addItem("svg/pack-2/43.svg");
        sdf.addItem("svg/pack-2/44.svg");
        sdf.addItem("svg/pack-2/45.svg");

        sdf.addItem("svg/pack-2/46.svg");
        sdf.addItem("svg/pack-2/47.svg");
        sdf.addItem("svg/pack-2/48.svg");

        sdf.addItem("svg/pack-2/49.svg");
        sdf.addItem("svg/pack-2/50.svg");
        sdf.addItem("svg/pack-2/51.svg");
        result.add(sdf);
    }

    /**
     * A locked pack named stickers_pack_hipster2 with 39 items and item 20 as cover. It is second
     * to last in display order.
     */
    private void addGroup3(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_pack_hipster2");
        sdf.setCover("svg/pack-3/20.svg");
        sdf.addItem("svg/pack-3/1.svg");
        sdf.addItem("svg/pack-3/2.svg");
        sdf.addItem("svg/pack-3/3.svg");

        sdf.addItem("svg/pack-3/4.svg");
        sdf.addItem("svg/pack-3/5.svg");
        sdf.addItem("svg/pack-3/6.svg");

        sdf.addItem("svg/pack-3/7.svg");
        sdf.addItem("svg/pack-3/8.svg");
        sdf.addItem("svg/pack-3/9.svg");

        sdf.addItem("svg/pack-3/10.svg");
        sdf.addItem("svg/pack-3/11.svg");
        sdf.addItem("svg/pack-3/12.svg");

        sdf.addItem("svg/pack-3/13.svg");
        sdf.addItem("svg/pack-3/14.svg");
        sdf.addItem("svg/pack-3/15.svg");

        sdf.addItem("svg/pack-3/16.svg");
        sdf.addItem("svg/pack-3/17.svg");
        sdf.addItem("svg/pack-3/18.svg");

        sdf.addItem("svg/pack-3/19.svg");
        sdf.addItem("svg/pack-3/20.svg");
        sdf.addItem("svg/pack-3/21.svg");

        sdf.addItem("svg/pack-3/22.svg");
        sdf.addItem("svg/pack-3/23.svg");
        sdf.addItem("svg/pack-3/24.svg");

        sdf.addItem("svg/pack-3/25.svg");
        sdf.addItem("svg/pack-3/26.svg");
        sdf.addItem("svg/pack-3/27.svg");

        sdf.addItem("svg/pack-3/28.svg");
        sdf.addItem("svg/pack-3/29.svg");
        sdf.addItem("svg/pack-3/30.svg");

        sdf.addItem("svg/pack-3/31.svg");
        sdf.addItem("svg/pack-3/32.svg");
        sdf.addItem("svg/pack-3/33.svg");

        sdf.addItem("svg/pack-3/34.svg");
        sdf.addItem("svg/pack-3/35.svg");
        sdf.addItem("svg/pack-3/36.svg");

        sdf.addItem("svg/pack-3/37.svg");
        sdf.addItem("svg/pack-3/38.svg");
        sdf.addItem("svg/pack-3/39.svg");
        result.add(sdf);
    }

    /**
     * A locked pack named stickers_pack_love with 21 items; its first item is the cover.
     */
    private void addGroup4(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_pack_love");
        sdf.setCover("svg/pack-4/1.svg");
        sdf.addItem("svg/pack-4/1.svg");
        sdf.addItem("svg/pack-4/2.svg");
        sdf.addItem("svg/pack-4/3.svg");
        sdf.addItem("svg/pack-4/4.svg");
        sdf.addItem("svg/pack-4/5.svg");
        sdf.addItem("svg/pack-4/6.svg");
        sdf.addItem("svg/pack-4/7.svg");
        sdf.addItem("svg/pack-4/8.svg");
        sdf.addItem("svg/pack-4/9.svg");
        sdf.addItem("svg/pack-4/10.svg");
        sdf.addItem("svg/pack-4/11.svg");
        sdf.addItem("svg/pack-4/12.svg");
        sdf.addItem("svg/pack-4/13.svg");
        sdf.addItem("svg/pack-4/14.svg");
        sdf.addItem("svg/pack-4/15.svg");
        sdf.addItem("svg/pack-4/16.svg");
        sdf.addItem("svg/pack-4/17.svg");
        sdf.addItem("svg/pack-4/18.svg");
        sdf.addItem("svg/pack-4/19.svg");
        sdf.addItem("svg/pack-4/20.svg");
        sdf.addItem("svg/pack-4/21.svg");
        result.add(sdf);
    }

    /**
     * This pack starts free yet carries a system name, so the loop in getStickers skips its
     * lookups. The name still lets onStickerByed store a buy flag for it. It has 27 items, with
     * item 24 as cover.
     */
    private void addGroup5(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(true);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_pack_speech");
        sdf.setCover("svg/pack-5/24.svg");
        sdf.addItem("svg/pack-5/1.svg");
        sdf.addItem("svg/pack-5/2.svg");
        sdf.addItem("svg/pack-5/3.svg");

        sdf.addItem("svg/pack-5/4.svg");
        sdf.addItem("svg/pack-5/5.svg");
        sdf.addItem("svg/pack-5/6.svg");

        sdf.addItem("svg/pack-5/7.svg");
        sdf.addItem("svg/pack-5/8.svg");
        sdf.addItem("svg/pack-5/9.svg");

        sdf.addItem("svg/pack-5/10.svg");
        sdf.addItem("svg/pack-5/11.svg");
        sdf.addItem("svg/pack-5/12.svg");

        sdf.addItem("svg/pack-5/13.svg");
        sdf.addItem("svg/pack-5/14.svg");
        sdf.addItem("svg/pack-5/15.svg");

        sdf.addItem("svg/pack-5/16.svg");
        sdf.addItem("svg/pack-5/17.svg");
        sdf.addItem("svg/pack-5/18.svg");

        sdf.addItem("svg/pack-5/19.svg");
        sdf.addItem("svg/pack-5/20.svg");
        sdf.addItem("svg/pack-5/21.svg");

        sdf.addItem("svg/pack-5/22.svg");
        sdf.addItem("svg/pack-5/23.svg");
        sdf.addItem("svg/pack-5/24.svg");

        sdf.addItem("svg/pack-5/25.svg");
        sdf.addItem("svg/pack-5/26.svg");
        sdf.addItem("svg/pack-5/27.svg");
        result.add(sdf);
    }

    /**
     * A locked pack named stickers_pack_lovestory with 21 items, the first of which is the cover.
     */
    private void addGroup6(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_pack_lovestory");
        sdf.setCover("svg/pack-6/1.svg");
        sdf.addItem("svg/pack-6/1.svg");
        sdf.addItem("svg/pack-6/2.svg");
        sdf.addItem("svg/pack-6/3.svg");
        sdf.addItem("svg/pack-6/4.svg");
        sdf.addItem("svg/pack-6/5.svg");
        sdf.addItem("svg/pack-6/6.svg");
        sdf.addItem("svg/pack-6/7.svg");
        sdf.addItem("svg/pack-6/8.svg");
        sdf.addItem("svg/pack-6/9.svg");
        sdf.addItem("svg/pack-6/10.svg");
        sdf.addItem("svg/pack-6/11.svg");
        sdf.addItem("svg/pack-6/12.svg");
        sdf.addItem("svg/pack-6/13.svg");
        sdf.addItem("svg/pack-6/14.svg");
        sdf.addItem("svg/pack-6/15.svg");
        sdf.addItem("svg/pack-6/16.svg");
        sdf.addItem("svg/pack-6/17.svg");
        sdf.addItem("svg/pack-6/18.svg");
        sdf.addItem("svg/pack-6/19.svg");
        sdf.addItem("svg/pack-6/20.svg");
        sdf.addItem("svg/pack-6/21.svg");
        result.add(sdf);
    }

    /**
     * A locked pack named stickers_pack_forest with 27 items, with item 2 as cover.
     */
    private void addGroup7(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_pack_forest");
        sdf.setCover("svg/pack-7/2.svg");
        sdf.addItem("svg/pack-7/1.svg");
        sdf.addItem("svg/pack-7/2.svg");
        sdf.addItem("svg/pack-7/3.svg");
        sdf.addItem("svg/pack-7/4.svg");
        sdf.addItem("svg/pack-7/5.svg");
        sdf.addItem("svg/pack-7/6.svg");
        sdf.addItem("svg/pack-7/7.svg");
        sdf.addItem("svg/pack-7/8.svg");
        sdf.addItem("svg/pack-7/9.svg");
        sdf.addItem("svg/pack-7/10.svg");
        sdf.addItem("svg/pack-7/11.svg");
        sdf.addItem("svg/pack-7/12.svg");
        sdf.addItem("svg/pack-7/13.svg");
        sdf.addItem("svg/pack-7/14.svg");
        sdf.addItem("svg/pack-7/15.svg");
        sdf.addItem("svg/pack-7/16.svg");
        sdf.addItem("svg/pack-7/17.svg");
        sdf.addItem("svg/pack-7/18.svg");
        sdf.addItem("svg/pack-7/19.svg");
        sdf.addItem("svg/pack-7/20.svg");
        sdf.addItem("svg/pack-7/21.svg");
        sdf.addItem("svg/pack-7/22.svg");
        sdf.addItem("svg/pack-7/23.svg");
        sdf.addItem("svg/pack-7/24.svg");
        sdf.addItem("svg/pack-7/25.svg");
        sdf.addItem("svg/pack-7/26.svg");
        sdf.addItem("svg/pack-7/27.svg");
        result.add(sdf);
    }

    /**
     * A free, unnamed pack like group 1, with 18 items and item 2 as cover. It is second in
     * display order.
     */
    private void addGroup8(List<SvgGroup> result) {
        final SvgGroup sdf2 = new SvgGroup();
        sdf2.setColor(0xFFFFFF);
        sdf2.setColumnsCount(3);
        sdf2.setForShare(false);
        sdf2.setFree(true);
        sdf2.setPrice(null);
        sdf2.setSystemName(null);
        sdf2.setCover("svg/pack-8/2.svg");
        sdf2.addItem("svg/pack-8/1.svg");
        sdf2.addItem("svg/pack-8/2.svg");
        sdf2.addItem("svg/pack-8/3.svg");

        sdf2.addItem("svg/pack-8/4.svg");
        sdf2.addItem("svg/pack-8/5.svg");
        sdf2.addItem("svg/pack-8/6.svg");

        sdf2.addItem("svg/pack-8/7.svg");
        sdf2.addItem("svg/pack-8/8.svg");
        sdf2.addItem("svg/pack-8/9.svg");

        sdf2.addItem("svg/pack-8/10.svg");
        sdf2.addItem("svg/pack-8/11.svg");
        sdf2.addItem("svg/pack-8/12.svg");

        sdf2.addItem("svg/pack-8/13.svg");
        sdf2.addItem("svg/pack-8/14.svg");
        sdf2.addItem("svg/pack-8/15.svg");

        sdf2.addItem("svg/pack-8/16.svg");
        sdf2.addItem("svg/pack-8/17.svg");
        sdf2.addItem("svg/pack-8/18.svg");
        result.add(sdf2);
    }

    /**
     * A free pack that still has a name, as in group 5. It has 30 items, with item 6 as cover.
     */
    private void addGroup9(List<SvgGroup> result) {
        final SvgGroup sdf2 = new SvgGroup();
        sdf2.setColor(0xFFFFFFFF);
        sdf2.setColumnsCount(3);
        sdf2.setForShare(false);
        sdf2.setFree(true);
        sdf2.setPrice(null);
        sdf2.setSystemName("stickers_pack_cake");
        sdf2.setCover("svg/pack-9/6.svg");
        sdf2.addItem("svg/pack-9/1.svg");
        sdf2.addItem("svg/pack-9/2.svg");
        sdf2.addItem("svg/pack-9/3.svg");

        sdf2.addItem("svg/pack-9/4.svg");
        sdf2.addItem("svg/pack-9/5.svg");
        sdf2.addItem("svg/pack-9/6.svg");

        sdf2.addItem("svg/pack-9/7.svg");
        sdf2.addItem("svg/pack-9/8.svg");
        sdf2.addItem("svg/pack-9/9.svg");

        sdf2.addItem("svg/pack-9/10.svg");
        sdf2.addItem("svg/pack-9/11.svg");
        sdf2.addItem("svg/pack-9/12.svg");

        sdf2.addItem("svg/pack-9/13.svg");
        sdf2.addItem("svg/pack-9/14.svg");
        sdf2.addItem("svg/pack-9/15.svg");

        sdf2.addItem("svg/pack-9/16.svg");
        sdf2.addItem("svg/pack-9/17.svg");
        sdf2.addItem("svg/pack-9/18.svg");

        sdf2.addItem("svg/pack-9/19.svg");
        sdf2.addItem("svg/pack-9/20.svg");
        sdf2.addItem("svg/pack-9/21.svg");

        sdf2.addItem("svg/pack-9/22.svg");
        sdf2.addItem("svg/pack-9/23.svg");
        sdf2.addItem("svg/pack-9/24.svg");

        sdf2.addItem("svg/pack-9/25.svg");
        sdf2.addItem("svg/pack-9/26.svg");
        sdf2.addItem("svg/pack-9/27.svg");

        sdf2.addItem("svg/pack-9/28.svg");
        sdf2.addItem("svg/pack-9/29.svg");
        sdf2.addItem("svg/pack-9/30.svg");

        result.add(sdf2);
    }

    /**
     * A locked pack named stickers_pack_decorate. It is the largest at 84 items and the only group
     * set to 4 columns, which gives 21 rows.
     */
    private void addGroup10(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFF);
        // The column count is set per group. 84 divides evenly by 4, just as the other packs'
        // counts divide by 3.
        sdf.setColumnsCount(4);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_pack_decorate");
        sdf.setCover("svg/pack-10/13.svg");
        sdf.addItem("svg/pack-10/1.svg");
        sdf.addItem("svg/pack-10/2.svg");
        sdf.addItem("svg/pack-10/3.svg");
        sdf.addItem("svg/pack-10/4.svg");
        sdf.addItem("svg/pack-10/5.svg");
        sdf.addItem("svg/pack-10/6.svg");
        sdf.addItem("svg/pack-10/7.svg");
        sdf.addItem("svg/pack-10/8.svg");
        sdf.addItem("svg/pack-10/9.svg");
        sdf.addItem("svg/pack-10/10.svg");
        sdf.addItem("svg/pack-10/11.svg");
        sdf.addItem("svg/pack-10/12.svg");
        sdf.addItem("svg/pack-10/13.svg");
        sdf.addItem("svg/pack-10/14.svg");
        sdf.addItem("svg/pack-10/15.svg");
        sdf.addItem("svg/pack-10/16.svg");
        sdf.addItem("svg/pack-10/17.svg");
        sdf.addItem("svg/pack-10/18.svg");
        sdf.addItem("svg/pack-10/19.svg");
        sdf.addItem("svg/pack-10/20.svg");
        sdf.addItem("svg/pack-10/21.svg");
        sdf.addItem("svg/pack-10/22.svg");
        sdf.addItem("svg/pack-10/23.svg");
        sdf.addItem("svg/pack-10/24.svg");
        sdf.addItem("svg/pack-10/25.svg");
        sdf.addItem("svg/pack-10/26.svg");
        sdf.addItem("svg/pack-10/27.svg");
        sdf.addItem("svg/pack-10/28.svg");
        sdf.addItem("svg/pack-10/29.svg");
        sdf.addItem("svg/pack-10/30.svg");
        sdf.addItem("svg/pack-10/31.svg");
        sdf.addItem("svg/pack-10/32.svg");
        sdf.addItem("svg/pack-10/33.svg");
        sdf.addItem("svg/pack-10/34.svg");
        sdf.addItem("svg/pack-10/35.svg");
        sdf.addItem("svg/pack-10/36.svg");
        sdf.addItem("svg/pack-10/37.svg");
        sdf.addItem("svg/pack-10/38.svg");
        sdf.addItem("svg/pack-10/39.svg");
        sdf.addItem("svg/pack-10/40.svg");
        sdf.addItem("svg/pack-10/41.svg");
        sdf.addItem("svg/pack-10/42.svg");
        sdf.addItem("svg/pack-10/43.svg");
        sdf.addItem("svg/pack-10/44.svg");
        sdf.addItem("svg/pack-10/45.svg");
        sdf.addItem("svg/pack-10/46.svg");
        sdf.addItem("svg/pack-10/47.svg");
        sdf.addItem("svg/pack-10/48.svg");
        sdf.addItem("svg/pack-10/49.svg");
        sdf.addItem("svg/pack-10/50.svg");
        sdf.addItem("svg/pack-10/51.svg");
        sdf.addItem("svg/pack-10/52.svg");
        sdf.addItem("svg/pack-10/53.svg");
        sdf.addItem("svg/pack-10/54.svg");
        sdf.addItem("svg/pack-10/55.svg");
        sdf.addItem("svg/pack-10/56.svg");
        sdf.addItem("svg/pack-10/57.svg");
        sdf.addItem("svg/pack-10/58.svg");
        sdf.addItem("svg/pack-10/59.svg");
        sdf.addItem("svg/pack-10/60.svg");
        sdf.addItem("svg/pack-10/61.svg");
        sdf.addItem("svg/pack-10/62.svg");
        sdf.addItem("svg/pack-10/63.svg");
        sdf.addItem("svg/pack-10/64.svg");
        sdf.addItem("svg/pack-10/65.svg");
        sdf.addItem("svg/pack-10/66.svg");
        sdf.addItem("svg/pack-10/67.svg");
        sdf.addItem("svg/pack-10/68.svg");
        sdf.addItem("svg/pack-10/69.svg");
        sdf.addItem("svg/pack-10/70.svg");
        sdf.addItem("svg/pack-10/71.svg");
        sdf.addItem("svg/pack-10/72.svg");
        sdf.addItem("svg/pack-10/73.svg");
        sdf.addItem("svg/pack-10/74.svg");
        sdf.addItem("svg/pack-10/75.svg");
        sdf.addItem("svg/pack-10/76.svg");
        sdf.addItem("svg/pack-10/77.svg");
        sdf.addItem("svg/pack-10/78.svg");
        sdf.addItem("svg/pack-10/79.svg");
        sdf.addItem("svg/pack-10/80.svg");
        sdf.addItem("svg/pack-10/81.svg");
        sdf.addItem("svg/pack-10/82.svg");
        sdf.addItem("svg/pack-10/83.svg");
        sdf.addItem("svg/pack-10/84.svg");
        result.add(sdf);
    }

    /**
     * A locked pack named stickers_animals with 36 items. Its items are .png files under an svg
     * folder, and SvgGroup receives these paths the same way as the .svg paths in the other
     * groups.
     */
    private void addGroup11(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_animals");
        // The share key for this cover would be KEY_STICKER_SHARE_svg_pack-11-png_10_png, after
        // both slashes and the dot become underscores.
        sdf.setCover("svg/pack-11-png/10.png");
        sdf.addItem("svg/pack-11-png/1.png");
        sdf.addItem("svg/pack-11-png/2.png");
        sdf.addItem("svg/pack-11-png/3.png");

        sdf.addItem("svg/pack-11-png/4.png");
        sdf.addItem("svg/pack-11-png/5.png");
        sdf.addItem("svg/pack-11-png/6.png");

        sdf.addItem("svg/pack-11-png/7.png");
        sdf.addItem("svg/pack-11-png/8.png");
        sdf.addItem("svg/pack-11-png/9.png");

        sdf.addItem("svg/pack-11-png/10.png");
        sdf.addItem("svg/pack-11-png/11.png");
        sdf.addItem("svg/pack-11-png/12.png");

        sdf.addItem("svg/pack-11-png/13.png");
        sdf.addItem("svg/pack-11-png/14.png");
        sdf.addItem("svg/pack-11-png/15.png");

        sdf.addItem("svg/pack-11-png/16.png");
        sdf.addItem("svg/pack-11-png/17.png");
        sdf.addItem("svg/pack-11-png/18.png");

        sdf.addItem("svg/pack-11-png/19.png");
        sdf.addItem("svg/pack-11-png/20.png");
        sdf.addItem("svg/pack-11-png/21.png");

        sdf.addItem("svg/pack-11-png/22.png");
        sdf.addItem("svg/pack-11-png/23.png");
        sdf.addItem("svg/pack-11-png/24.png");

        sdf.addItem("svg/pack-11-png/25.png");
        sdf.addItem("svg/pack-11-png/26.png");
        sdf.addItem("svg/pack-11-png/27.png");

        sdf.addItem("svg/pack-11-png/28.png");
        sdf.addItem("svg/pack-11-png/29.png");
        sdf.addItem("svg/pack-11-png/30.png");

        sdf.addItem("svg/pack-11-png/31.png");
        sdf.addItem("svg/pack-11-png/32.png");
        sdf.addItem("svg/pack-11-png/33.png");

        sdf.addItem("svg/pack-11-png/34.png");
        sdf.addItem("svg/pack-11-png/35.png");
        sdf.addItem("svg/pack-11-png/36.png");

        result.add(sdf);
    }

    /**
     * A free, unnamed pack with 54 items and item 6 as cover. It is sixth in display order.
     */
    private void addGroup12(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(true);
        sdf.setPrice(null);
        sdf.setSystemName(null);
        sdf.setCover("svg/pack-12/6.svg");
        sdf.addItem("svg/pack-12/1.svg");
        sdf.addItem("svg/pack-12/2.svg");
        sdf.addItem("svg/pack-12/3.svg");

        sdf.addItem("svg/pack-12/4.svg");
        sdf.addItem("svg/pack-12/5.svg");
        sdf.addItem("svg/pack-12/6.svg");

        sdf.addItem("svg/pack-12/7.svg");
        sdf.addItem("svg/pack-12/8.svg");
        sdf.addItem("svg/pack-12/9.svg");

        sdf.addItem("svg/pack-12/10.svg");
        sdf.addItem("svg/pack-12/11.svg");
        sdf.addItem("svg/pack-12/12.svg");

        sdf.addItem("svg/pack-12/13.svg");
        sdf.addItem("svg/pack-12/14.svg");
        sdf.addItem("svg/pack-12/15.svg");

        sdf.addItem("svg/pack-12/16.svg");
        sdf.addItem("svg/pack-12/17.svg");
        sdf.addItem("svg/pack-12/18.svg");

        sdf.addItem("svg/pack-12/19.svg");
        sdf.addItem("svg/pack-12/20.svg");
        sdf.addItem("svg/pack-12/21.svg");

        sdf.addItem("svg/pack-12/22.svg");
        sdf.addItem("svg/pack-12/23.svg");
        sdf.addItem("svg/pack-12/24.svg");

        sdf.addItem("svg/pack-12/25.svg");
        sdf.addItem("svg/pack-12/26.svg");
        sdf.addItem("svg/pack-12/27.svg");

        sdf.addItem("svg/pack-12/28.svg");
        sdf.addItem("svg/pack-12/29.svg");
        sdf.addItem("svg/pack-12/30.svg");

        sdf.addItem("svg/pack-12/31.svg");
        sdf.addItem("svg/pack-12/32.svg");
        sdf.addItem("svg/pack-12/33.svg");

        sdf.addItem("svg/pack-12/34.svg");
        sdf.addItem("svg/pack-12/35.svg");
        sdf.addItem("svg/pack-12/36.svg");

        sdf.addItem("svg/pack-12/37.svg");
        sdf.addItem("svg/pack-12/38.svg");
        sdf.addItem("svg/pack-12/39.svg");

        sdf.addItem("svg/pack-12/40.svg");
        sdf.addItem("svg/pack-12/41.svg");
        sdf.addItem("svg/pack-12/42.svg");

        sdf.addItem("svg/pack-12/43.svg");
        sdf.addItem("svg/pack-12/44.svg");
        sdf.addItem("svg/pack-12/45.svg");

        sdf.addItem("svg/pack-12/46.svg");
        sdf.addItem("svg/pack-12/47.svg");
        sdf.addItem("svg/pack-12/48.svg");

        sdf.addItem("svg/pack-12/49.svg");
        sdf.addItem("svg/pack-12/50.svg");
        sdf.addItem("svg/pack-12/51.svg");

        sdf.addItem("svg/pack-12/52.svg");
        sdf.addItem("svg/pack-12/53.svg");
        sdf.addItem("svg/pack-12/54.svg");

        result.add(sdf);
    }

    /**
     * A locked pack named stickers_kiss with 39 items, with item 7 as cover.
     */
    private void addGroup13(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(false);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_kiss");
        sdf.setCover("svg/pack-13/7.svg");
        sdf.addItem("svg/pack-13/1.svg");
        sdf.addItem("svg/pack-13/2.svg");
        sdf.addItem("svg/pack-13/3.svg");

        sdf.addItem("svg/pack-13/4.svg");
        sdf.addItem("svg/pack-13/5.svg");
        sdf.addItem("svg/pack-13/6.svg");

        sdf.addItem("svg/pack-13/7.svg");
        sdf.addItem("svg/pack-13/8.svg");
        sdf.addItem("svg/pack-13/9.svg");

        sdf.addItem("svg/pack-13/10.svg");
        sdf.addItem("svg/pack-13/11.svg");
        sdf.addItem("svg/pack-13/12.svg");

        sdf.addItem("svg/pack-13/13.svg");
        sdf.addItem("svg/pack-13/14.svg");
        sdf.addItem("svg/pack-13/15.svg");

        sdf.addItem("svg/pack-13/16.svg");
        sdf.addItem("svg/pack-13/17.svg");
        sdf.addItem("svg/pack-13/18.svg");

        sdf.addItem("svg/pack-13/19.svg");
        sdf.addItem("svg/pack-13/20.svg");
        sdf.addItem("svg/pack-13/21.svg");

        sdf.addItem("svg/pack-13/22.svg");
        sdf.addItem("svg/pack-13/23.svg");
        sdf.addItem("svg/pack-13/24.svg");

        sdf.addItem("svg/pack-13/25.svg");
        sdf.addItem("svg/pack-13/26.svg");
        sdf.addItem("svg/pack-13/27.svg");

        sdf.addItem("svg/pack-13/28.svg");
        sdf.addItem("svg/pack-13/29.svg");
        sdf.addItem("svg/pack-13/30.svg");

        sdf.addItem("svg/pack-13/31.svg");
        sdf.addItem("svg/pack-13/32.svg");
        sdf.addItem("svg/pack-13/33.svg");

        sdf.addItem("svg/pack-13/34.svg");
        sdf.addItem("svg/pack-13/35.svg");
        sdf.addItem("svg/pack-13/36.svg");

        sdf.addItem("svg/pack-13/37.svg");
        sdf.addItem("svg/pack-13/38.svg");
        sdf.addItem("svg/pack-13/39.svg");

        result.add(sdf);
    }

    /**
     * A free pack named stickers_baby with 33 items and item 17 as cover. It is third in display
     * order.
     */
    private void addGroup14(List<SvgGroup> result) {
        final SvgGroup sdf = new SvgGroup();
        sdf.setColor(0xFFFFFFFF);
        sdf.setColumnsCount(3);
        sdf.setForShare(false);
        sdf.setFree(true);
        sdf.setPrice(null);
        sdf.setSystemName("stickers_baby");
        sdf.setCover("svg/pack-14/17.svg");
        sdf.addItem("svg/pack-14/1.svg");
        sdf.addItem("svg/pack-14/2.svg");
        sdf.addItem("svg/pack-14/3.svg");

        sdf.addItem("svg/pack-14/4.svg");
        sdf.addItem("svg/pack-14/5.svg");
        sdf.addItem("svg/pack-14/6.svg");

        sdf.addItem("svg/pack-14/7.svg");
        sdf.addItem("svg/pack-14/8.svg");
        sdf.addItem("svg/pack-14/9.svg");

        sdf.addItem("svg/pack-14/10.svg");
        sdf.addItem("svg/pack-14/11.svg");
        sdf.addItem("svg/pack-14/12.svg");

        sdf.addItem("svg/pack-14/13.svg");
        sdf.addItem("svg/pack-14/14.svg");
        sdf.addItem("svg/pack-14/15.svg");

        sdf.addItem("svg/pack-14/16.svg");
        sdf.addItem("svg/pack-14/17.svg");
        sdf.addItem("svg/pack-14/18.svg");

        sdf.addItem("svg/pack-14/19.svg");
        sdf.addItem("svg/pack-14/20.svg");
        sdf.addItem("svg/pack-14/21.svg");

        sdf.addItem("svg/pack-14/22.svg");
        sdf.addItem("svg/pack-14/23.svg");
        sdf.addItem("svg/pack-14/24.svg");

        sdf.addItem("svg/pack-14/25.svg");
        sdf.addItem("svg/pack-14/26.svg");
        sdf.addItem("svg/pack-14/27.svg");

        sdf.addItem("svg/pack-14/28.svg");
        sdf.addItem("svg/pack-14/29.svg");
        sdf.addItem("svg/pack-14/30.svg");

        sdf.addItem("svg/pack-14/31.svg");
        sdf.addItem("svg/pack-14/32.svg");
        sdf.addItem("svg/pack-14/33.svg");

        result.add(sdf);
    }


}
