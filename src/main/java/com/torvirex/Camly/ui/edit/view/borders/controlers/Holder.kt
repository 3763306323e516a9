/*
 * Shows one sticker controller as a list row and wires the row back to the owning fragment. bind
 * picks a thumbnail from the type of the controller's item, keeps the controller in item, and
 * installs two listeners. A tap on the image makes that controller current in the fragment's
 * sticker controller, and pressing the dots handle with one finger starts a drag through the
 * fragment's item touch helper.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.graphics.drawable.PictureDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.PngItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.SvgItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItem
import com.torvirex.Camly.ui.edit.view.design.stickersView.TextControllerItemDrawable
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller

class Holder(itemView: View, val baseView: BorderViewFragment?) : RecyclerView.ViewHolder(itemView) {
    var item: Controller? = null
    var imageView: ImageView? = itemView.findViewById(R.id.recycler_item_images)
    var dotsView: ImageView? = itemView.findViewById(R.id.recycler_item_dots)

    /**
     * A null controller changes nothing, so the row keeps whatever drawable, item and listeners it
     * had before.
     */
    fun bind(controller: Controller?) {
        if(controller != null){
            val item2 = controller.item
            val imageView = imageView
            if (item2 is PngItem) {
                imageView?.setImageDrawable(item2.drawable)
            } else if (item2 is SvgItem) {
                imageView?.setImageDrawable(PictureDrawable(item2.picture))
            } else if (item2 is TextControllerItem) {
                imageView?.setImageDrawable(TextControllerItemDrawable(item2))
            } else imageView?.setImageDrawable(null)

            // Stored so the click listener can read it when tapped, which means a reused row acts
            // on its latest controller.
            this.item = controller
            // Each bind sets the row fully opaque, whatever alpha a reused view had.
            itemView.alpha = 1f

            imageView?.setOnClickListener {
                baseView?.imageView?.stickerController?.setCurrentController(this.item)
            }
            dotsView?.setOnTouchListener { v, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Only a single-finger press starts a drag, so multi-touch on the handle
                        // is ignored.
                        if (event.pointerCount == 1) {
                            baseView?.stickerRecyclePresenter?.itemTouchHelper?.startDrag(this@Holder)
                        }
                    }
                }
                // Returns true for every event, so the handle consumes all touches and nothing
                // behind it sees them.
                true
            }
        }
    }
}
