/*
 * Binds one Filter into a list cell of the packs panel. It wires single, double and long taps, and
 * shows the ribbon colour, the name and a selection tint. It also starts async generation of a
 * filtered preview of the edit activity's bitmap. itemFilter records which filter the current
 * preview belongs to, and each change of it sets the old cancellation flag and creates a fresh
 * one, which is what the generator receives. The generator callback only sets the image if the
 * holder's item data still equals the filter it was generated for, because holders are rebound
 * while work is running.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import com.torvirex.Camly.R
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import org.greenrobot.eventbus.EventBus
import ru.zenberen.di.DI
import java.util.concurrent.atomic.AtomicBoolean

class ViewHolderFilter(parent: ViewGroup): ViewHolderBase(
        R.layout.view_edit_filter_pack_item,
        parent
) {
    var itemFilter: Filter? = null
        set(value) {
            // a new filter cancels the preview still being generated for the old one
            if(field != value){
                cancelationSignal.set(true)
                cancelationSignal = AtomicBoolean(false)
            }
            field = value
        }
    /**
     * Replaced rather than reset, so a generation already holding the old flag keeps seeing true
     * while the new filter gets a clean false.
     */
    var cancelationSignal = AtomicBoolean(false)
    /**
     * Current item data viewed as a Filter, or null for any other item type.
     */
    val filter: Filter? get() = getItemData() as? Filter

    /**
     * Opens the filter's pack through onFilterPackClick, and does nothing when the filter or its
     * pack is null.
     */
    private fun onFilterLongClick(filter: Filter?) {
        filter?.filterPack?.let { pack ->
           onFilterPackClick(pack)
        }
    }

    override fun bind(item: Any?, position: Int) {
        val filter = item as? Filter

        // Every touch is also forwarded to the shared hover listener, in addition to the tap
        // callbacks.
        itemView.setOnTouchListener(
                OnDoubleTapTouchListener(
                        filter,
                        context,
                        onDoubleClick = {
                            filter?.let {
                                // A double tap flips the favourite flag on the model. It then
                                // saves the pack through settings, refreshes the adapter's pack
                                // list async and posts FavoriteFiltersUpdate, and it still counts
                                // as a normal click.
                                it.isFavorite = !it.isFavorite
                            }
                            val settings = DI.inject(SettingsApp::class)
                            settings.updateFilterPackExceptFreeField(filter?.filterPack)
                            (recyclerView?.adapter as? PacksAdapter)?.updatedFilterPacksAsync(true)
                            EventBus.getDefault().post(FavoriteFiltersUpdate())
                            onClick(filter)
                        },
                        onSingleTap = {
                            onClick(filter)
                        },
                        onLongTap= {
                            onFilterLongClick(filter)
                        },
                        onTouch = { view, event ->
                            FilterApplayViewFragment.hoverListener?.onTouch(view, event)
                        }
                )
        )

        paidView?.let {
            it.visibility = if (filter?.filterPack?.isTryPack() == true) View.VISIBLE else View.GONE
        }
        // The default is white. A bare hex such as "ff8800" becomes "#ff8800", because
        // Color.parseColor requires the leading "#" and throws on malformed input.
        var color = filter?.filterPack?.ribbonColor ?: "#ffffff"
        if(!color.startsWith("#")) color = "#$color"

        textView?.setBackgroundColor(Color.parseColor(color))
        textView?.text = filter?.name

        val oldBitmap = (imageView?.drawable as? BitmapDrawable)?.bitmap
        // A preview is regenerated only when the cell shows a different filter or its bitmap is
        // missing or recycled, so rebinding the same filter keeps the existing preview.
        if(itemFilter != filter || oldBitmap == null || oldBitmap.isRecycled) {
            // The unfiltered source bitmap stands in until the preview arrives.
            imageView?.setImageBitmap((Utils.getEditActivity(context) as? EditActivity)?.bitmap)
            // The source is handed to the generator only when it differs by reference from the one
            // it already has.
            if (adapter?.previewGenerator?.bigOrigBitmap != activity?.bitmap) {
                adapter?.previewGenerator?.setOrigBitmap(activity?.bitmap)
            }
            // This must come before generateByEffects, since the setter may swap cancelationSignal
            // and the call below has to receive the new flag.
            itemFilter = filter
            adapter?.previewGenerator?.generateByEffects(
                    filter?.effects,
                    cancelationSignal,
                    filter
            ) { bitmap, data ->
                if (data == getItemData()) { //data can be changed
                    imageView?.setImageBitmap(bitmap)
                }
            }
        }
        if(filter?.isSelected == true){
            // The selection tint is the ribbon colour at alpha 127, about half opacity, so #ff0000
            // gives ARGB(127, 255, 0, 0).
            val parsedColor = Color.parseColor(color)
            selectorView?.setBackgroundColor(Color.argb(127, Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor)))
        }else {
            // The background setter exists from API 16. Older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                selectorView?.background = null
            } else {
                selectorView?.setBackgroundDrawable(null)
            }
        }
    }
}
