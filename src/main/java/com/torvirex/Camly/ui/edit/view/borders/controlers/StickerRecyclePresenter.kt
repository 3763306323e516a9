/*
 * Wires a vertical RecyclerView that lists the sticker controllers of the border image view, and
 * lets the user drag rows to reorder them and swipe rows away to delete them. initViews must run
 * first, because it fills in the context, the views and the adapter that every later call reads
 * through null-safe access. The adapter is built on the image view's controller list, so drags
 * reorder that list in place. Swipes go through removeControllerItem to the adapter's removeItem,
 * and after either change the image view is invalidated so it redraws. A toggle arrow shows or
 * hides the list panel.
 */
package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.BorderImageView
import com.torvirex.Camly.ui.edit.view.borders.BorderViewFragment
import com.torvirex.Camly.ui.edit.view.design.stickersView.gestureController.Controller
import com.torvirex.Camly.utils.Utils
import kotlin.math.abs
import kotlin.math.max

class StickerRecyclePresenter {

    /**
     * Stays null until initViews runs, and while it is null the drawable lookup and dp conversions
     * in the swipe handler skip their work.
     */
    internal var context: Context? = null
    private var baseView: BorderViewFragment? = null
    internal var imageView: BorderImageView? = null

    var layersRecyclerView: RecyclerView? = null
    var layersRecyclerViewLayout: View? = null
    var layersRecyclerViewArrow: View? = null
    var stickersAdapter: StickersAdapter? = null

    private fun createAdapter(controllers: MutableList<Controller>?): StickersAdapter? {
        return context?.let { StickersAdapter(controllers, it, baseView) }
    }

    fun initViews(baseView: BorderViewFragment) {

        this.baseView = baseView
        context = baseView.context
        imageView = baseView.findViewById(R.id.sizeView)
        layersRecyclerView = baseView.findViewById(R.id.layersRecyclerView)
        layersRecyclerViewLayout = baseView.findViewById(R.id.layersRecyclerViewLayout)
        layersRecyclerViewArrow = baseView.findViewById(R.id.layersRecyclerViewArrow)

        layersRecyclerViewArrow?.setOnClickListener { switchStickersRecyclerView() }
        (layersRecyclerView?.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
        layersRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // Null when the context or the controller chain is null, and in that case the RecyclerView
        // gets no adapter.
        stickersAdapter = createAdapter(imageView?.stickerController?.controllers)
        layersRecyclerView?.adapter = stickersAdapter
        // Needs itemTouchHelper to exist already, which holds because property initializers run at
        // construction.
        itemTouchHelper.attachToRecyclerView(layersRecyclerView)
    }

    fun switchStickersRecyclerView() {

        if (layersRecyclerViewLayout?.visibility == View.VISIBLE) {
            layersRecyclerViewLayout?.visibility = View.GONE
        } else {
            layersRecyclerViewLayout?.visibility = View.VISIBLE
        }
        // Runs after every toggle so the header can reflect the new visibility.
        baseView?.headersPresenter?.updateLayersView()
    }

    fun showStickersRecycler() {
    }

    fun hideStickersRecycler() {
    }

    /**
     * Vertical drags reorder rows and horizontal swipes in either direction delete them.
     */
    val swipeHandler: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.DOWN or ItemTouchHelper.UP, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        // Lazy caches its first result, so if context is still null at the first drag frame the
        // drawable stays null for this presenter's lifetime.
        val holderDashDrawable by lazy {
            context?.resources?.getDrawable(R.drawable.shape_borders_stickers_holder)
        }

        override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
            // Draws the drop-slot outline only while a row is actively dragged and has moved
            // vertically.
            if (isCurrentlyActive && actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                if (dY != 0f) {
                    if (context != null) {

                        val top = viewHolder.itemView.top

                        val topM8dp = Utils.dpToPx(8f, context)
                        val topM53dp = Utils.dpToPx(53f, context)
                        val dash39dp = Utils.dpToPx(39f, context)
                        val dash32dp = Utils.dpToPx(32f, context)

                        // Places the holder as a 32dp square from 13dp (53 − 8 − 32) to 45dp on
                        // the x axis, and below it shifts it (39 − 32) / 2 = 3.5dp down from the
                        // row top so it sits centred in a 39dp band.
                        val left = topM53dp - topM8dp - dash32dp
                        val right = left + dash32dp

                        val topF = top + (dash39dp - dash32dp) / 2f
                        val bottomF = topF + dash32dp

                        holderDashDrawable?.setBounds(left.toInt(), topF.toInt(), right.toInt(), bottomF.toInt())
                        holderDashDrawable?.draw(c)
                    }
                }
            }

            // The lifted row grows to 1.5x while dragged and returns to 1x on any frame where the
            // drag is not active.
            val scale = if (isCurrentlyActive && actionState == ItemTouchHelper.ACTION_STATE_DRAG) 1.5f else 1f
            viewHolder.itemView?.let {
                it.scaleX = scale
                it.scaleY = scale
            }

            // Alpha below follows the horizontal offset: a dX of half the list width gives 0.5,
            // and an offset of the full width or more clamps to 0.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            // Fade out the view as it is swiped out of the parent's bounds
            viewHolder.itemView.alpha = max(0f, 1 - (abs(dX) / recyclerView.width))
        }

        // Reorders by adapter positions and keeps the dragged row's controller current so the
        // image view shows it while it moves. Returning true tells ItemTouchHelper the move was
        // accepted.
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val sourcePosition = viewHolder.adapterPosition
            val targetPosition = target.adapterPosition
            stickersAdapter?.moveItem(sourcePosition, targetPosition)
            imageView?.stickerController?.setCurrentController((if (viewHolder !is Holder) null else viewHolder)?.item)
            imageView?.invalidate()
            return true
        }

        // ItemTouchHelper calls this with a null holder when a drag or swipe ends, which clears
        // the current controller.
        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            imageView?.stickerController?.setCurrentController((if (viewHolder !is Holder) null else viewHolder)?.item)
            imageView?.invalidate()
        }

        // A swipe in either direction deletes the row's controller.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            removeControllerItem((if (viewHolder !is Holder) null else viewHolder)?.item)
        }
    }

    /**
     * Declared after swipeHandler so the callback is already initialised when this runs.
     */
    val itemTouchHelper = ItemTouchHelper(swipeHandler)

    /**
     * Deletion goes through the adapter, which hands it to the fragment's sticker controller, and
     * the view is then redrawn.
     */
    fun removeControllerItem(item: Controller?) {
        stickersAdapter?.removeItem(item)
        imageView?.invalidate()
    }
}
