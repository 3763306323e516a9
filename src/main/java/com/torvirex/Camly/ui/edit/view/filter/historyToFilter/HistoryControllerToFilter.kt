/*
 * Runs a dialog that turns the edit history's actions into a saved filter preset inside a filter
 * pack, or removes a preset that already exists. show() builds a controller and opens the dialog,
 * which lists a copy of the history's actions. The user can swipe actions away and undo each
 * removal from a snackbar; every change refreshes the preview image and the save button. Saving
 * converts the remaining actions into effects and writes them as JSON to a new file. It then
 * replaces the preset being edited, or any preset with the same name, stores the pack through
 * SettingsApp, deletes the replaced files, sends a broadcast and closes the dialog.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyToFilter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvirex.Camly.R
import com.torvirex.Camly.storage.FilterStorage
import com.torvirex.Camly.storage.model.Filter
import com.torvirex.Camly.storage.model.FilterPack
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.actions.Action
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToFilter
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.utils.SettingsApp
import com.torvirex.Camly.utils.Utils
import com.google.android.material.snackbar.Snackbar

import java.io.FileOutputStream

import ru.zenberen.di.DI

/**
 * A non-null titleIn means an existing preset with that name is being edited; null means a new
 * preset is being created.
 */
class HistoryControllerToFilter(
        val context: Context,
        val history:History,
        val titleIn: String? = null,
        packIn: FilterPack? = null,
        val onRemoveListener: OnRemoveListener? = null
){

    /**
     * With no pack passed in, the constructor looks up the pack with MY_PACKS_PACK_ID or builds
     * it, which injects SettingsApp during construction.
     */
    var packIn: FilterPack? = packIn ?: getMyPacksPack()
        set(value) {field = value}

    interface OnRemoveListener{
        fun onRemove()
    }

    companion object{

        // id of the pack that holds the user's own presets
        val MY_PACKS_PACK_ID:String = "-465"

        /**
         * Each call creates a fresh controller, so no state carries over from one dialog to the
         * next.
         */
        @JvmStatic fun show(context: Context, history: History, title: String? = null, pack: FilterPack? = null, onRemoveListener: OnRemoveListener? = null) {
            HistoryControllerToFilter(context, history, title, pack, onRemoveListener).showSaveDialog()
        }

    }


    /**
     * When editing a named preset, the preview source is the EditActivity's current bitmap if the
     * context is one, and otherwise the history's last preview URL. A new preset previews from the
     * history's last original URL. It is lazy, so it is first created by updatePreview inside
     * showSaveDialog.
     */
    private val previewsGenerator: GeneratePreviews by lazy {
        GeneratePreviews(context).apply {
            if (!titleIn.isNullOrEmpty()){
                if (this.context is EditActivity){
                    val editActivity = this.context as EditActivity
                    setOrigBitmap(editActivity.bitmap)
                } else{
                    setOrigBitmap(history.lastPreviewUrl)
                }
            } else{
                setOrigBitmap(history.lastOriginalUrl)
            }
        }
    }


    private var view: View? = null
    private var input: EditText? = null;
    private var recyclerView: RecyclerView? = null;
    private var cancelButton: View? = null;
    private var okButton: View? = null;
    private var remove: View? = null;
    private var preview: ImageView? = null

    private val inflater: LayoutInflater by lazy {
        LayoutInflater.from(ContextThemeWrapper(context, R.style.BaseDialog))
    }

    /**
     * The adapter gets its own ArrayList copy of the history's actions, so swipes and undos change
     * that copy and not the history.
     */
    val adapter: HistoryAdapter by lazy{
        HistoryAdapter(ArrayList(history.actions), context).apply {
            previewsGenerator = this@HistoryControllerToFilter.previewsGenerator
        }
    }

    /**
     * setContentView(view) reads the view when the dialog is first accessed, so this must first
     * happen after showSaveDialog has inflated it.
     */
    val dialog : AppCompatDialog by lazy {
        AppCompatDialog(context, R.style.BaseDialog).apply {
            setContentView(view)
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * An empty history shows an error instead of the dialog. Otherwise the layout is inflated, the
     * views are bound, the name is prefilled, the list and swipe handling are wired, and the
     * button state and preview are set before showing.
     */
    private fun showSaveDialog() {

        val actionsCount = history.actions?.size ?: 0
        if (actionsCount <= 0){
            showDialogEmptyHistory();
            return
        }

        view = inflater.inflate(R.layout.view_dialog_history_to_filter, null)
        input = view?.findViewById<EditText>(R.id.nameEditText)
        recyclerView = view?.findViewById<RecyclerView>(R.id.listView)
        cancelButton = view?.findViewById<View>(R.id.cancel)
        okButton = view?.findViewById<View>(R.id.ok)
        remove = view?.findViewById<View>(R.id.remove)
        preview = view?.findViewById<ImageView>(R.id.preview)

        input?.setText(createNewFilterName())

        val llm = object : LinearLayoutManager(context) {}
        recyclerView?.layoutManager = llm
        recyclerView?.adapter = adapter
        recyclerView?.addItemDecoration(DividerItemDecoration(context, llm.orientation))
        ItemTouchHelper(swipeHandler).attachToRecyclerView(recyclerView)

        cancelButton?.setOnClickListener { onCancel() }
        okButton?.setOnClickListener { startSaveProcess() }
        remove?.setOnClickListener { startRemoveProcess() }
        // The remove button only makes sense for a preset that already exists, so it is hidden
        // when titleIn is null.
        remove?.visibility = if (titleIn == null) View.GONE else View.VISIBLE

        updateSaveButtonStyle()
        updatePreview()

        safe {
            dialog.show()
        }
    }

    /**
     * Drops every preset in the pack named titleIn. If the pack still has presets it is saved
     * again; if it is now empty, the whole pack is removed from the stored pack list.
     */
    private fun startRemoveProcess() {

        if (titleIn == null) return

        val pack = packIn ?: return

        val removed = pack.filters?.filter { it.name == titleIn }
        pack.filters = pack.filters?.filter { it.name != titleIn }

        val filterCount = pack.filters?.size ?: 0
        if (filterCount > 0){
            val settingsApp = DI.inject<SettingsApp>()
            settingsApp.updateFilterPack(pack)
        } else{
            val settingsApp = DI.inject<SettingsApp>()
            settingsApp.filterPacks = settingsApp.filterPacks.filter {
                it?.id != pack.id
            }
        }

        // Each removed preset's JSON file is deleted; empty names are skipped and delete failures
        // are contained by safe.
        removed?.forEach { old -> old.actionsJson?.let { name -> if (name.isNotEmpty()) safe { deleteFile(name) } } }

        context.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.PACK_BY"))

        onCancel()
        onRemoveListener?.onRemove()

    }

    /**
     * Saves what is in the adapter (the actions left after swipes), not the full history.
     */
    private fun startSaveProcess() {
        val actions = ArrayList<Action>(adapter.actions)

        val actionsCount = actions.size
        if (actionsCount <= 0){
            showDialogEmptyHistory();
            return
        }
        val pack = packIn ?: return

        val filterName = validateInput() ?: return

        val converter = HistoryToFilter(context)
        val effects = converter.convertHistoryToEffects(actions)
        val filter = Filter(filterName, effects)

        // The JSON file name is pack name, current milliseconds and a random number, e.g. pack
        // "Mine", 1000 ms and 42 give "Mine_1000_42.json".
        filter.actionsJson = pack.name.toString() + "_" + System.currentTimeMillis() + "_" + Utils.randomInt(99999) + ".json"
        FilterStorage.getFilterFile(filter.actionsJson, context)?.let { file->
            val json = HistoryToJson().toJson(History(null, null, actions))
            file.writeText(json)
        }
        // The edited preset's position is captured before filtering so the new preset takes its
        // slot. For example, [A, B, C] with B renamed to D gives index 1, [A, C], then [A, D, C].
        // With no match the index is -1 and the preset is appended.
        val index = pack.filters?.indexOfFirst {
            it.name == titleIn
        }

        // Collects both the preset being edited and any preset with the new name. validateInput
        // already rejects a name clash unless the name equals titleIn.
        val replaced = pack.filters?.filter { it.name == filter.name || it.name == titleIn }
        pack.filters = pack.filters?.filter { it.name != filter.name }?.filter { it.name != titleIn }
        if (index != null && index >= 0){
            pack.filters?.add(index, filter)
        } else{
            pack.filters?.add(filter)
        }

        val settingsApp = DI.inject<SettingsApp>()
        settingsApp.updateFilterPack(pack)

        // The new file name is excluded so the file just written is never deleted.
        replaced?.forEach { old -> old.actionsJson?.let { name -> if (name.isNotEmpty() && name != filter.actionsJson) safe { deleteFile(name) } } }

        context.sendBroadcast(Intent("com.torvirex.Camly.ui.edit.PACK_BY"))

        onCancel()
        onRemoveListener?.onRemove()
    }

    /**
     * A swiped action leaves the adapter, an undo snackbar is offered for its old position, and
     * the save button and preview are refreshed.
     */
    val swipeHandler: SwipeToDeleteCallback = object : SwipeToDeleteCallback(context){
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val position = viewHolder.adapterPosition
            val removedItem = adapter.actions?.get(position)
            adapter.removeAt(position)
            showUndoSnackBar(removedItem, position)
            updateSaveButtonStyle()
            updatePreview()
        }
    }

    private fun showUndoSnackBar(action: Action?, action_i: Int) {

        // Once the list is empty the snackbar stays until dismissed, so the last action can still
        // be restored.
        val duration = if ((adapter.actions?.size ?: 0) > 0) Snackbar.LENGTH_LONG else Snackbar.LENGTH_INDEFINITE

        val snackbar = Snackbar.make(view!!, String.format(context.resources.getString(R.string.history_to_filter_dialog_restore_action_title), action?.title), duration)
        snackbar.setAction(R.string.history_to_filter_dialog_restore_action_button) {
            // Reinserts the action at the position it was swiped from.
            adapter.addAt(action_i, action)
            updateSaveButtonStyle()
            updatePreview()
        }
        snackbar.show()
    }

    private fun showDialogEmptyHistory() {

        safe {
            val alert = AlertDialog.Builder(context)
            alert.setTitle(R.string.history_to_filter_dialog_error_empty_history_title)
            alert.setMessage(R.string.history_to_filter_dialog_error_empty_history_message)
            alert.setNeutralButton(R.string.history_to_filter_dialog_error_empty_history_cancel) { dialog, which ->
                dialog.cancel()
            }
            alert.show()
        }

    }

    /**
     * Preview generation and the dialog are cancelled in separate safe blocks, so a failure in the
     * first does not skip the second.
     */
    private fun onCancel() {
        safe {
            previewsGenerator.cancel()
        }
        safe { dialog.cancel() }
    }

    /**
     * Builds the user's preset pack in memory only; it is stored later by updateFilterPack when a
     * preset is saved. The cover JPEG is written from the drawable only if the file is missing. A
     * drawable that is not a BitmapDrawable, or any error, still returns the pack.
     */
    private fun createMyPacksPack(): FilterPack {
        val pack = FilterPack().apply {
            id = MY_PACKS_PACK_ID
            name = context.getString(R.string.history_to_filter_dialog_preset_pack_name)
            coverUrl = "media/preset-cover.jpg"
            ribbonColor = "#f34854"
            ribbonCornersColor = "#98232b"
            isForShare = false
            isFree = true
            isTryPack = false
            updateDate = 0
            price = ""
            priceCurrencyCode = ""
            priceValue = 0.0
            systemName = ""
        }

        try {

            val icon = context.resources?.getDrawable(R.drawable.edit_filters_preset_icon) as? BitmapDrawable
            val coverBitmap = icon?.bitmap ?: return pack

            val file = FilterStorage.getFilterFile(pack.coverUrl, context)
            if (!file.exists()) {

                val fileDir = file.parentFile
                fileDir.mkdir()
                fileDir.mkdirs()
                FileOutputStream(file).use { out ->
                    coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }
            }

        }catch (ex: Throwable){
            ex.printStackTrace()
        }

        return  pack
    }

    /**
     * Returns the stored pack with MY_PACKS_PACK_ID, or a newly built, unsaved one.
     */
    private fun getMyPacksPack(): FilterPack{

        val settingsApp = DI.inject<SettingsApp>()
        var pack = settingsApp.filterPacks.find {
            it.id == MY_PACKS_PACK_ID
        }
        if (pack == null){
            pack = createMyPacksPack()
        }
        return pack
    }

    /**
     * An existing title is kept. Otherwise the name is "PS-" plus one more than the highest number
     * among names of the form PS-<digits>. For example, PS-2, PS-10 and PS-x give "PS-11", and a
     * pack with none gives "PS-1".
     */
    private fun createNewFilterName(): String{

        if (!titleIn.isNullOrEmpty()) return titleIn

        var maxIndex = 0
        val regex = "PS-\\d+".toRegex()
        packIn?.filters?.filter {
            it?.name?.matches(regex) ?: false
        }?.mapNotNull {
            // Drops the three-character "PS-" prefix; numbers too large for Int give null and are
            // skipped.
            it.name!!.subSequence(3, it.name!!.length).toString().toIntOrNull()
        }?.maxOrNull()?.let {
            maxIndex = it
        }

        return "PS-${(maxIndex + 1)}"
    }

    /**
     * Saving is enabled only while at least one action remains in the list.
     */
    private fun updateSaveButtonStyle(){
        okButton?.isEnabled = (recyclerView?.adapter?.itemCount ?: 0) > 0
    }

    /**
     * Regenerates the preview from the adapter's current actions; the id passed to the callback is
     * ignored.
     */
    private fun updatePreview(){

        previewsGenerator.generateByActions(adapter.actions) {
            bm, id ->
            preview?.setImageBitmap(bm)
        }

    }

    /**
     * Trims the name and requires at least 3 characters. The duplicate check is skipped when the
     * name equals titleIn, so an edited preset can keep its name. On failure the field shows an
     * error and null is returned.
     */
    private fun validateInput():String?{

        input?.error = null

        val filterName = input?.text?.toString()?.trim()

        if ((filterName?.length ?: 0) < 3){
            input?.error = context.getString(R.string.history_to_filter_dialog_title_too_short)
            return null
        }

        val pack = packIn

        if (filterName != titleIn){
            if ((pack?.filters?.count {
                        it.name == filterName
                    } ?: 0) > 0){
                input?.error = context.getString(R.string.history_to_filter_dialog_title_already_exists)
                return null
            }
        }

        return filterName
    }

    /**
     * The name is resolved to a file through FilterStorage, the same way it was written.
     */
    private fun deleteFile(fileName: String):Boolean{
        return FilterStorage.getFilterFile(fileName, context).delete()
    }

}
