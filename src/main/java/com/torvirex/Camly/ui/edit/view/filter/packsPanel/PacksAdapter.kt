/*
 * Feeds a RecyclerView with one flat, mixed list: filter packs and their filters, a Vincent pack
 * with three fixed filters, and Int placeholders for spacers, the shop and pack management.
 * getUpdatePacks builds that list from FilterStorage and SettingsApp for the current mFilterType
 * (all packs, favourites, or the five most recently applied). setItems swaps the list in, and
 * updatedFilterPacksAsync does both in one call. The switchCollapse methods splice a pack's
 * filters out of or into the live list and store the new state. The selection methods flip
 * isSelected and refresh single rows with the item animator detached.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.filter.historyToFilter.GeneratePreviews
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils

import ru.zenberen.di.DI

/**
 * Context must be non-null at construction, because the preview generator below dereferences it
 * with !!; the same context is passed to FilterStorage when packs are read.
 */
class PacksAdapter(val context: Context?) : RecyclerView.Adapter<ViewHolderBase>() {
    /**
     * Backing list in display order. Entries are model objects or boxed Ints whose values equal
     * the ITEM_TYPE constants, which is how getItemViewType recognises placeholders with ==.
     */
    internal val items = mutableListOf<Any>()
    internal val previewGenerator: GeneratePreviews = GeneratePreviews(context!!, 50f)

    var onFilterClickListener: ((Filter) -> Unit)? = null
    var onVincentFilterClickListener: ((VincentFilter) -> Unit)? = null

    companion object {
        /**
         * These ids serve twice: as view types, and for MANAGE_PACKS, SHOP, SPACE and SPACE_SHORT
         * also as the placeholder values stored in items.
         */
        internal val ITEM_TYPE_PACK = 0
        internal val ITEM_TYPE_FILTER = 1
        internal val ITEM_TYPE_MANAGE_PACKS = 2
        internal val ITEM_TYPE_VINCENT_PACK = 3
        internal val ITEM_TYPE_VINCENT_ITEM = 4
        internal val ITEM_TYPE_SHOP = 5
        internal val ITEM_TYPE_SPACE = 6
        internal val ITEM_TYPE_SPACE_SHORT = 7
        internal val ITEM_TYPE_COLLAPS_PACK_DIVIDER = 8
        internal val VINCENT_COLOR = Color.parseColor("#10c0a1")

        /** показ всех пакеток*/
        val FILTER_TYPE_ALL = 0
        /** показ всех любимых фильтров*/
        val FILTER_TYPE_FAVORITE = 1
        /** показ всех последних 5 пректенение фильтров*/
        val FILTER_TYPE_RESENT = 2
        /** количестио видимых последних фильтров*/
        val RESENT_VISIBLE_ITEMS = 5
    }

    /**
     * Recorded by the first onCreateViewHolder call unless set earlier. switchCollapse and
     * notifyItemChangedWithoutAnimator read its item animator and skip that step while it is null.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Selects which list getUpdatePacks builds; changing it does not touch items by itself.
     */
    var mFilterType: Int = FILTER_TYPE_ALL


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A stored Int matches only the four placeholder values, so any other entry, including an Int
     * 0 or 1, throws.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item is FilterPack) {
            ITEM_TYPE_PACK
        } else if (item is Filter) {
            ITEM_TYPE_FILTER
        } else if (item == ITEM_TYPE_MANAGE_PACKS) {
            ITEM_TYPE_MANAGE_PACKS
        } else if (item == ITEM_TYPE_SHOP) {
            ITEM_TYPE_SHOP
        } else if (item == ITEM_TYPE_SPACE) {
            ITEM_TYPE_SPACE
        } else if (item == ITEM_TYPE_SPACE_SHORT) {
            ITEM_TYPE_SPACE_SHORT
        } else if (item is CollapsePackDivider) {
            ITEM_TYPE_COLLAPS_PACK_DIVIDER
        } else if (item is VincentPack) {
            ITEM_TYPE_VINCENT_PACK
        } else if (item is VincentFilter) {
            ITEM_TYPE_VINCENT_ITEM
        } else {
            throw IllegalArgumentException("unknown item type in adapter")
        }
    }

    /**
     * parent is taken to be the RecyclerView itself; if the cast fails, recyclerView stays null.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderBase {
        if (recyclerView == null) {
            recyclerView = parent as? RecyclerView
        }
        return when (viewType) {
            ITEM_TYPE_PACK -> {
                ViewHolderPack(parent)
            }
            ITEM_TYPE_FILTER -> {
                ViewHolderFilter(parent)
            }
            ITEM_TYPE_MANAGE_PACKS -> {
                ViewHolderManagePacks(parent)
            }
            ITEM_TYPE_SHOP -> {
                ViewHolderShop(parent)
            }
            ITEM_TYPE_SPACE -> {
                ViewHolderSpacer(parent)
            }
            ITEM_TYPE_SPACE_SHORT -> {
                ViewHolderSpacerShort(parent)
            }
            ITEM_TYPE_COLLAPS_PACK_DIVIDER -> {
                ViewHolderCollapsePackDivider(parent)
            }
            ITEM_TYPE_VINCENT_PACK -> {
                ViewHolderVincentPacks(parent)
            }
            ITEM_TYPE_VINCENT_ITEM -> {
                ViewHolderVincentFilter(parent)
            }
            else -> {
                throw IllegalArgumentException("unknown item type in adapter")
            }
        }
    }


    override fun onBindViewHolder(holder: ViewHolderBase, position: Int) {
        holder.bindExternal(items[position], position)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Rows lower in the list get lower elevation, so upper rows draw over lower ones.
            // Example: itemCount 10 gives position 0 an elevation of 1.0 and position 9 an
            // elevation of 0.1.
            holder.itemView.elevation = (itemCount - position).toFloat() / itemCount
            // Pack headers are pinned at 1f, the highest value any row gets.
            if (holder is ViewHolderPack || holder is ViewHolderVincentPacks) {
                holder.itemView.elevation = 1f
            }
        }
    }

    /**
     * Collapses or expands a pack in place, telling the custom animator which object is animating.
     * The new state is saved through SettingsApp.
     */
    fun switchCollapse(item: FilterPack) {
        try {
            val itemAnimator = recyclerView?.itemAnimator
            if (itemAnimator is CustomItemAnimator2) {
                itemAnimator.setLastAnimatedObject(item)
            }

            item.collapsed = !item.collapsed
            val settings: SettingsApp = DI.inject(SettingsApp::class, "") as SettingsApp
            settings.updateFilterPackExceptFreeField(item)

            val adapterInternalList = items
            val index = adapterInternalList.indexOf(item)

            if (item.collapsed) {
                // Removes filters.size entries at index + 1 one at a time. This relies on the
                // pack's filters sitting directly after its header, as getUpdatePacks and the
                // expand branch place them. Example: a header at 4 with 3 filters clears positions
                // 5, 6 and 7.
                for (i in index + 1..index + item.filters.size) {
                    adapterInternalList.removeAt(index + 1)
                }
                // The header is rebound so it can reflect its new collapsed state.
                notifyItemChanged(index)

                notifyItemRangeRemoved(index + 1, item.filters.size)
            } else {
                adapterInternalList.addAll(index + 1, item.filters)
                notifyItemChanged(index)
                notifyItemRangeInserted(index + 1, item.filters.size)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Same splice for the Vincent pack, without the try/catch. The flag goes to
     * setVincentIsCollapsed, which getUpdatePacks reads back when it rebuilds.
     */
    fun switchCollapse(item: VincentPack) {
        val itemAnimator = recyclerView?.itemAnimator
        if (itemAnimator is CustomItemAnimator2) {
            itemAnimator.setLastAnimatedObject(item)
        }

        item.collapsed = !item.collapsed
        (DI.inject(SettingsApp::class, "") as SettingsApp)
                .setVincentIsCollapsed(item.collapsed)

        val adapterInternalList = items
        val index = adapterInternalList.indexOf(item)

        if (item.collapsed) {
            for (i in index + 1..index + item.filters.size) {
                adapterInternalList.removeAt(index + 1)
            }
            notifyItemChanged(index)

            notifyItemRangeRemoved(index + 1, item.filters.size)
        } else {
            adapterInternalList.addAll(index + 1, item.filters)
            notifyItemChanged(index)
            notifyItemRangeInserted(index + 1, item.filters.size)
        }
    }


    /**
     * Only Filter and VincentFilter entries can be selected. Out-of-range indexes and other
     * entries are ignored. Earlier selections are not cleared here, so call deselectAll first for
     * a single selection.
     */
    fun selectItemAt(index: Int) {
        if (index < 0) return
        if (index >= items.size) return

        val item = items[index]
        if (item is Filter) {
            item.isSelected = true
            notifyItemChangedWithoutAnimator(index)
        }

        if (item is VincentFilter) {
            item.isSelected = true
            notifyItemChangedWithoutAnimator(index)
        }
    }

    /**
     * The lookup uses indexOf, so it matches by equals. An absent item yields -1, which
     * selectItemAt ignores.
     */
    fun selectItem(item: Any?) {
        if (item == null) return
        selectItemAt(items.indexOf(item))
    }

    fun indexOf(item: Any?): Int = items.indexOf(item)

    /**
     * Each cleared row is located again with indexOf and refreshed by itself.
     */
    fun deselectAll() {
        items.filterIsInstance<Filter>().filter { it.isSelected }.forEach {
            it.isSelected = false
            notifyItemChangedWithoutAnimator(items.indexOf(it))
        }
        items.filterIsInstance<VincentFilter>().filter { it.isSelected }.forEach {
            it.isSelected = false
            notifyItemChangedWithoutAnimator(items.indexOf(it))
        }
    }

    fun notifyItemChangedWithoutAnimator(positionStart: Int) {
        val rv = recyclerView
        val animator = rv?.itemAnimator
        // The animator is detached for this notify and put back once the pending layout has run.
        rv?.itemAnimator = null
        notifyItemRangeChanged(positionStart, 1)
        if (rv != null && animator != null) {
            rv.post { rv.itemAnimator = animator }
        }
    }


    /**
     * Only the stored type changes here. items stays as it was until a rebuild through
     * getUpdatePacks and setItems.
     */
    fun setFilterType(filterType: Int) {
        mFilterType = filterType
        notifyDataSetChanged()
    }


    /**
     * Builds a fresh list and leaves items untouched. Every mode wraps its content in leading and
     * trailing placeholder Ints.
     */
    fun getUpdatePacks(): List<Any> {
        val newList = mutableListOf<Any>()

        if (mFilterType == FILTER_TYPE_ALL) {
            // плейс хоулдеры
            newList.add(ITEM_TYPE_SPACE_SHORT)
            newList.add(ITEM_TYPE_SHOP)
        }


        val tmpPacks = FilterStorage.getFilterPaks(context)

        val settings: SettingsApp = DI.inject(SettingsApp::class, "") as SettingsApp
        // The Vincent block goes before the pack with this index. The clamp allows the value to
        // equal the pack count, which means after the last pack; with no packs the range is 0..0.
        val vincentPosition = Utils.clamp(settings.vincentPositionInFiltersList, 0, tmpPacks?.size ?: 0)

        // Adds the Vincent entries in the shape the mode needs: a header plus three filters unless
        // collapsed, only the favourite ones, or all three as candidates for the recent list.
        val addVincentItems = lambda@{ itemsOfCollection: MutableList<Any> ->
            if (mFilterType == FILTER_TYPE_ALL) {

                val collapsed = (DI.inject(SettingsApp::class, "") as SettingsApp)
                        .getVincentIsCollapsed()

                itemsOfCollection.add(VincentPack(collapsed))
                if (!collapsed) {
                    itemsOfCollection.add(VincentFilter(VincentFilter.TYPE_1))
                    itemsOfCollection.add(VincentFilter(VincentFilter.TYPE_2))
                    itemsOfCollection.add(VincentFilter(VincentFilter.TYPE_3))
                }

            }

            if (mFilterType == FILTER_TYPE_FAVORITE) {
                var tmpFilterType = VincentFilter(VincentFilter.TYPE_1)
                if (tmpFilterType.isFavorite) {
                    itemsOfCollection.add(tmpFilterType)
                }

                tmpFilterType = VincentFilter(VincentFilter.TYPE_2)
                if (tmpFilterType.isFavorite) {
                    itemsOfCollection.add(tmpFilterType)
                }

                tmpFilterType = VincentFilter(VincentFilter.TYPE_3)
                if (tmpFilterType.isFavorite) {
                    itemsOfCollection.add(tmpFilterType)
                }
            }

            if (mFilterType == FILTER_TYPE_RESENT) {
                itemsOfCollection.add(VincentFilter(VincentFilter.TYPE_1))
                itemsOfCollection.add(VincentFilter(VincentFilter.TYPE_2))
                itemsOfCollection.add(VincentFilter(VincentFilter.TYPE_3))
            }

            Unit
        }

        // Each filter gets a back-link to its pack before any list is built.
        tmpPacks?.forEach { pack ->
            pack?.filters?.forEach { filter -> filter?.filterPack = pack }
        }

        // когда показываем все фильтры
        if (mFilterType == FILTER_TYPE_ALL) {
            var i = -1
            tmpPacks?.forEach { pack ->
                ++i

                // The index counts every pack, including packs skipped below, so positions follow
                // storage order.
                if (i == vincentPosition) {
                    addVincentItems(newList)
                }

                // A pack is shown only if its files all exist and it has at least one filter. A
                // collapsed pack contributes just its header.
                val existAllFilesInPack = FilterStorage.isAllFilesExitsForFilter(pack, context)

                if (existAllFilesInPack) {
                    val filters = pack?.filters
                    if ((filters?.size ?: 0) > 0) {
                        newList.add(pack)

                        if (!pack.collapsed) {
                            newList.addAll(filters ?: emptyList())
                        }
                    }
                }
            }

            // Handles a position past the last pack. Example: with 3 packs and vincentPosition 3,
            // the loop ends at i = 2, and 2 + 1 == 3 appends the block at the end. With null
            // packs, i stays -1 and position 0 matches.
            if (i + 1 == vincentPosition) {
                addVincentItems(newList)
            }
        }

        // если показываем только любимые фильты
        if (mFilterType == FILTER_TYPE_FAVORITE) {
            // плейс холдер
            newList.add(ITEM_TYPE_SPACE)

            var i = -1
            tmpPacks?.forEach { pack ->
                ++i
                if (i == vincentPosition) {
                    addVincentItems(newList)
                }
                val existAllFilesInPack = FilterStorage.isAllFilesExitsForFilter(pack, context)
                if (existAllFilesInPack && pack != null) {
                    // The favourites view has no pack headers, only the favourite filters of
                    // usable packs.
                    pack.filters?.let { filters -> newList.addAll(filters.filter { it.isFavorite }) }
                }
            }

            if (i + 1 == vincentPosition) {
                addVincentItems(newList)
            }
        }

        // если фильтры по последним 5 применениям
        if (mFilterType == FILTER_TYPE_RESENT) {
            // плейс холдер
            newList.add(ITEM_TYPE_SPACE)

            // Candidates from all usable packs and the three Vincent filters are collected before
            // ranking.
            val collection = mutableListOf<Any>()
            addVincentItems(collection)
            tmpPacks?.forEach { pack ->
                val existAllFilesInPack = FilterStorage.isAllFilesExitsForFilter(pack, context)
                if (existAllFilesInPack && pack != null) {
                    pack.filters?.let { collection.addAll(it) }
                }
            }

            fun Any.getLastApplyDate(): Long =
                    when (this) {
                        is VincentFilter -> this.lastApplyDate
                        is Filter -> this.lastApplyDate
                        else -> 0
                    }
            // Entries whose lastApplyDate is 0 or less are dropped, and the rest are ordered
            // newest first, keeping at most five. Example: dates 30, 10, 50 give 50, 30, 10.
            val result = collection
                    .map { Pair(it, it.getLastApplyDate()) }
                    .filter { it.second > 0 }
                    .sortedBy { it.second }
                    .reversed()
                    .take(RESENT_VISIBLE_ITEMS)

            newList.addAll(result.map { it.first })
        }

        // Full view ends with a spacer, the pack-management row and a short spacer; the other
        // views end with a single spacer.
        if (mFilterType == FILTER_TYPE_ALL) {
            // плейс холдеры
            newList.add(ITEM_TYPE_SPACE)
            newList.add(ITEM_TYPE_MANAGE_PACKS)
            newList.add(ITEM_TYPE_SPACE_SHORT)
        } else {
            newList.add(ITEM_TYPE_SPACE)
        }

        return newList
    }

    fun setItems(items: List<Any>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun getItemAt(index: Int) = items[index]

    /**
     * Rebuilds the list in the calling thread. The first selected entry is remembered beforehand,
     * and with saveSelection it is reselected in the new list, provided an equal entry is found
     * there.
     */
    fun updatedFilterPacksAsync(saveSelection: Boolean = false) {
        val context = Utils.getEditActivity(context)
        if (context is EditActivity) {
            // The funnel visibility is refreshed through the EditActivity only when the context
            // resolves to one.
            context.filterViewFragment?.toolFiltersController?.updateFunelVisibility()
        }

        val selectedItem = items.firstOrNull {
            (it is VincentFilter && it.isSelected) || (it is Filter && it.isSelected)
        }

        setItems(getUpdatePacks())

        if (saveSelection) {
            selectItem(selectedItem)
        }
    }

    /**
     * Sets the bitmap the preview generator works from, then rebinds every row.
     */
    fun updateEditBitmap(bitmap: Bitmap) {
        previewGenerator.setOrigBitmap(bitmap)
        notifyDataSetChanged()
    }
}
