/*
 * Fills a horizontal sub-panel with one TextureView per background item and reports taps on them
 * to onTextureClickListener. initViews must run first: it finds the panel and scroller in the
 * given view, loads the item list from BackgroundFactory, and marks items free according to
 * purchase state before the views are built. updatePurchases can be called again later to re-mark
 * items and redraw the existing views. Each TextureView receives the shared computation Scheduler
 * for its own background work.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.PurchaseManager
import com.torvirex.Camly.ui.edit.view.design.instasize.TextureView
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundFactory
import com.torvirex.Camly.ui.edit.view.design.instasize.model.BackgroundItem
import com.torvirex.Camly.ui.edit.view.design.stickers.SvgHash
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import com.nostra13.universalimageloader.core.ImageLoader

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import ru.zenberen.di.DI

class BackgroundPresenterTextureLoader {
    private var subPanelView: LinearLayout? = null
    private var subPanelScroller: HorizontalScrollView? = null
    private var context: Context? = null
    private var baseView: View? = null
    private var packs: List<BackgroundItem>? = null
    var onTextureClickListener: ((TextureView) -> Unit)? = null
    /**
     * Handed to each TextureView in showBackgrounds; the computation pool is used for any work the
     * views run on it.
     */
    private var executorService: Scheduler = Schedulers.computation()

    /**
     * Each item is a 45dp square with zero margins, vertically centred in the panel.
     */
    private fun getBackgroundItemLayoutParams(): LinearLayout.LayoutParams {
        val height = Utils.dpToPx(45f, context).toInt()
        val width = Utils.dpToPx(45f, context).toInt()
        val border = Utils.dpToPx(0f, context).toInt()

        val params = LinearLayout.LayoutParams(width, height)
        params.topMargin = border
        params.bottomMargin = border
        params.leftMargin = border
        params.rightMargin = border
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT

        return params
    }

    /**
     * Invalidates and re-lays out every child, then the panel and the scroller, so changed free
     * flags on the items show without rebuilding the views.
     */
    private fun invalidateTextures() {
        val count = subPanelView?.childCount ?: 0
        for (i in 0 until count) {
            subPanelView?.getChildAt(i)?.invalidate()
            subPanelView?.getChildAt(i)?.requestLayout()
        }
        subPanelView?.invalidate()
        subPanelScroller?.invalidate()

        subPanelView?.requestLayout()
        subPanelScroller?.requestLayout()
    }

    private fun showBackgrounds() {
        try {
            // Clears the image loader's memory cache and the SVG cache before inflating a new set
            // of views, to reduce memory pressure during the rebuild.
            ImageLoader.getInstance().clearMemoryCache()
            SvgHash.getInstance().map.clear()
            System.gc()

            subPanelView?.removeAllViews()
            // Old views are dropped and the scroller is reset to the start before the list is
            // rebuilt.
            subPanelScroller?.scrollTo(0, 0)

            val inflater = LayoutInflater.from(context)
            if (packs != null) {
                for (item in packs!!) {
                    // Inflated without a parent. If the inflated root is not a TextureView, the
                    // cast yields null and that item is skipped.
                    val view = inflater.inflate(R.layout.view_edit_size_texture, null) as? TextureView

                    view?.setExecutorService(executorService)
                    view?.setBackgroundItem(item)
                    view?.setOnClickListener { onTextureClick(it) }

                    val params = getBackgroundItemLayoutParams()
                    if (view != null)
                        subPanelView?.addView(view, params)
                }
            }
        } catch (e: Throwable) {
            // Any failure, including running out of memory, is logged and the caches are cleared
            // again. The panel keeps whatever views were added before the failure.
            e.printStackTrace()

            ImageLoader.getInstance().memoryCache.clear()
            SvgHash.getInstance().map.clear()
            System.gc()
        }

    }

    /**
     * Order matters: packs must be loaded before updatePurchases, and free flags are set before
     * showBackgrounds hands the items to new views.
     */
    fun initViews(baseView: View?) {
        this.baseView = baseView
        context = baseView?.context

        subPanelView = baseView?.findViewById(R.id.toolbar_subpanel_texture)
        subPanelScroller = baseView?.findViewById(R.id.toolbar_subpanel_color_layer)

        packs = BackgroundFactory().getBackgrounds()

        updatePurchases()
        showBackgrounds()
    }

    /**
     * Views that are not TextureViews, and taps made while no listener is set, are ignored.
     */
    fun onTextureClick(view: View?) {
        onTextureClickListener?.let {
            val textureView = view as? TextureView
            if (textureView != null)
                it.invoke(textureView)
        }
    }

    fun updatePurchases() {
        if (packs != null) {
            val settingsApp = DI.inject(SettingsApp::class, "")

            // True if any one of the three flags holds: everything free, products free, or the
            // backgrounds pack bought.
            val isPurchased = settingsApp.isAllFree or settingsApp.isProductsFree or settingsApp.isPurchased("backgrounds_pack")
            val isPro = isPurchased or (settingsApp.upgradeBannerModel?.isBuyed ?: false)
            val purchaseManager = PurchaseManager(context)
            for (item in packs!!) {
                // Pro unlocks every item. Otherwise an item is unlocked only when it has a
                // non-empty old SKU that PurchaseManager reports as purchased. Items are never set
                // back to not free here.
                if (isPro) {
                    item.setFree(true)
                } else {
                    val sku = item.skuOld
                    if (!TextUtils.isEmpty(sku) && purchaseManager.isPurchased(sku)) {
                        item.setFree(true)
                    }
                }
            }
            invalidateTextures()
        }
    }
}
