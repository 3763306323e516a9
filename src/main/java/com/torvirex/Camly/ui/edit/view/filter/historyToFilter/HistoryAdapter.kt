/*
 * Lists edit actions as rows with a title, icon and a preview rendered from every action up to and
 * including that row. addAt and removeAt change the list and rebind all later rows, because those
 * rows' previews depend on the changed prefix. Each Holder swaps its cancellation flag on every
 * bind, so a late preview from an older binding is dropped.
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
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction
import com.torvirex.Camly.ui.edit.actions_history.actions.FilterAction
import com.nostra13.universalimageloader.core.ImageLoader
import java.util.concurrent.atomic.AtomicBoolean

class HistoryAdapter(
        val actions: MutableList<Action>,
        val context: Context) : RecyclerView.Adapter<HistoryAdapter.Holder>() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    var previewsGenerator: GeneratePreviews? = null

    fun addAt(position: Int, action: Action?) {
        if (action != null) {
            // Null actions are ignored, and a negative or past-the-end position appends instead,
            // so with three items addAt(5, a) stores a at index 3.
            if (position < 0 || position > actions.size) {
                actions.add(action)
            } else {
                actions.add(position, action)
            }
            // indexOf finds the first equal element, so a mismatch means the append fallback ran
            // (3 is not 5) or an equal action was already earlier in the list; either way the
            // whole list is refreshed.
            val insertedAt = actions.indexOf(action)
            if (insertedAt == position) {
                notifyItemInserted(insertedAt)
                // Later rows shifted down, and their previews now include the new action.
                if (insertedAt + 1 >= 0 && insertedAt + 1 < actions.size) notifyItemRangeChanged(insertedAt + 1, actions.size - (insertedAt + 1))
            } else {
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(actions[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.view_dialog_history_to_filter_row, parent, false)
        return Holder(view)
    }

    fun removeAt(position: Int) {
        actions.removeAt(position)
        notifyItemRemoved(position)
        // Rows that moved up lost an action from their prefix and must regenerate their previews.
        if (position >= 0 && position < actions.size) notifyItemRangeChanged(position, actions.size - position)
    }

    inner class Holder(val itemViewIn: View) : RecyclerView.ViewHolder(itemViewIn) {
        val titleView: TextView = itemViewIn.findViewById(R.id.title)
        val iconView: ImageView = itemViewIn.findViewById(R.id.icon)
        val previewView: ImageView = itemViewIn.findViewById(R.id.preview)

        var isCanceled = AtomicBoolean(false)

        fun bind(item: Action) {
            titleView.text = item.title
            ImageLoader.getInstance().displayImage(item.icon, iconView)
            titleView.setTextColor(Color.GRAY)
            // Rows start dimmed; only the types checked below are drawn at full brightness, and an
            // AdjustAction only when it has no mask.
            iconView.alpha = 0.5f

            val adjustAction = item as? AdjustAction
            if ((adjustAction != null) && (adjustAction.maskUrl == null)) {
                titleView.setTextColor(Color.WHITE)
                iconView.alpha = 1f
            }
            if (item is FilterAction) {
                titleView.setTextColor(Color.WHITE)
                iconView.alpha = 1f
            }
            if (item is AdjustColorBalanceAction) {
                titleView.setTextColor(Color.WHITE)
                iconView.alpha = 1f
            }
            if (item is AdjustBlurRsAction) {
                titleView.setTextColor(Color.WHITE)
                iconView.alpha = 1f
            }
            if (item is AdjustBlurAction) {
                titleView.setTextColor(Color.WHITE)
                iconView.alpha = 1f
            }

            // cancel a preview still being generated for the previously bound item
            isCanceled.set(true)
            // A fresh flag keeps the request below unaffected by the cancellation just signalled.
            isCanceled = AtomicBoolean(false)
            // The original bitmap is the placeholder until the preview arrives; the image is
            // cleared when no generator is set.
            previewView.setImageBitmap(previewsGenerator?.getOrigBitmap())
            previewsGenerator?.generateByActions(actions.subList(0, adapterPosition + 1), isCanceled, isCanceled, { bitmap, canceledObj ->
                if (canceledObj is AtomicBoolean && canceledObj.get())
                    return@generateByActions
                previewView.setImageBitmap(bitmap)
            })
        }

    }
}
