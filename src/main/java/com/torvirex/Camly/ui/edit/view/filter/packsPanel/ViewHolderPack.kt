/*
 * Binds a FilterPack header cell. A click reports the pack, and the ribbon colour tints the label,
 * the image area and the collapse splitter. The cover is loaded from a local file through
 * Universal Image Loader, using options shared by every pack holder.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.torvirex.Camly.R
import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayViewFragment
import com.torvirex.Camly.utils.view.ImageViewAwareCenter
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer

class ViewHolderPack(parent: ViewGroup): ViewHolderBase(
        R.layout.view_edit_filter_pack,
        parent
) {
    companion object {
        /**
         * Caches in memory and on disk, honours EXIF orientation and scales to the exact target
         * size. It fades in over 120 ms for network and disk loads but not for memory hits.
         */
        val displayImageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(FadeInBitmapDisplayer(120, true, true, false))
                .build()
    }

    override fun bind(item: Any?, position: Int) {
        val filterPack = item as? FilterPack

        itemView.setOnClickListener{
            onClick(filterPack)
        }
        itemView.setOnTouchListener(FilterApplayViewFragment.hoverListener)

        paidView?.let {
            it.visibility = if (filterPack?.isTryPack() == true) View.VISIBLE else View.GONE
        }
        // Uses the same white default and "#" prefixing as the filter cell, so "00ff00" parses as
        // "#00ff00".
        var color = filterPack?.ribbonColor ?: "#ffffff"
        if(!color.startsWith("#")) color = "#$color"
        val ribbonColor = Color.parseColor(color)

        textView?.setBackgroundColor(ribbonColor )
        textView?.text = filterPack?.name

        val coverImageFile = FilterStorage.getFilterFile(filterPack?.coverUrl, context)

        (imageView?.parent as? ViewGroup)?.setBackgroundColor(ribbonColor)
        // The image and its parent both get the ribbon colour, so the area behind the cover shows
        // the pack colour while loading.
        imageView?.setBackgroundColor(ribbonColor)

        // The wrapper asks for an iconSize by iconSize square target.
        ImageLoader.getInstance().displayImage(Uri.fromFile(coverImageFile).toString(),
                ImageViewAwareCenter(imageView, iconSize, iconSize),
                ViewHolderPack.displayImageOptions
        )

        collapseSplitter?.let {
            // The splitter shows when the pack is collapsed. A null pack or a null flag also
            // counts as collapsed.
            it.visibility = if (filterPack?.collapsed ?: true) View.VISIBLE else View.GONE
        }
        collapseSplitter?.setColorFilter(ribbonColor)
    }
}
