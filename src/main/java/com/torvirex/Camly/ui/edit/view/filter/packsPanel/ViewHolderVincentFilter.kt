/*
 * Binds one Vincent filter entry in the packs list. It casts the item, sets one touch listener
 * that handles tap, double tap and long press, and then fills the label, icon, paid badge and
 * selection tint from the filter's type and flags. A double tap flips the stored favourite flag
 * and asks the PacksAdapter to rebuild its packs asynchronously. It then posts
 * FavoriteFiltersUpdate on the default EventBus and finishes like a tap. A long press finds the
 * first VincentPack among the adapter's items and passes it to onVincentPackClick.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment

import org.greenrobot.eventbus.EventBus

class ViewHolderVincentFilter(parent: ViewGroup) : ViewHolderBase(R.layout.view_edit_filter_pack_item, parent) {

    /**
     * Holds the last bound filter, or null when the bound item was not a VincentFilter.
     */
    var item: VincentFilter? = null

    override fun bind(item: Any?, position: Int) {
        val item = item as? VincentFilter
        this.item = item

        // Raw touch events also go to the shared hoverListener, which may be null, so that step
        // can do nothing.
        itemView.setOnTouchListener(
            OnDoubleTapTouchListener(
                item, context,

                onDoubleClick = {
                    item?.isFavorite = !(item?.isFavorite ?: false)
                    recyclerView?.adapter?.apply { (this as? PacksAdapter)?.updatedFilterPacksAsync(true) }
                    EventBus.getDefault().post(FavoriteFiltersUpdate())
                    onClick(item)
                },
                onSingleTap = { onClick(item) },
                onLongTap = { onVincentFilterLongClick(item) },
                onTouch = { view, event ->
                    FilterApplayViewFragment.hoverListener?.onTouch(
                        view,
                        event
                    )
                },
            )
        )

        paidView?.visibility = if (isSubscriptionPurchased()) View.GONE else View.VISIBLE

        // Any type outside the three constants throws here, and so does a null item. Only
        // VincentFilter items of those types may reach this holder.
        val nameRes =
            when (item?.type) {
                VincentFilter.TYPE_1 -> R.string.edit_tensor_tool_oil
                VincentFilter.TYPE_2 -> R.string.edit_tensor_tool_watercolor
                VincentFilter.TYPE_3 -> R.string.edit_tensor_tool_pastel
                else -> throw IllegalArgumentException("unknown vincent item name")
            }
        val itemIcon =
            when (item?.type) {
                VincentFilter.TYPE_1 -> R.drawable.edit_retouch_paint_oil
                VincentFilter.TYPE_2 -> R.drawable.edit_retouch_paint_whatercolor
                VincentFilter.TYPE_3 -> R.drawable.edit_retouch_paint_pastel
                else -> throw IllegalArgumentException("unknown vincent item icon")
            }

        textView?.text = context.resources.getString(nameRes)
        textView?.setBackgroundColor(PacksAdapter.VINCENT_COLOR)

        imageView?.setImageResource(itemIcon)

        // A selected entry gets the pack colour at alpha 127 of 255, about half opacity. Any other
        // entry has its background cleared, with the older setter used below API 16.
        if (item?.isSelected == true) {
            val vc = PacksAdapter.VINCENT_COLOR
            selectorView?.setBackgroundColor(Color.argb(127, Color.red(vc), Color.green(vc), Color.blue(vc)))
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                selectorView?.background = null
            } else {
                selectorView?.setBackgroundDrawable(null)
            }
        }
    }

    fun onVincentFilterLongClick(item: VincentFilter?) {
        if (item == null) return
        // Does nothing when the adapter or its items are null, or when they hold no VincentPack.
        this.adapter?.items?.filterIsInstance<VincentPack>()?.firstOrNull()?.let { pack ->
            onVincentPackClick(pack)
        }
    }
}
