/*
 * Shows the double exposure layers as a vertical list next to the image and wires its gestures to
 * the image view's sticker controller. initViews looks up the views from the fragment, builds a
 * StickersAdapter over the controller list and attaches the ItemTouchHelper. Dragging a row
 * reorders layers and makes it the current controller, swiping a row removes it, and each change
 * asks the image view to redraw. The arrow toggles the list's container. Context, image view and
 * adapter stay null until initViews runs, so every callback goes through safe calls and does
 * nothing before then.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.controlers

import android.content.Context
import android.graphics.Canvas
import android.view.View

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureImageView
import com.torvirex.Camly.ui.edit.view.doubleExposure.DoubleExposureViewFragment
import com.torvirex.Camly.utils.Utils

import kotlin.math.abs

class StickerRecyclePresenter {
    /**
     * Set only in initViews; the headers presenter is reached through it when the list is toggled.
     */
    private var baseView: DoubleExposureViewFragment? = null
    internal var context: Context? = null
    internal var imageView: DoubleExposureImageView? = null

    var layersRecyclerView: RecyclerView? = null
    var layersRecyclerViewLayout: View? = null
    var layersRecyclerViewArrow: View? = null
    var stickersAdapter: StickersAdapter? = null

    fun initViews(baseView: DoubleExposureViewFragment) {
        this.baseView = baseView
        this.context = baseView.context
        this.imageView = baseView.findViewById(R.id.sizeView)
        layersRecyclerView = baseView.findViewById(R.id.layersRecyclerView)
        layersRecyclerViewLayout = baseView.findViewById(R.id.layersRecyclerViewLayout)
        layersRecyclerViewArrow = baseView.findViewById(R.id.layersRecyclerViewArrow)

        layersRecyclerViewArrow?.setOnClickListener {
            switchStickersRecyclerView()
        }
        // With no item animator, the adapter's notifyItemChanged calls repaint rows in place
        // without change animations.
        layersRecyclerView?.itemAnimator = null
        layersRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        val controllers = imageView?.stickerController?.controllers
        stickersAdapter = createAdapter(controllers)
        layersRecyclerView?.adapter = stickersAdapter
        // The helper is built when the presenter is constructed, so it only needs to be bound to
        // the list here.
        itemTouchHelper.attachToRecyclerView(layersRecyclerView)
    }

    /**
     * A null controller list still gives an adapter, which then reports zero rows; a missing
     * context leaves the list without an adapter.
     */
    private fun createAdapter(controllers: List<Controller>?): StickersAdapter? {
        return if (context != null) {
            StickersAdapter(controllers, context!!, baseView)
        } else {
            null
        }
    }

    // Drag vertically to reorder layers, swipe horizontally to remove them
    val swipeHandler: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

            // Lazy so the drawable loads on first draw, after initViews has set the context; if it
            // were read earlier it would cache null for good.
            val holderDashDrawable by lazy {
                context?.resources?.getDrawable(R.drawable.shape_borders_stickers_holder)
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val context = context

                // The dashed box is drawn only while a drag is actively moving vertically, and
                // before super, so the row paints over it.
                if (isCurrentlyActive && actionState == ItemTouchHelper.ACTION_STATE_DRAG && dY != 0f && context != null) {
                    val view = viewHolder.itemView
                    val itemTop = view.top
                    val padding = Utils.dpToPx(20f, context)
                    val widthValue = Utils.dpToPx(105f, context)
                    val heightValue = Utils.dpToPx(75f, context)
                    val borderSize = Utils.dpToPx(70f, context)
                    // Taking the values in dp, left is 105 - 20 - 70 = 15, top is the row's layout
                    // top plus (75 - 70) / 2 = 2.5, and the box is 70 square; view.top ignores
                    // drag translation, so the box stays at the row's original slot.
                    val left = widthValue - padding - borderSize
                    val top = itemTop + ((heightValue - borderSize) / 2)
                    val right = left + borderSize
                    val belowBottom = top + borderSize
                    holderDashDrawable?.setBounds(left.toInt(), top.toInt(), right.toInt(), belowBottom.toInt())
                    holderDashDrawable?.draw(c)
                }

                // The scale is reset to 1 in every other state so a dropped or recycled row does
                // not stay enlarged.
                val scaleFactor = if (isCurrentlyActive && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    1.5f
                } else {
                    1f
                }
                viewHolder.itemView.scaleX = scaleFactor
                viewHolder.itemView.scaleY = scaleFactor

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                // Set after super so the fade follows the horizontal swipe: at half the list width
                // alpha is 0.5, and it is clamped at 0 beyond the full width.
                viewHolder.itemView.alpha = maxOf(0f, 1.0f - abs(dX) / recyclerView.width)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Both positions index the reversed list, and the adapter maps them back to
                // controller indices.
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition

                stickersAdapter?.moveItem(from, to)

                // The dragged row's controller becomes current; a holder of another type passes
                // null.
                imageView?.stickerController?.setCurrentController((viewHolder as? Holder)?.item)

                imageView?.postInvalidateSingle()
                return true
            }

            // ItemTouchHelper also calls this with a null holder when a drag or swipe ends, so the
            // current controller is cleared on release.
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)

                imageView?.stickerController?.setCurrentController((viewHolder as? Holder)?.item)

                imageView?.postInvalidateSingle()
            }

            // Either swipe direction removes the layer through the same path as
            // removeControllerItem.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val box = (viewHolder as? Holder)?.item
                removeControllerItem(box)
            }
        }

    /**
     * Declared after swipeHandler because property initializers run in order; placed above it, the
     * helper would receive null.
     */
    val itemTouchHelper = ItemTouchHelper(swipeHandler)

    fun removeControllerItem(item: Controller?) {
        stickersAdapter?.removeItem(item)
        imageView?.postInvalidateSingle()
    }

    fun switchStickersRecyclerView() {
        if (layersRecyclerViewLayout?.visibility == View.VISIBLE) {
            layersRecyclerViewLayout?.visibility = View.GONE
        } else {
            layersRecyclerViewLayout?.visibility = View.VISIBLE
        }
        // Runs after the visibility change so the headers presenter sees the new state.
        baseView?.headersPresenter?.updateLayersView()
    }

    fun hideStickersRecycler() {
    }

    fun showStickersRecycler() {
    }
}
