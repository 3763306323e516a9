/*
 * Drives a horizontal strip of edit-history actions on the edit screen and handles removing one
 * action from it. init wires the list, adapter, swipe helper and divider; onClick toggles the
 * strip; a tap on a row asks the activity to undo to that row's action. A removal goes through
 * startSaveProcess, which joins the done and redo actions, drops the removed one and, unless the
 * history already matches, replays the actions from that point on a background thread in
 * updateActionsPreviews, writing a PNG preview for each. Results are posted to the main thread. A
 * shared AtomicBoolean, replaced for each run, lets a newer removal or a cancelled dialog stop the
 * run before it.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyRecycler

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.subscriptionBanner.post
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils

import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.max

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import com.nostra13.universalimageloader.core.assist.ImageSize

import ru.zenberen.di.DI

class HistoryControllerActions2(val context: Context) {
    var editHistoryButton: View? = null
    var historyRecyclerView: RecyclerView? = null
    var history: History? = null
    /**
     * Outer visibility set through setVisibility; the list is shown only when this is VISIBLE and
     * the history button is selected.
     */
    var globalVisibility: Int = View.VISIBLE
    var editActivity: EditActivity? = null

    val REMOVE_TYPE_LONG_TAP = "REMOVE_TYPE_LONG_TAP"
    val REMOVE_TYPE_SWIPE = "REMOVE_TYPE_SWIPE"
    /**
     * Selects the removal gesture: with the swipe value init attaches the swipe helper, and
     * onItemLongClick shows its dialog only when this equals the long-tap value.
     */
    val REMOVE_TYPE = REMOVE_TYPE_SWIPE

    /**
     * history must be non-null because of the !!; clicks and long clicks on rows are routed back
     * to this class's handlers.
     */
    private fun createAdapter(history: History?): HistoryActionsRowAdapter {
        val adapter = HistoryActionsRowAdapter(history!!, context)

        adapter.onItemClickListener = ::onItemClick
        adapter.onItemLongClickListener = ::onItemLongClick
        return adapter
    }

    /**
     * Shown by onClick when there are no visible actions and the list is hidden.
     */
    private fun showDialogEmptyHistory() {
        safe {
                    val alert: AlertDialog.Builder = AlertDialog.Builder(context)
                    alert.setTitle(R.string.history_actions_dialog_error_empty_history_title)
                    alert.setMessage(R.string.history_actions_dialog_error_empty_history_message)
                    alert.setNeutralButton(R.string.history_to_filter_dialog_error_empty_history_cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                    alert.show()
                }
    }

    /**
     * Rows holding an OriginalAction report no swipe directions, so they cannot be swiped away;
     * onMove returns false, so rows are never reordered by dragging.
     */
    val swipeHandler = object : SwipeToDeleteCallback(context) {

        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val holder = (viewHolder as? HistoryActionsRowAdapter.Holder)
            return if (holder?.action is OriginalAction) {
                0
            } else {
                super.getSwipeDirs(recyclerView, viewHolder)
            }
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            return false
        }

        // Callback triggered when a user swiped an item.
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // View holders of another type, or with no action, are ignored.
            val action = (viewHolder as? HistoryActionsRowAdapter.Holder)?.action

            if (action != null) {

                startSaveProcess(action)
            }
        }
    }

    /**
     * Example: actions [A, B] and actionsRedo [D, C] give the combined list [A, B, C, D]; removing
     * B gives startChangeFrom 1 and the replay list [A, C, D].
     */
    private fun startSaveProcess(action: Action) {

        // Falls back to the activity's history when none is set yet, and caches it for
        // updateHistory below.
        val history = this.history ?: this.editActivity?.history

        if (history != null) {
            this.history = history

            // Both lists must be non-null, or the !! throws before anything changes; the redo list
            // is added in reverse order.
            val actionsAll = ArrayList<Action>().apply {
                addAll(history.actions!!)
                addAll(history.actionsRedo?.reversed()!!)
            }
            // Taken before the removal; it is -1 when the action is absent, and max() below turns
            // that into 0, so every action is replayed.
            val startChangeFrom = actionsAll.indexOf(action)
            actionsAll.remove(action)

            // Removes the action from both stacks, since it may sit in either, then has the
            // activity refresh its history display.
            fun updateHistory() {
                this.history?.actions?.remove(action)
                this.history?.actionsRedo?.remove(action)
                (Utils.getEditActivity(context) as? EditActivity)?.updateHistory()
            }

            // When history.actionsAll already equals the list without the action, the removal is
            // applied directly with no replay or dialog.
            if (history.actionsAll == actionsAll) {
                updateHistory()
            } else {
                // Stops any run still in progress through the old flag, then installs a fresh one;
                // the local copy ties this run's callbacks to their own flag only.
                cancelationSignal.set(true)
                this.cancelationSignal = AtomicBoolean(false)
                val cancelationSignal = this.cancelationSignal

                val dialog = HistoryUpdateDialog(context)

                // On cancel the run is stopped and the removed row is notified as removed and
                // re-inserted at the same position, so its swiped view is redrawn in place.
                dialog.setOnCancelListener {
                    cancelationSignal.set(true)


                    // fix view in RecyclerView
                    val historyActionsRowAdapter = (Utils.getEditActivity(context) as? EditActivity)?.findViewById<RecyclerView>(R.id.historyRecyclerView)?.adapter as? HistoryActionsRowAdapter
                    val startRemove = historyActionsRowAdapter?.getActionsAll()?.indexOf(action) ?: -1
                    val endRemove = (historyActionsRowAdapter?.getActionsAll()?.size ?: 0) - 1
                    if (startRemove >= 0 && endRemove >= startRemove) {
                        historyActionsRowAdapter?.notifyItemRemoved(startRemove)
                        historyActionsRowAdapter?.notifyItemInserted(startRemove)
                    }
                    Log.e("TAGA", "historyActionsRowAdapter=" + historyActionsRowAdapter)
                }

                val dialogTitle = context.resources.getText(R.string.history_actions_dialog_update_message).toString()
                // The title counts actions, starting at 0 of the replay list size.
                dialog.setTitle("$dialogTitle 0/${actionsAll.size}")
                dialog.show()
                (Utils.getEditActivity(context) as? EditActivity)?.updateHistory()

                // Base image when the replay starts at index 0; an empty string if there is no
                // history.
                val updateOriginalImageUri: String = this.history?.innerGetInitUrl() ?: ""
                // startChangeFrom is clamped at 0 for the case where the action was not found.
                updateActionsPreviews(
                        cancelationSignal,
                        updateOriginalImageUri,
                        actionsAll,
                        max(startChangeFrom, 0),
                        onSuccess = {

                            if (MeshPresenter.isPreviewStopDownAction(action)) {
                                // Runs on success even when the run was cancelled, unlike the
                                // history update below.
                                MeshPresenter.clearSearchedFaces(Utils.getEditActivity(context) as? EditActivity)
                            }

                            if (!cancelationSignal.get()) {
                                // The removal is committed only after all previews were rebuilt
                                // and only if this run was not cancelled.
                                updateHistory()
                                dialog.dismiss()
                            }
                        },
                        onFail = { e ->
                            if (!cancelationSignal.get()) {
                                dialog.cancel()

                                val s = context.resources.getString(R.string.history_actions_dialog_error_save_message)
                                // The error text is appended only when the isFaceSubscription
                                // setting is on; otherwise just the message is shown.
                                val s2 = if ((DI.inject(SettingsApp::class, "") as SettingsApp).isFaceSubscription) e.toString() else ""

                                AlertDialog.Builder(context)
                                        .setMessage(s + s2)
                                        .show()
                            }
                        },
                        onProcess = { position: Int, action: Action ->
                            if (!cancelationSignal.get()) {
                                // position is the index of the action just handled, e.g. index 2
                                // of 3 actions shows "2/3" and a percent of about 0.67.
                                dialog.setTitle("$dialogTitle $position/${actionsAll.size}")
                                dialog.setPercent(position.toDouble() / actionsAll.size.toDouble())
                            }
                        }
                )
            }
        }
    }

    /**
     * Shared between runs: each new run in startSaveProcess sets the current one to true and
     * replaces it.
     */
    var cancelationSignal: AtomicBoolean = AtomicBoolean(false)

    /**
     * Runs on a new maximum-priority thread. Actions before startChangeFrom keep their existing
     * preview URI; from there the base image is loaded once and each action is applied to the
     * result of the one before, so the effects chain. Each result is saved as a PNG. A set flag
     * ends the thread silently with neither callback; any exception posts onFail.
     */
    private fun updateActionsPreviews(
            cancelationSignal: AtomicBoolean,
            startImageUri: String,
            actions: ArrayList<Action>,
            startChangeFrom: Int = 0,
            onSuccess: ((ArrayList<Action>) -> Unit)?,
            onFail: ((Throwable) -> Unit)?,
            onProcess: ((Int, Action) -> Unit)? = null
    ) {
        // Handler on the main looper, used for every callback so UI work leaves the worker thread.
        Handler(Looper.getMainLooper()).let { handler ->
            Thread {
                try {
                    Thread.currentThread().priority = Thread.MAX_PRIORITY

                    val list = try {
                        var originalImageUri = startImageUri
                        val imageMaxSize = Utils.getImageMaxSize(context)

                        // Cached in memory and on disk, honours EXIF orientation and scales
                        // exactly to the requested size.
                        val options = DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .delayBeforeLoading(0)
                                .considerExifParams(true)
                                .extraForDownloader("initialLoad")
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .build()

                        if (cancelationSignal.get()) return@Thread
                        // Base for the replay: the preview of the action just before
                        // startChangeFrom, or the original image when starting at 0 or when that
                        // preview is null. Example: startChangeFrom 2 loads actions[1].previewUri.
                        var previousPreviewUri: String? = originalImageUri
                        if (startChangeFrom > 0) {
                            previousPreviewUri = actions.getOrNull(startChangeFrom - 1)?.previewUri
                            previousPreviewUri = previousPreviewUri ?: originalImageUri
                        }
                        // Carries each action's output into the next action, so only one image
                        // load happens per run.
                        var bitmap: Bitmap? = null

                        if (cancelationSignal.get()) return@Thread
                        // Produces one URI per action, in the same order, for the main-thread
                        // assignment below.
                        actions.mapIndexed { index, action ->
                            var uri: String? = null
                            if (index < startChangeFrom) {
                                handler.post {
                                    if (!cancelationSignal.get()) onProcess?.invoke(index, action)
                                }
                                Log.e("TAGs", "onProcess")
                                uri = action.previewUri
                            } else {
                                if (cancelationSignal.get()) return@Thread
                                bitmap = bitmap
                                        ?: ImageLoader.getInstance().loadImageSync(previousPreviewUri, ImageSize(imageMaxSize, imageMaxSize), options)
                                bitmap = action.apply(bitmap!!)

                                if (cancelationSignal.get()) return@Thread
                                // Time plus a random number keeps each preview file name distinct.
                                val file = Utils.getOutputMediaFileHashForUndo("temp" + "+" + System.currentTimeMillis() + Math.random(), context)
                                if (file != null) {
                                    uri = "file://" + file.absolutePath

                                    if (cancelationSignal.get()) return@Thread
                                    // use closes the stream even if compress throws; PNG ignores
                                    // the quality value.
                                    FileOutputStream(file).use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }

                                    if (cancelationSignal.get()) return@Thread
                                    handler.post {
                                        if (!cancelationSignal.get()) onProcess?.invoke(index, action)
                                    }
                                    Log.e("TAGs", "onProcess")
                                } else {
                                    // A missing output file aborts the whole run and reaches
                                    // onFail.
                                    throw IllegalStateException("Save Exception")
                                }
                            }
                            uri
                        }
                    } catch (e: Throwable) {
                        throw e
                    }

                    if (cancelationSignal.get()) return@Thread
                    handler.post {
                        try {
                            if (!cancelationSignal.get()) {
                                // Each action's originalUri is the start image or the preview of
                                // the latest CollageAction at or before it. Example: [A, Collage
                                // C, B] gives A the start URI and both C and B the preview of C.
                                var actionPreviewUri = startImageUri
                                list.forEachIndexed { index, uri ->
                                    val action = actions[index]
                                    if (action is CollageAction) actionPreviewUri = uri!!
                                    action.previewUri = uri
                                    action.originalUri = actionPreviewUri
                                }
                            }
                        } catch (e: Throwable) {
                            // A failure while assigning URIs reports onFail and skips onSuccess.
                            onFail?.invoke(e)
                            return@post
                        }

                        // done!
                        onSuccess?.invoke(actions)
                    }
                } catch (e: Throwable) {
                    // Posted to the main thread; the onFail in startSaveProcess ignores it once
                    // the run is cancelled.
                    handler.post { onFail?.invoke(e) }
                }
            }.start()
        }
    }

    /**
     * Asks for confirmation before removing, and never for the OriginalAction row.
     */
    fun onItemLongClick(action: Action) {
        if (REMOVE_TYPE == REMOVE_TYPE_LONG_TAP) {
            when (action) {
                is OriginalAction -> return
                else -> {
                    AlertDialog.Builder(context)
                            .setMessage(R.string.history_actions_dialog_remove_message)
                            .setPositiveButton(R.string.history_to_filter_dialog_remove) { dialog, _ ->
                                dialog.cancel()

                                startSaveProcess(action)
                            }
                            .setNeutralButton(R.string.history_to_filter_dialog_cancel) { dialog, _ ->
                                dialog.cancel()
                            }
                            .show()
                }
            }
        }
    }

    /**
     * index is not used; the OriginalAction row undoes all edits, any other row undoes back to
     * that action.
     */
    fun onItemClick(index: Int, action: Action) {
        when (action) {
            is OriginalAction -> this.editActivity?.undoToOriginal()
            else -> this.editActivity?.undoToAction(action)
        }

    }

    /**
     * Scrolls to the current action without animation in both branches, before hiding or after
     * showing.
     */
    private fun updateViewVisibility() {
        if (globalVisibility == View.VISIBLE && this.editHistoryButton?.isSelected == true) {
            this.historyRecyclerView?.visibility = View.VISIBLE
            scrollToCurrent(false)
        } else {
            scrollToCurrent(false)
            this.historyRecyclerView?.visibility = View.GONE
        }
    }

    /**
     * Must run before the other methods use the views; createAdapter throws if the activity has no
     * history yet.
     */
    fun init(activity: EditActivity) {
        this.editActivity = activity
        this.history = activity.history

        editHistoryButton = activity.findViewById(R.id.edit_history)
        historyRecyclerView = activity.findViewById(R.id.historyRecyclerView)
        historyRecyclerView?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        historyRecyclerView?.adapter = createAdapter(history)
        if (REMOVE_TYPE == REMOVE_TYPE_SWIPE)
            ItemTouchHelper(swipeHandler).attachToRecyclerView(historyRecyclerView)
        DividerItemDecorationFixed(context, RecyclerView.HORIZONTAL).apply {
            setDrawable(context.resources.getDrawable(R.drawable.edit_history_horizontal_seporator_layer))
            historyRecyclerView?.addItemDecoration(this)
        }

        // Turned off on the list and its parent so row content can draw outside the row bounds.
        historyRecyclerView?.clipChildren = false
        historyRecyclerView?.clipToPadding = false
        (historyRecyclerView?.parent as? ViewGroup)?.clipChildren = false
        (historyRecyclerView?.parent as? ViewGroup)?.clipToPadding = false

        (historyRecyclerView?.itemAnimator as? DefaultItemAnimator)?.supportsChangeAnimations = false
    }

    /**
     * With no visible actions and the list hidden, only the empty-history dialog is shown;
     * otherwise the button's selected state is flipped, the visibility follows it, and the adapter
     * is refreshed.
     */
    fun onClick(history: History) {
        if (!history.isVisibleActionsExist() && historyRecyclerView?.visibility != View.VISIBLE) {
            showDialogEmptyHistory()
        } else {
            if (historyRecyclerView?.visibility == View.VISIBLE) {
                editHistoryButton?.isSelected = false
                updateViewVisibility()
            } else {
                editHistoryButton?.isSelected = true
                updateViewVisibility()
            }
            update(history)
        }
    }

    /**
     * Scrolls to the last action on the undo stack. Without animation the item animator is removed
     * for the jump and restored in a call deferred by post(10); errors are only printed.
     */
    @JvmOverloads
    fun scrollToCurrent(isAnimated: Boolean = true) {
        try {
            val histAdapter = (historyRecyclerView?.adapter as? HistoryActionsRowAdapter)
            // Example: combined list [O, A, B, C] with undo ending at B scrolls to 2; an empty
            // undo stack or a missing action gives -1, clamped to 0.
            val currentAction = Math.max(0, histAdapter?.getActionsAll()?.indexOf(histAdapter?.getActionsUndo()?.lastOrNull()) ?: 0)
            if (isAnimated) {
                historyRecyclerView?.smoothScrollToPosition(currentAction)
            } else {
                val itemAnimator: RecyclerView.ItemAnimator? = historyRecyclerView?.itemAnimator
                historyRecyclerView?.itemAnimator = null
                historyRecyclerView?.scrollToPosition(currentAction)
                if (itemAnimator != null) post(10) {
                    historyRecyclerView?.itemAnimator = itemAnimator
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the outer visibility and reapplies it together with the button state.
     */
    fun setVisibility(visibility: Int) {
        globalVisibility = visibility
        updateViewVisibility()
    }

    /**
     * A history that is not equal to the current one gets a new adapter; the same history only
     * notifies the existing adapter.
     */
    fun update(history: History) {
        val isNewAdapterNeeded: Boolean = this.history != history
        this.history = history
        if (isNewAdapterNeeded) {
            historyRecyclerView?.adapter = createAdapter(history)
        } else {
            (historyRecyclerView?.adapter as? HistoryActionsRowAdapter)?.notifyChanges()
        }
    }
}
