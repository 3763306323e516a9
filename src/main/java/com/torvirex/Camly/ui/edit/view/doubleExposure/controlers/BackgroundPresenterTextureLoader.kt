/*
 * Builds a horizontal strip of texture thumbnails from the BackgroundFactory list and forwards
 * taps on them to onTextureClickListener. initViews must run first: it binds the panel views and
 * context, loads the list, sets unlock flags through updatePurchases, and then inflates one
 * TextureView per item in showBackgrounds. Until then packs and context are null, and
 * updatePurchases and the redraw helper do nothing. updatePurchases can be called again later to
 * re-check unlock flags and redraw the existing thumbnails without rebuilding them. Every
 * thumbnail is handed the same computation Scheduler.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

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

    private var executorService : Scheduler = Schedulers.computation()

    private var context : Context? = null
    private var baseView : View? = null

    private var subPanelView : LinearLayout? = null
    private var subPanelScroller : HorizontalScrollView? = null

    var onTextureClickListener:((TextureView) -> Unit)? = null

    private var packs : List<BackgroundItem>? = null

    /**
     * Each thumbnail is a fixed 45x45 dp cell with zero margins, centred vertically at the row's
     * left. A new params object is built for every child because one LayoutParams instance belongs
     * to one view.
     */
    private fun getBackgroundItemLayoutParams(): LinearLayout.LayoutParams {
        val normalHeight: Int = Utils.dpToPx(45f, context).toInt()
        val normalWidth: Int = Utils.dpToPx(45f, context).toInt()
        val margin: Int = Utils.dpToPx(0f, context).toInt()
        val params = LinearLayout.LayoutParams(normalWidth, normalHeight)
        params.topMargin = margin
        params.bottomMargin = margin
        params.leftMargin = margin
        params.rightMargin = margin
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
        return params
    }


    /**
     * Invalidates and re-lays out every thumbnail and both containers so changed isFree flags show
     * up on screen. If initViews has not bound the panel, the child count falls back to 0 and
     * nothing happens.
     */
    private fun invalidateTextures(){
        for(i in 0 until (subPanelView?.childCount ?: 0)) {
            subPanelView?.getChildAt(i)?.invalidate()
            subPanelView?.getChildAt(i)?.requestLayout()
        }
        subPanelView?.invalidate()
        subPanelScroller?.invalidate()
        subPanelView?.requestLayout()
        subPanelScroller?.requestLayout()
    }


    /**
     * Drops the image loader's memory cache and the SVG map and requests a GC before rebuilding.
     * It then removes the old children and scrolls back to the start, so each call starts the
     * strip from an empty state.
     */
    private  fun  showBackgrounds() {
        try {
            ImageLoader.getInstance().clearMemoryCache()
            SvgHash.getInstance().map.clear()

            System.gc()
            subPanelView?.removeAllViews()
            subPanelScroller?.scrollTo(0, 0)
            val inflater = LayoutInflater.from(context)
            packs?.forEach { item ->
                val v = inflater.inflate(R.layout.view_edit_size_texture, null) as? TextureView
                v?.setExecutorService(executorService)
                v?.setBackgroundItem(item)
                v?.setOnClickListener(::onTextureClick)

                val backgroundItemLayoutParams = getBackgroundItemLayoutParams()
                v?.let { subPanelView?.addView(it, backgroundItemLayoutParams) }
            }
        } catch (t: Throwable) {
            // Any Throwable is caught here, including running out of memory. Children added before
            // the failure stay in the strip, and the caches are cleared again.
            t.printStackTrace()

            ImageLoader.getInstance().memoryCache.clear()
            SvgHash.getInstance().map.clear()
            System.gc()
        }
    }


    fun initViews(baseView: View?) {
        this.baseView = baseView
        context = baseView?.context
        subPanelView = baseView?.findViewById(R.id.toolbar_subpanel_texture)
        subPanelScroller = baseView?.findViewById(R.id.toolbar_subpanel_color_layer)

            packs = BackgroundFactory().backgrounds

        updatePurchases()
        showBackgrounds()
    }


    //CALLBACKS ACTIONS

    fun onTextureClick(view : View?){
        // The early return inside the elvis means taps on anything other than a TextureView never
        // reach the listener.
        onTextureClickListener?.invoke(view as? TextureView ?: return)
    }

    //HELP

    fun updatePurchases(){
        // This returns silently when called before initViews has loaded packs.
        val packs = packs ?: return

        val settings = DI.inject(SettingsApp::class, "") as SettingsApp
        // Any one of the global flags (all free, products free, the backgrounds pack bought, or
        // the premium banner bought) unlocks every item. Without them, an item is unlocked only
        // when its non-empty skuOld is reported purchased. Flags are only ever set to true here
        // and never reset to false.
        var unlock = settings.isAllFree or settings.isProductsFree or settings.isPurchased("backgrounds_pack")
        unlock = (settings.upgradeBannerModel?.isBuyed ?: false) or unlock // if user buyed premium

        val purchaseManager = PurchaseManager(context)

        packs.forEach { packItem ->
            if(unlock) {
                packItem.isFree = true
            } else {
                val skuOld = packItem.skuOld
                if(!TextUtils.isEmpty(skuOld)) {
                    val isPurchased = purchaseManager.isPurchased(skuOld);
                    if(isPurchased) {
                        packItem.isFree = true;
                    }
                }
            }
        }

        invalidateTextures()
    }
}
