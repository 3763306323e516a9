/*
 * Binds the full action list of a History, undone actions included, to rows showing a title, icon
 * and cumulative preview, and grays rows whose action is in the redo list. addAt and removeAt edit
 * actionsAll and rebind later rows, since each row's preview covers every action up to it.
 * getActionsUndo and getActionsRedo split that list back by membership. Row clicks report the
 * action's current index through onItemClickListener.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyToFilter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.nostra13.universalimageloader.core.ImageLoader
import java.util.concurrent.atomic.AtomicBoolean

class HistoryAdapterActions(
        val history: History,
        val context: Context) : RecyclerView.Adapter<HistoryAdapterActions.Holder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    var previewsGenerator: GeneratePreviews? = null
    var onItemClickListener: ((position: Int) -> Unit)? = null

    /**
     * Read once at construction; every method here works on this reference.
     */
    val actionsAll = history.actionsAll

    fun addAt(position: Int, action: Action?) {
        if (action != null) {
            if (position < 0 || position > actionsAll.size) {
                actionsAll.add(action)
            } else {
                actionsAll.add(position, action)
            }
            val insertedAt = actionsAll.indexOf(action)
            // As in the append case, an out-of-range position or an equal action found earlier
            // triggers a full refresh.
            if (insertedAt == position) {
                notifyItemInserted(insertedAt)
                if (insertedAt + 1 >= 0 && insertedAt + 1 < actionsAll.size) notifyItemRangeChanged(insertedAt + 1, actionsAll.size - (insertedAt + 1))
            } else {
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return actionsAll?.size ?: 0
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(actionsAll[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.view_dialog_history_to_filter_row, parent, false)
        return Holder(view)
    }

    fun removeAt(position: Int) {
        actionsAll.removeAt(position)
        notifyItemRemoved(position)
        if (position >= 0 && position < actionsAll.size) notifyItemRangeChanged(position, actionsAll.size - position)
    }

    fun getActionsUndo(): List<Action> {
        // Keeps the order of actionsAll and tests membership with equals, so the result follows
        // the combined list's order, not the history's own list.
        return actionsAll.filter { it in history.actions }
    }

    fun getActionsRedo(): List<Action> {
        return actionsAll.filter { it in history.actionsRedo }
    }

    inner class Holder(val itemViewIn: View) : RecyclerView.ViewHolder(itemViewIn) {
        val titleView: TextView = itemViewIn.findViewById(R.id.title)
        val iconView: ImageView = itemViewIn.findViewById(R.id.icon)
        val previewView: ImageView = itemViewIn.findViewById(R.id.preview)

        var isCanceled = AtomicBoolean(false)

        fun bind(item: Action) {
            titleView.text = item.title
            ImageLoader.getInstance().displayImage(item.icon, iconView)
            titleView.setTextColor(Color.WHITE)

            // Actions in the redo list have been undone, so their rows are grayed.
            if (item in history.actionsRedo) {
                titleView.setTextColor(Color.GRAY)
            }

            // cancel a preview still being generated for the previously bound item
            isCanceled.set(true)
            isCanceled = AtomicBoolean(false)
            previewView.setImageBitmap(previewsGenerator?.getOrigBitmap())
            // The prefix is taken from actionsAll, so it includes undone actions, and stale
            // results are dropped through the flag in the same way as the cancellation above.
            previewsGenerator?.generateByActionsAll(actionsAll.subList(0, adapterPosition + 1), isCanceled) { bitmap, canceledObj ->
                if (canceledObj is AtomicBoolean && canceledObj.get())
                    return@generateByActionsAll
                previewView.setImageBitmap(bitmap)
            }

            itemView.setOnClickListener {
                // The index is looked up at click time rather than captured at bind, so it follows
                // later inserts and removals; it is -1 if the action has since been removed.
                onItemClickListener?.invoke(actionsAll.indexOf(item))
            }
        }
    }
}
