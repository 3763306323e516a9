/*
 * Builds the fixed catalog of frame overlays for the frame picker, and can unlock all of them
 * based on stored purchase and settings flags. getFrames creates 28 FrameItem objects from bundled
 * asset paths, each with a large, a middle and a low-resolution variant. The first twelve are
 * marked free and the rest locked. getFramesWithPurchases calls getFrames, so it always works on a
 * fresh list. It then sets every item free when any unlock condition read from SettingsApp holds.
 */
package com.torvirex.Camly.ui.edit.view.design.instasize.model;

import android.content.Context;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state, so any instance gives the same catalog and calls need no particular order.
 */
public class FrameFactory {

    /**
     * The same key is used for the purchase lookup in getFramesWithPurchases and as the default
     * sku of every FrameItem, so one purchase covers the whole pack.
     */
    public static final String SINGLE_PURCHASE_SKU = "frames_pack";

    /**
     * Returns a new list of new items on every call, so a caller can flip isFree on the result
     * without affecting later calls. List order is the display order.
     */
    public List<FrameItem> getFrames() {
        List<FrameItem> lst = new ArrayList<>();

        // Constructor argument order is large, middle, low, then isFree. This first entry reuses
        // the middle-folder image in both the large and middle slots.
        lst.add(new FrameItem(
                "assets://insta_size_frames/middle/empty.png",
                "assets://insta_size_frames/middle/empty.png",
                "assets://insta_size_frames/low/empty.png",
                true));

        // Vector entries pass the same SVG for the large and middle slots and keep a separate PNG
        // only for the low slot.
        lst.add(new FrameItem(
                "assets://insta_size_frames/high/1.svg",
                "assets://insta_size_frames/high/1.svg",
                "assets://insta_size_frames/low/1.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/2.svg",
                "assets://insta_size_frames/high/2.svg",
                "assets://insta_size_frames/low/2.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/3.svg",
                "assets://insta_size_frames/high/3.svg",
                "assets://insta_size_frames/low/3.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/4.svg",
                "assets://insta_size_frames/high/4.svg",
                "assets://insta_size_frames/low/4.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/5.svg",
                "assets://insta_size_frames/high/5.svg",
                "assets://insta_size_frames/low/5.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/6.svg",
                "assets://insta_size_frames/high/6.svg",
                "assets://insta_size_frames/low/6.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/7.svg",
                "assets://insta_size_frames/high/7.svg",
                "assets://insta_size_frames/low/7.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/8.svg",
                "assets://insta_size_frames/high/8.svg",
                "assets://insta_size_frames/low/8.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/9.svg",
                "assets://insta_size_frames/high/9.svg",
                "assets://insta_size_frames/low/9.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/10.svg",
                "assets://insta_size_frames/high/10.svg",
                "assets://insta_size_frames/low/10.png",
                true));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/11.svg",
                "assets://insta_size_frames/high/11.svg",
                "assets://insta_size_frames/low/11.png",
                true));

        // From this entry on, items start locked and become free only through
        // getFramesWithPurchases.
        lst.add(new FrameItem(
                "assets://insta_size_frames/high/12.svg",
                "assets://insta_size_frames/high/12.svg",
                "assets://insta_size_frames/low/12.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/13.svg",
                "assets://insta_size_frames/high/13.svg",
                "assets://insta_size_frames/low/13.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/14.svg",
                "assets://insta_size_frames/high/14.svg",
                "assets://insta_size_frames/low/14.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/15.svg",
                "assets://insta_size_frames/high/15.svg",
                "assets://insta_size_frames/low/15.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/16.svg",
                "assets://insta_size_frames/high/16.svg",
                "assets://insta_size_frames/low/16.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/17.svg",
                "assets://insta_size_frames/high/17.svg",
                "assets://insta_size_frames/low/17.png",
                false));

        // Raster entries take each size from its own resolution folder, with three distinct PNG
        // files per frame.
        lst.add(new FrameItem(
                "assets://insta_size_frames/high/18.png",
                "assets://insta_size_frames/middle/18.png",
                "assets://insta_size_frames/low/18.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/19.png",
                "assets://insta_size_frames/middle/19.png",
                "assets://insta_size_frames/low/19.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/20.png",
                "assets://insta_size_frames/middle/20.png",
                "assets://insta_size_frames/low/20.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/22.png",
                "assets://insta_size_frames/middle/22.png",
                "assets://insta_size_frames/low/22.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/23.png",
                "assets://insta_size_frames/middle/23.png",
                "assets://insta_size_frames/low/23.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/24.png",
                "assets://insta_size_frames/middle/24.png",
                "assets://insta_size_frames/low/24.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/25.png",
                "assets://insta_size_frames/middle/25.png",
                "assets://insta_size_frames/low/25.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/26.png",
                "assets://insta_size_frames/middle/26.png",
                "assets://insta_size_frames/low/26.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/27.png",
                "assets://insta_size_frames/middle/27.png",
                "assets://insta_size_frames/low/27.png",
                false));

        lst.add(new FrameItem(
                "assets://insta_size_frames/high/28.png",
                "assets://insta_size_frames/middle/28.png",
                "assets://insta_size_frames/low/28.png",
                false));

        return lst;
    }

    /**
     * The context is passed only to the PurchaseManager constructor. The unlock decision itself
     * comes from SettingsApp.
     */
    public List<FrameItem> getFramesWithPurchases(Context context) {
        SettingsApp settings = InitDI.Companion.injectSettingsApp();

        // Uses the non-short-circuit operator, so all three settings calls run even when an
        // earlier one is already true. Any single true result unlocks everything.
        boolean isFree = settings.isAllFree()
                | settings.isProductsFree()
                | settings.isPurchased(SINGLE_PURCHASE_SKU);

        // The banner model may be null, and then it does not contribute. A bought banner counts as
        // another unlock.
        if (settings.getUpgradeBannerModel() != null) {
            isFree |= settings.getUpgradeBannerModel().isBuyed();
        }

        new PurchaseManager(context);

        List<FrameItem> frames = getFrames();

        // The loop only ever sets items to free. When isFree is false, the locked or free state
        // from getFrames is kept unchanged.
        for (FrameItem frame : frames) {

            if (isFree) {
                frame.setIsFree(true);
            }
        }

        return frames;
    }

}
