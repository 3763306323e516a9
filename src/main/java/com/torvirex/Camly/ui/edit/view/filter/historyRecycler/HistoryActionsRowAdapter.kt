/*
 * Feeds the edit history into a RecyclerView, one row per Action, with the shared originalAction
 * placed first and a leading PresetTransformAction left out. The row list is rebuilt from History
 * on every count, bind and click. oldActions keeps the last list handed to the RecyclerView, so
 * notifyChanges can diff against it with DiffUtil. Holder.bind styles each row from the live
 * history, dimming redo entries and drawing the current state in the accent color, and passes
 * clicks to the two optional listener lambdas.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyRecycler

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction
import com.torvirex.Camly.ui.edit.actions_history.actions.TensorAction
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader

class HistoryActionsRowAdapter(val history: History, val context: Context) : RecyclerView.Adapter<HistoryActionsRowAdapter.Holder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    var onItemClickListener: ((position: Int, item: Action) -> Unit)? = null
    var onItemLongClickListener: ((item: Action) -> Unit)? = null

    val originalAction = OriginalAction()

    /**
     * Declared after originalAction because getActionsAll reads it; placed above, the first
     * snapshot would read originalAction before it is set.
     */
    var oldActions: List<Action> = getActionsAll()

    fun init() {
        // Takes a new snapshot without dispatching anything, so a later notifyChanges diffs only
        // against changes made after this call.
        oldActions = getActionsAll()
    }

    // A leading preset transform is hidden; the original image is always shown first
    fun getActionsAll(): MutableList<Action> {
        // Only index 0 is tested, so [preset, filter] gives [original, filter], while [filter,
        // preset] gives [original, filter, preset].
        val actions = history.actionsAll
                .filterIndexed { i, a ->
                    if (i == 0) {
                        a !is PresetTransformAction
                    } else true
                }
                .toMutableList()

        actions.add(0, originalAction)

        return actions
    }

    fun getActionsRedo(): List<Action> {
        // Keeps display order; the first entry and a hidden leading preset are dropped unless the
        // history list itself contains them. The same holds for getActionsUndo.
        return getActionsAll().filter { history.actionsRedo.contains(it) }
    }

    fun getActionsUndo(): List<Action> {
        return getActionsAll().filter { history.actions.contains(it) }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Position and item count come from a fresh list built from the live history, not from
        // oldActions.
        holder.bind(getActionsAll()[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.view_dialog_history_to_filter_row_2, parent, false))
    }

    override fun getItemCount(): Int {
        return getActionsAll().size
    }

    fun notifyChanges() {
        val oldActions = oldActions
        val newActions = getActionsAll()

        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {

            override fun getNewListSize(): Int {
                return newActions.size
            }

            override fun getOldListSize(): Int {
                return oldActions.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Matching uses equals on the Action objects. Because contents are never the same,
                // every kept row is rebound too: old [O, A] and new [O, A, B] gives one insert at
                // 2 and changes at 0 and 1.
                return oldActions[oldItemPosition] == newActions[newItemPosition]
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return false
            }

        })

        result.dispatchUpdatesTo(this)

        // The new list becomes the baseline for the next diff, matching what the RecyclerView was
        // just told.
        this.oldActions = newActions
    }


    inner class Holder(val itemViewIn: View) : RecyclerView.ViewHolder(itemViewIn) {

        val titleView: TextView = itemViewIn.findViewById<TextView>(R.id.title)
        val iconView: AppCompatImageView = itemViewIn.findViewById<AppCompatImageView>(R.id.icon)
        val iconSelectorView: AppCompatImageView = itemViewIn.findViewById<AppCompatImageView>(R.id.iconSelector)

        var action: Action? = null

        private fun isActionSelected(item: Action): Boolean {
            // A row is selected if it is the last entry of history.actions. It is also selected if
            // actionsAll lacks it and either nothing is applied or the only applied action is a
            // PresetTransformAction, which getActionsAll hides.
            return history.actions.indexOf(item) >= 0 && history.actions.indexOf(item) == history.actions.size - 1 ||

                    (history.actionsAll.indexOf(item) == -1 && history.actions.size <= 0) ||

                    (history.actionsAll.indexOf(item) == -1 && history.actions.size == 1 && history.actions.getOrNull(0) is PresetTransformAction)
        }

        fun bind(item: Action) {

            action = item

            titleView.text = item.getTitle()

            val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .build()

            ImageLoader.getInstance().displayImage(item.getIcon(), iconView, options)
            // Holders are recycled, so each bind first clears the selector, dimming, accent color
            // and tint left by the previous item.
            iconSelectorView.visibility = View.GONE

            titleView.alpha = 1f
            iconSelectorView.alpha = 1f
            iconView.alpha = 1f

            titleView.setTextColor(Color.WHITE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                iconView.setImageTintList(null)
                iconSelectorView.setImageTintList(null)
            }


            // Entries waiting in the redo list are dimmed on all three views.
            if (history.actionsRedo.contains(item)) {
                titleView.alpha = 0.20784314f
                iconSelectorView.alpha = 0.20784314f
                iconView.alpha = 0.20784314f
            }


            if (isActionSelected(item)) {

                val colorSelected = context.resources.getColor(R.color.app_accent)

                titleView.setTextColor(colorSelected)

                // Filter and tensor rows mark selection with the selector icon. Other types get
                // their own icon tinted instead, on API 21 and above only.
                if (item is FilterAction || item is TensorAction) {
                    iconSelectorView.visibility = View.VISIBLE
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (item !is FilterAction && item !is TensorAction) iconView.setImageTintList(ColorStateList.valueOf(colorSelected))
                }
            }

            itemView.setOnClickListener {
                // The position is looked up when the click happens, so it follows the current list
                // and is -1 if the item is gone.
                onItemClickListener?.invoke(getActionsAll().indexOf(item), item)
            }
            itemView.setOnLongClickListener {
                onLongClickListener(item)
                // Returning true marks the long press as handled.
                true
            }
        }

        fun onLongClickListener(item: Action) {
            onItemLongClickListener?.invoke(item)
        }
    }
}
