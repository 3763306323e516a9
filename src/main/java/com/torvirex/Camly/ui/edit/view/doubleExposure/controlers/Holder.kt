/*
 * Holds one row of the double-exposure layers list. bind shows a thumbnail of the controller's
 * item, selects that controller when the image is tapped and starts a drag when the dots handle is
 * pressed. It also highlights the row whose controller is the current one. Listeners read the item
 * field when they fire, so a recycled row always acts on the controller it was last bound to.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.graphics.drawable.PictureDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItemDrawable
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment

class Holder constructor(itemView: View, val baseView: DoubleExposureViewFragment?) :
        RecyclerView.ViewHolder(itemView) {
    var imageView: ImageView? = null
    var dotsView: ImageView? = null
    var item: Controller? = null

    init {
        imageView = itemView.findViewById<View>(R.id.recycler_item_images) as ImageView?
        dotsView = itemView.findViewById<View>(R.id.recycler_item_dots) as ImageView?
    }

    /**
     * A null controller leaves the row as it was.
     */
    fun bind(controller: Controller?) {
        controller?.let {
            val item = it.item

            // PNG items use their drawable and SVG items are wrapped in a PictureDrawable; an
            // unknown type clears the image.
            if (item is PngItem) {
                imageView?.setImageDrawable((item as? PngItem)?.drawable)
            } else if (item is SvgItem) {
                imageView?.setImageDrawable(PictureDrawable((item as? SvgItem)?.picture))
            } else if (item is TextControllerItem) {
                imageView?.setImageDrawable(TextControllerItemDrawable(item as TextControllerItem))
            } else {
                imageView?.setImageDrawable(null)
            }
            this.item = it

            // Restores full opacity on every bind so a reused row never keeps a previous alpha.
            itemView.alpha = 1f

            imageView?.setOnClickListener { _ ->
                baseView?.imageView?.stickerController?.setCurrentController(this.item)
            }

            // Only a one-finger ACTION_DOWN starts the drag.
            dotsView?.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN && event.pointerCount == 1) {
                    baseView?.stickerRecyclePresenter?.itemTouchHelper?.startDrag(this)
                }
                // Returns true, so the dots view consumes every touch event it gets.
                true
            }

            // Compared by equality with the sticker controller's current controller; this is false
            // when no fragment is attached.
            val isSelected = baseView?.imageView?.stickerController?.getCurentController() == this.item

            // ImageView foreground needs API 23, so older devices show no selection highlight.
            if (Build.VERSION.SDK_INT >= 23) {
                imageView?.foreground = if(isSelected)
                    imageView?.context?.resources?.getDrawable(R.drawable.shape_edit_double_exposure_recycler_foregroung)
                else
                    null
            }
        }
    }
}
