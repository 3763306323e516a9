/*
 * Base view holder for the filter packs panel. It inflates a layout into the RecyclerView parent
 * and lazily resolves optional child views, injected services and the owning PacksAdapter. Callers
 * bind through bindExternal, which records the item and position before the subclass's bind runs.
 * onClick routes each item by its type: packs toggle collapse, filters open an apply fragment
 * unless the adapter supplies a listener, and two constants open other screens.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.service.managers.SubscriptionManagerHelper
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.DiffusionTensorViewFragment
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragmentGalexyY
import com.torvirex.Camly.ui.edit.view.filter.order.ManagePacksActivity
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.ui.shop.ShopActivity
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils

import jp.co.cyberagent.android.gpuimage.GPUImage

import ru.zenberen.di.DI

/**
 * The layout is inflated with attachToRoot false because the RecyclerView attaches item views
 * itself.
 */
abstract class ViewHolderBase(@LayoutRes resId: Int, val parent: ViewGroup, layoutInflater: LayoutInflater = LayoutInflater.from(parent.context)) : RecyclerView.ViewHolder(layoutInflater.inflate(resId, parent, false)) {
    /**
     * Each lookup is nullable because a subclass layout may lack that id, and lazy so the search
     * runs only once per holder.
     */
    val imageView: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.imageView) }
    val textView: TextView? by lazy { itemView.findViewById<TextView>(R.id.text) }
    val paidView: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.paid) }
    val selectorView: View? by lazy { itemView.findViewById<View>(R.id.selectorView) }
    val collapseSplitter: ImageView? by lazy { itemView.findViewById<ImageView>(R.id.collapse_splitter) }

    val context: Context by lazy { parent.context }
    val settingsApp: SettingsApp by lazy { DI.inject(SettingsApp::class, "") as SettingsApp }
    val subscriptionManagerHelper: SubscriptionManagerHelper by lazy { DI.inject(SubscriptionManagerHelper::class, "") as SubscriptionManagerHelper }
    val activity: EditActivity? by lazy { Utils.getEditActivity(context) as? EditActivity }
    /**
     * The 49 dp size is converted to pixels for the parent's display density.
     */
    val iconSize: Int by lazy { Utils.dpToPx(49f, context).toInt() }
    val recyclerView: RecyclerView? by lazy { parent as? RecyclerView }
    /**
     * This is null when the parent is not a RecyclerView or its adapter is not a PacksAdapter. In
     * that case pack clicks do nothing.
     */
    val adapter: PacksAdapter? by lazy { (parent as? RecyclerView)?.adapter as? PacksAdapter }
    /** For quick call and cast instead call property `this.itemView.layoutParams as? RecyclerView.LayoutParams` */
    val itemViewLayoutParams: RecyclerView.LayoutParams? by lazy { this.itemView.layoutParams as? RecyclerView.LayoutParams }

    private var itemData: Any? = null
    var position: Int? = null
    /**
     * Item views listed here ignore clicks until they are removed again.
     */
    val temporarilyDisabledView = mutableListOf<View>()

    abstract fun bind(item: Any?, position: Int)

    /**
     * Use this instead of bind so getItemData and position always match the item that was last
     * bound.
     */
    fun bindExternal(item: Any?, position: Int) {
        itemData = item
        this.position = position

        bind(item, position)
    }

    fun getItemData() = itemData

    fun setItemData(itemData: Any?) {
        this.itemData = itemData
    }

    fun isSubscriptionPurchased() = subscriptionManagerHelper.isSubscriptionPurchased()

    /**
     * Clicks are debounced per item view. A second tap within 500 ms of the first returns here. An
     * unknown item throws before the view is disabled.
     */
    fun onClick(item: Any?) {
        if (temporarilyDisabledView.contains(this.itemView)) return

        when (item) {
            is FilterPack -> onFilterPackClick(item)
            is Filter -> onFilterClick(item)
            // These branches match the item by equality with the adapter's constants, not by type.
            PacksAdapter.ITEM_TYPE_MANAGE_PACKS -> {
                ManagePacksActivity.show(context)
            }
            PacksAdapter.ITEM_TYPE_SHOP -> {
                ShopActivity.show(context)
            }
            is VincentPack -> onVincentPackClick(item)
            is VincentFilter -> onVincentFilterClick(item)
            else -> throw IllegalArgumentException("unknown item type in adapter")
        }
        temporarilyDisabledView.add(this.itemView)
        post(500) {
            temporarilyDisabledView.remove(this.itemView)
        }
    }

    protected fun onFilterPackClick(item: FilterPack) {
        adapter?.switchCollapse(item)
    }

    private fun onFilterClick(item: Filter) {
        // A listener set on the adapter replaces the default apply fragment.
        if (adapter?.onFilterClickListener != null) {
            adapter?.onFilterClickListener?.invoke(item)
            return
        }

        // The device check chooses between two apply fragment classes.
        if (GPUImage.needsGalaxyYHack()) {
            FilterApplayViewFragmentGalexyY(context).show(activity, item)
        } else {
            FilterApplayViewFragment(context).show(activity, item)
        }
    }

    protected fun onVincentPackClick(item: VincentPack) {
        adapter?.switchCollapse(item)
    }

    /**
     * This works like onFilterClick, but the fallback is the diffusion tensor fragment.
     */
    private fun onVincentFilterClick(item: VincentFilter) {
        if (adapter?.onVincentFilterClickListener != null) {
            adapter?.onVincentFilterClickListener?.invoke(item)
            return
        }

        DiffusionTensorViewFragment(context).show(activity, item)
    }
}
