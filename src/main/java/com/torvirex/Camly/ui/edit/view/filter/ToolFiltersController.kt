/*
 * Runs the filters panel of the edit screen: a horizontal RecyclerView of filter packs, their
 * filters and Vincent entries, plus three funnel tabs (all, favorite, recent). init must run
 * first, because every view field is a lazy lookup through basePanel. The drag helper lets only
 * collapsed packs be reordered, and each move saves the pack order and the Vincent position into
 * SettingsApp. A tab click or an outside call to onFilterPacksUpdated rebuilds the list on a
 * worker thread and hands it to the main looper. A generation counter drops any result that a
 * newer load has overtaken.
 */
package com.torvirex.Camly.ui.edit.view.filter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicInteger

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.CustomItemAnimator2
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.PacksAdapter
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.ViewHolderFilter
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.ViewHolderPack
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.ViewHolderVincentFilter
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.ViewHolderVincentPacks
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentFilter
import com.torvirex.Camly.ui.edit.view.filter.packsPanel.VincentPack
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.utils.SettingsApp

import ru.zenberen.di.DI

class ToolFiltersController {
    /**
     * Set only by init. The lazy view fields below read it on first access, so touching them
     * before init caches null for good.
     */
    internal var basePanel: LinearLayout? = null
    private var activity: EditActivity? = null

    //filters panel
    internal val recyclerView: RecyclerView? by lazy { basePanel?.findViewById(R.id.filters_recycler_view) }
    /**
     * Funnel tab views and their dividers; updateFunelVisibility shows or hides them in pairs.
     */
    private val filtersFunelAllView: View? by lazy { basePanel?.findViewById(R.id.filters_funel_all) }
    private val filtersFunelFavoriteView: View? by lazy { basePanel?.findViewById(R.id.filters_funel_favorite) }
    private val filtersFunelFavoriteViewDivider: View? by lazy { basePanel?.findViewById(R.id.filters_funel_favorite_divider) }
    private val filtersFunelResentView: View? by lazy { basePanel?.findViewById(R.id.filters_funel_resent) }
    private val filtersFunelResentDivider: View? by lazy { basePanel?.findViewById(R.id.filters_funel_resent_divider) }
    /**
     * Created with the activity as context on first use, so first use must come after init.
     */
    internal val adapter: PacksAdapter by lazy { PacksAdapter(context) }
    /**
     * Receives the pack order and Vincent position after each drag move.
     */
    private val settingsApp: SettingsApp by lazy { DI.inject(SettingsApp::class, "") as SettingsApp }


    private val context: EditActivity?
        get() = activity

    fun init(toolbarSubPanelFilter: View, activity: EditActivity) {
        basePanel = toolbarSubPanelFilter as LinearLayout
        this.activity = activity

        // Keeps up to 40 off-screen item views bound, so scrolling back does not rebind them.
        recyclerView?.setItemViewCacheSize(40)
        recyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = adapter

        recyclerView?.apply outer@{
            // Turns off change animations and gives the custom animator a reference to this list.
            itemAnimator = CustomItemAnimator2().apply { setSupportsChangeAnimations(false); setRecyclerView(this@outer) }
        }

        // Allows dragging left or right only; the swipe directions are 0, so swiping is turned
        // off.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0) {
            // Adapter position of the view holder's item view, used to compare the order of the
            // dragged item and the drop target.
            val indexInAdapter: (recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) -> Int = { recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder -> recyclerView.getChildAdapterPosition(viewHolder.itemView) }
            // True only for a pack holder of either kind whose pack is collapsed; filters and
            // expanded packs give false.
            val isCollapsed: (viewHolder: RecyclerView.ViewHolder) -> Boolean = { viewHolder: RecyclerView.ViewHolder -> (viewHolder as? ViewHolderPack)?.getItemData()?.let { it as? FilterPack }?.collapsed == true || (viewHolder as? ViewHolderVincentPacks)?.getItemData()?.let { it as? VincentPack }?.collapsed == true }
            // True for a Filter equal to the last filter of its own pack, or for the Vincent
            // filter of TYPE_3, which counts as the last Vincent entry.
            val isLastFilterInPack: (viewHolder: RecyclerView.ViewHolder) -> Boolean = { viewHolder: RecyclerView.ViewHolder ->
                ((viewHolder as? ViewHolderFilter)?.getItemData()?.let { it as? Filter }?.let { filter -> filter.filterPack?.filters?.lastOrNull()?.let { it == filter } } == true) || (viewHolder as? ViewHolderVincentFilter)?.getItemData()?.let { it as? VincentFilter }?.let { vincentFilter -> vincentFilter.type == VincentFilter.TYPE_3 } == true
            }
            val isPack: (viewHolder: RecyclerView.ViewHolder) -> Boolean = { viewHolder: RecyclerView.ViewHolder -> viewHolder is ViewHolderPack || viewHolder is ViewHolderVincentPacks }


            // A collapsed pack may swap with another collapsed pack, move left onto any pack
            // header, or move right onto the last filter of an expanded pack, so it passes that
            // pack's whole group. Example: [A collapsed at 0, B expanded at 1, b1 at 2, b2 at 3];
            // dragging A right can drop on b2 (0 < 3), but not on B, because that rule needs the
            // pack to sit left of A, and not on b1.
            override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return (isCollapsed(current) && isCollapsed(target)) ||
                        (isCollapsed(current) && isPack(target) && indexInAdapter(recyclerView, current) > indexInAdapter(recyclerView, target)) ||
                        (isCollapsed(current) && isLastFilterInPack(target) && indexInAdapter(recyclerView, current) < indexInAdapter(recyclerView, target))
            }

            // Flags of 0 make filters and expanded packs impossible to drag; only collapsed packs
            // get the default drag flags.
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                return if (isCollapsed(viewHolder)) super.getMovementFlags(recyclerView, viewHolder) else 0
            }

            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                // Enlarges the item by 10% only while it is being dragged; any other draw resets
                // the scale to 1, which also restores it after release.
                val scale = if (isCurrentlyActive && actionState == ItemTouchHelper.ACTION_STATE_DRAG) 1.1f else 1f
                viewHolder.itemView.apply { scaleX = scale; scaleY = scale }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

            // Moves the item in the adapter's own list and tells the adapter, then saves the new
            // order at once, so the stored order follows every step of a drag.
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val fromPos = viewHolder.adapterPosition
                val toPos = target.adapterPosition
                val adapter = (recyclerView.adapter as? PacksAdapter)
                val items = adapter?.items
                val old = items?.getOrNull(fromPos)
                items?.removeAt(fromPos)
                items?.add(toPos, old!!)
                adapter?.notifyItemMoved(fromPos, toPos)


                Log.e("onMove", "fromPos=$fromPos toPos=$toPos")

                // Filters are dropped first, so the index counts packs only. Example: [P1, f1,
                // VincentPack, P2] becomes [P1, VincentPack, P2], which stores 1. With no
                // VincentPack indexOfFirst gives -1; with no item list it stores 0.
                settingsApp.vincentPositionInFiltersList = items?.run { map { it as? FilterPack ?: it as? VincentPack }.filterNotNull() }?.indexOfFirst { it is VincentPack } ?: 0
                // Stores only the FilterPack entries, in their new order; Vincent packs and single
                // filters are left out.
                settingsApp.filterPacks = items?.filterIsInstance<FilterPack>()?.toMutableList() ?: ArrayList()

                return true
            }

            // Logs the move, then keeps the default behaviour.
            override fun onMoved(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, fromPos: Int, target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int) {
                Log.e("onMoved", "fromPos=$fromPos toPos=$toPos  x=$x y=$y")
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
            }

            // Swiping is turned off in the constructor above, so this is not reached.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Not implemented
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView)


        // The All tab starts selected. Each tab click below selects that tab, clears the other
        // two, sets the adapter's mode and reloads the list.
        filtersFunelAllView?.isSelected = true
        filtersFunelAllView?.setOnClickListener {
            filtersFunelAllView?.isSelected = true
            filtersFunelFavoriteView?.isSelected = false
            filtersFunelResentView?.isSelected = false
            adapter.setFilterType(PacksAdapter.FILTER_TYPE_ALL)
            onFilterPacksUpdated()
        }

        filtersFunelFavoriteView?.setOnClickListener {
            filtersFunelAllView?.isSelected = false
            filtersFunelFavoriteView?.isSelected = true
            filtersFunelResentView?.isSelected = false
            adapter.setFilterType(PacksAdapter.FILTER_TYPE_FAVORITE)
            onFilterPacksUpdated()
        }

        filtersFunelResentView?.setOnClickListener {
            filtersFunelAllView?.isSelected = false
            filtersFunelFavoriteView?.isSelected = false
            filtersFunelResentView?.isSelected = true
            adapter.setFilterType(PacksAdapter.FILTER_TYPE_RESENT)
            onFilterPacksUpdated()
        }

        // First load of the panel once the listeners are in place.
        onFilterPacksUpdated()
    }

    /**
     * Main-thread handler that applies load results to the adapter.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Raised by each load. Example: loads 1 and 2 overlap and load 1 finishes last; its posted
     * block sees 2 instead of 1 and returns without touching the list.
     */
    private val loadGeneration = AtomicInteger()

    /**
     * Runs updateFunelVisibility before getUpdatePacks on the worker thread, so the adapter's mode
     * is corrected before the items are built.
     */
    fun onFilterPacksUpdated() {
        val generation = loadGeneration.incrementAndGet()
        Thread {
            updateFunelVisibility()

            //load elements
            val adapterItems = adapter.getUpdatePacks()

            //add
            handler.postDelayed({ //add
                if (generation != loadGeneration.get()) return@postDelayed
                // Read before setItems, so the fade runs only when an empty list is filled, not on
                // later reloads.
                val wasEmpty = adapter.itemCount == 0
                adapter.setItems(adapterItems)


                //anim
                if (wasEmpty && recyclerView != null) {
                    // Fades the whole list in from transparent over 200 ms.
                    val fadeIn = ObjectAnimator.ofFloat(recyclerView, "alpha", 0f, 1f)
                    fadeIn.duration = 200
                    fadeIn.start()
                }
            }, 1)
        }.start()
    }


    /**
     * Hands the current edit bitmap on to the adapter.
     */
    fun updateEditBitmap(bitmap: Bitmap) {
        adapter.updateEditBitmap(bitmap)
    }


    /**
     * Called on the worker thread. Works out whether any favorite or recently applied filter
     * exists, falls back to the All mode when the chosen tab would be empty, and passes the view
     * changes to post.
     */
    fun updateFunelVisibility() {

        val allFilters = FilterStorage.getFilterPaks(context)?.flatMap { it.filters }

        // A new instance of each of the three Vincent types, built only to read its lastApplyDate
        // and isFavorite.
        val vincents = listOf(VincentFilter(VincentFilter.TYPE_1), VincentFilter(VincentFilter.TYPE_2), VincentFilter(VincentFilter.TYPE_3))

        // Recent means any pack filter or Vincent entry has a lastApplyDate above 0; favorite
        // means any has isFavorite set.
        val isRecentExist = ((allFilters?.count { it.lastApplyDate > 0 } ?: 0) > 0) || (vincents.count { it.lastApplyDate > 0 } > 0)
        val isFavoriteExist = ((allFilters?.count { it.isFavorite } ?: 0) > 0) || (vincents.count { it.isFavorite } > 0)

        // Example: the mode is favorite and the last favorite was just removed, so isFavoriteExist
        // is false and the mode becomes All.
        if (!isRecentExist && !isFavoriteExist) {
            adapter.mFilterType = PacksAdapter.FILTER_TYPE_ALL
        } else {
            if (PacksAdapter.FILTER_TYPE_FAVORITE == adapter.mFilterType && !isFavoriteExist) {
                adapter.mFilterType = PacksAdapter.FILTER_TYPE_ALL
            }

            if (PacksAdapter.FILTER_TYPE_RESENT == adapter.mFilterType && !isRecentExist) {
                adapter.mFilterType = PacksAdapter.FILTER_TYPE_ALL
            }
        }

        post {
            // With neither favorites nor recents the whole tab row is hidden, All included.
            // Otherwise All is shown and each other tab appears with its divider only when it has
            // entries.
            if (!isRecentExist && !isFavoriteExist) {
                filtersFunelAllView?.visibility = View.GONE

                filtersFunelFavoriteView?.visibility = View.GONE
                filtersFunelFavoriteViewDivider?.visibility = View.GONE

                filtersFunelResentView?.visibility = View.GONE
                filtersFunelResentDivider?.visibility = View.GONE
            } else {
                filtersFunelAllView?.visibility = View.VISIBLE

                filtersFunelFavoriteView?.visibility = View.GONE
                filtersFunelFavoriteViewDivider?.visibility = View.GONE

                filtersFunelResentView?.visibility = View.GONE
                filtersFunelResentDivider?.visibility = View.GONE

                if (isFavoriteExist) {
                    filtersFunelFavoriteView?.visibility = View.VISIBLE
                    filtersFunelFavoriteViewDivider?.visibility = View.VISIBLE
                }

                if (isRecentExist) {
                    filtersFunelResentView?.visibility = View.VISIBLE
                    filtersFunelResentDivider?.visibility = View.VISIBLE
                }
            }

            // Brings the selection state in line with the mode, which may have been reset above.
            filtersFunelAllView?.isSelected = adapter.mFilterType == PacksAdapter.FILTER_TYPE_ALL
            filtersFunelFavoriteView?.isSelected = adapter.mFilterType == PacksAdapter.FILTER_TYPE_FAVORITE
            filtersFunelResentView?.isSelected = adapter.mFilterType == PacksAdapter.FILTER_TYPE_RESENT
        }
    }
}
