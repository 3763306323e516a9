/*
 * Shows a dialog that lists the edit history's actions. The user can swipe actions away, restore a
 * removed one, and write a trimmed history back into the History object. showSaveDialog inflates
 * the layout and connects the shared adapter, swipe handler and preview generator; every list
 * change then refreshes the preview image and the OK button. startSaveProcess commits at once when
 * the adapter's list equals the history's. Otherwise it re-renders the kept actions on a worker
 * thread, writes a PNG per action and replaces history.actions and actionsRedo on the main thread.
 * The lazy dialog must first be touched after view is inflated, because its initializer reads
 * view.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyToFilter

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.PresetTransformAction
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import com.google.android.material.snackbar.Snackbar
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.ImageSize
import ru.zenberen.di.DI
import java.io.FileOutputStream

class HistoryControllerActions(val context: Context, val history: History) {

    private var recyclerView: RecyclerView? = null
    private var okButton: View? = null
    private var cancelButton: View? = null
    private var preview: ImageView? = null
    private var view: View? = null

    /**
     * Created on first use and seeded with the history's initial image; the same instance is
     * handed to the adapter, so the row previews and the large preview render from one source.
     */
    internal val previewsGenerator: GeneratePreviews by lazy {
        GeneratePreviews(context).apply {
            setOrigBitmap(history.innerGetInitUrl())
        }
    }
    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(ContextThemeWrapper(context, R.style.BaseDialog))
    }
    val adapter: HistoryAdapterActions by lazy {
        HistoryAdapterActions(history, context).apply {
            previewsGenerator = this@HistoryControllerActions.previewsGenerator
            onItemClickListener = { index ->
                startSaveProcess(index)
            }
        }
    }
    /**
     * The lazy block captures whatever view holds on first access, so it has to run after
     * showSaveDialog has inflated the layout.
     */
    val dialog: AppCompatDialog by lazy {
        AppCompatDialog(context, R.style.BaseDialog).also {
            it.setContentView(view)
            // Width wraps the content while height fills the window.
            it.window!!.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    val swipeHandler = object : SwipeToDeleteCallback(context) {
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // The action is read before removeAt drops it, so the snackbar can put the same object
            // back at the same position.
            val position = viewHolder.adapterPosition
            val action = adapter.actionsAll?.get(position)
            adapter.removeAt(position)

            showUndoSnackBar(action, position)

            updateSaveButtonStyle()
            updatePreview()
        }
    }

    private fun onCancel() {
        safe {
            previewsGenerator.cancel()
        }

        safe {
            dialog.cancel()
        }
    }

    private fun showDialogEmptyHistory() {
        safe {
            val builder = AlertDialog.Builder(context)

            builder.setTitle(R.string.history_actions_dialog_error_empty_history_title)
            builder.setMessage(R.string.history_actions_dialog_error_empty_history_message)
            builder.setNeutralButton(R.string.history_to_filter_dialog_error_empty_history_cancel) { di, _ ->
                di.cancel()
            }
            builder.show()
        }
    }

    private fun showSaveDialog() {
        val size = (history.actionsAll?.size ?: 0)
        // The history also counts as empty when its second action is a PresetTransformAction; with
        // a single action getOrNull(1) is null and the check passes.
        if (size <= 0 || history.actionsAll?.getOrNull(1) is PresetTransformAction) {
            showDialogEmptyHistory()

            return
        }

        view = inflater.inflate(R.layout.view_dialog_history_actions, null)

        recyclerView = view?.findViewById(R.id.listView)

        cancelButton = view?.findViewById(R.id.cancel)
        okButton = view?.findViewById(R.id.ok)
        preview = view?.findViewById(R.id.preview)

        // Vertical by default, so the divider decoration below takes that orientation.
        val layoutManager = object : LinearLayoutManager(context) {}
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(DividerItemDecoration(context, layoutManager.orientation))

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        cancelButton?.setOnClickListener { onCancel() }
        // A null index means commit the adapter's undo list instead of cutting at a clicked row.
        okButton?.setOnClickListener { startSaveProcess(null) }

        updateSaveButtonStyle()
        updatePreview()

        safe {
            dialog.show()
        }
    }

    private fun showUndoSnackBar(action: Action?, adapterPosition: Int) {
        // When the list has just become empty the snackbar stays until dismissed, keeping the
        // restore action reachable.
        val snackbar = Snackbar.make(
            view!!,
            String.format(context.resources.getString(R.string.history_to_filter_dialog_restore_action_title), action?.title),
            if ((adapter.actionsAll?.size ?: 0) <= 0) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG
        )
        snackbar.setAction(R.string.history_to_filter_dialog_restore_action_button) {
            adapter.addAt(adapterPosition, action)
            updateSaveButtonStyle()
            updatePreview()
        }
        snackbar.show()
    }

    internal fun startSaveProcess(toIndex: Int?) {
        // toIndex is inclusive: clicking row 2 keeps the first three entries of actionsAll.
        val actions = if (toIndex == null) ArrayList(adapter.getActionsUndo()) else ArrayList(adapter.actionsAll.subList(0, toIndex + 1))
        // Kept actions become the undo stack and every other action still in the adapter becomes
        // redo; swiped-away actions are in neither list and are dropped.
        fun updateHistory() {
            history.actions.clear()
            history.actions.addAll(actions)
            history.actionsRedo.clear()
            history.actionsRedo.addAll(adapter.actionsAll.filter { it !in actions })
            (Utils.getEditActivity(context) as? EditActivity)?.updateHistory()
        }

        // When the lists are equal, nothing is re-rendered and the history is committed directly.
        if (history.actionsAll == adapter.actionsAll) {
            updateHistory()

            onCancel()

            return
        }

        if (actions.size <= 0) {
            showDialogEmptyHistory()

            return
        }

        // Progress is set to the zero-based index of each finished action, so with three actions
        // the bar shows 0, 1, 2 before it is dismissed on success.
        val d = ProgressDialog(context)
        d.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        d.max = actions.size
        d.show()
        val s = history.innerGetInitUrl()
        updateActionsPreviews(
            s, actions, {
                updateHistory()
                d.dismiss()
                onCancel()
            }, {
                d.dismiss()

                AlertDialog.Builder(context).setMessage(
                    StringBuilder()
                        .append(context.resources.getString(R.string.history_actions_dialog_error_save_message))
                        .append(if ((DI.inject(SettingsApp::class, "") as SettingsApp).isFaceSubscription) it.toString() else "")
                        .toString()
                ).show()
            }
        ) { index, _ ->
            d.progress = index
        }
    }

    private fun updateActionsPreviews(
        startImageUri: String, actions: ArrayList<Action>,
        onSuccess: (ArrayList<Action>) -> Unit, onFail: (Throwable) -> Unit,
        onProcess: ((index: Int, action: Action) -> Unit)? = null
    ) {
        // Callbacks are posted through a main-looper Handler so the dialogs and views are touched
        // on the UI thread.
        val h = Handler(Looper.getMainLooper())
        Thread {
            try {
                Thread.currentThread().priority = Thread.MAX_PRIORITY
                val s = startImageUri
                val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .delayBeforeLoading(0)
                    .considerExifParams(true)
                    .extraForDownloader("initialLoad")
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build()

                val imageSize = Utils.getImageMaxSize(context)
                // The start image is loaded synchronously, scaled to fit a square of the app's
                // maximum image size.
                var bitmap = ImageLoader.getInstance().loadImageSync(s, ImageSize(imageSize, imageSize), options)
                val imagesUrl = ArrayList<String>(actions.size)
                for ((index, action) in actions.withIndex()) {

                    // Each action transforms the previous result, so entry n holds the cumulative
                    // effect of actions 0..n.
                    bitmap = action.apply(bitmap)

                    //save history image
                    val file = Utils.getOutputMediaFileHashForUndo("temp+" + System.currentTimeMillis() + Math.random(), context) ?: throw IllegalStateException("Save Exception")
                    // The temp name mixes the current time and a random number; a null file aborts
                    // the loop through the catch and ends in onFail.
                    val imageUrl = "file://" + file.absolutePath

                    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

                    h.post {
                        onProcess?.invoke(index, action)
                    }

                    imagesUrl.add(imageUrl)
                }

                // previewUri is assigned only after every action has rendered and saved, so a
                // failure partway leaves all previews unchanged.
                for ((index, imageUrl) in imagesUrl.withIndex()) {
                    actions[index].previewUri = imageUrl
                }

                h.post {
                    onSuccess(actions)
                }

            } catch (e: Throwable) {
                // Any Throwable, including an out-of-memory error from large bitmaps, is reported
                // through onFail instead of crashing the worker.
                h.post {
                    onFail(e)
                }
            }
        }.start()
    }

    private fun updatePreview() {
        val actionsUndo = adapter.getActionsUndo()
        // The preview shows the result of the undo list only, matching what OK would commit.
        previewsGenerator.generateByActionsAll(actionsUndo) { bitmap, _ ->
            preview?.setImageBitmap(bitmap)
        }
    }

    private fun updateSaveButtonStyle() {
        // OK is disabled when nothing is left to commit.
        okButton?.isEnabled = adapter.getActionsUndo().size > 0
    }

    companion object {
        /**
         * Each call builds a new controller, so adapter, generator and dialog state never carry
         * over between openings.
         */
        @JvmStatic
        fun show(context: Context, history: History) = HistoryControllerActions(context, history).showSaveDialog()
    }
}
