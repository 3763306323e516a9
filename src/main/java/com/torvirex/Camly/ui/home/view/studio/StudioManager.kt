/*
 * Keeps the studio list as one JSON array stored in Settings under KEY_ITEMS. Every operation
 * reads the whole list, changes it in memory, and writes it all back through setStudioItems. Each
 * item keeps its History as a separate JSON string, which is turned back into a History object on
 * every read.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.content.Context
import com.torvirex.Camly.ui.edit.actions_history.History
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson
import com.torvirex.Camly.utils.Settings
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

class StudioManager(val context: Context) {
    val KEY_ITEMS = "KEY_ITEMS"

    val settings = Settings(context, "studio_manager")

    /**
     * A missing or empty stored string gives an empty ArrayList instead of going to Gson.
     */
    fun getStudioItems(): List<StudioItem> {
        val studioItemsJson = settings.getString(KEY_ITEMS, "")
        if (studioItemsJson != null && studioItemsJson.isNotEmpty()) {
            val studioItems: List<StudioItem> =
                Gson().fromJson(studioItemsJson, object : TypeToken<List<StudioItem>>() {}.type)
            studioItems.forEach {
                // The history field is rebuilt from historyJson for each item, so every read
                // deserializes every history.
                it.history = HistoryToJson().fromJson(it.historyJson, context)
            }
            return studioItems
        } else {
            return ArrayList()
        }
    }

    fun removeStudioItem(studioItem: StudioItem?) {
        if (studioItem == null)
            return

        var history = studioItem?.history
        // The item's History is asked to remove its files before its entry is dropped from the
        // stored list.
        history?.removeFiles()

        var studioItems = getStudioItems()
        studioItems = studioItems.filter { item -> item.id != studioItem.id }
        setStudioItems(studioItems)
    }

    fun saveToStudio(history : History) {
        var studioItem = StudioItem()
        studioItem.id = history.id
        studioItem.date = Date()
        studioItem.history = history
        studioItem.historyJson = HistoryToJson().toJson(history)
        studioItem.imageUrl = history.lastPreviewUrl
        var studioItems = getStudioItems()
        // Any older entry with the same id is removed and the new one is appended, so saving again
        // moves the item to the end. For example, [A, B, C] saved with B's id becomes [A, C, B'].
        studioItems = studioItems.filter { item -> item.id != history.id }
        val items: MutableList<StudioItem> = studioItems.toMutableList()
        items.add(studioItem)
        setStudioItems(items)
    }

    /**
     * Replaces the stored list completely; nothing is merged with what was stored before.
     */
    fun setStudioItems(list : List<StudioItem>) {
        val json = Gson().toJson(list)
        settings.setString(KEY_ITEMS, json)
    }

}
