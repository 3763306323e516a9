/*
 * Holds one Vincent filter kind, identified by its type, with a selection flag kept only in memory
 * and two values stored in settings.
 */
package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import com.torvirex.Camly.utils.SettingsApp

import kotlin.properties.Delegates

import ru.zenberen.di.DI

class VincentFilter(val type: Int) {
    val settingsApp: SettingsApp by lazy { DI.inject(SettingsApp::class, "") as SettingsApp }

    var isSelected: Boolean = false

    /**
     * The starting value is read from settings at construction under a key built from the type, so
     * instances of the same type start alike. Each assignment writes the new value back.
     */
    var isFavorite: Boolean by Delegates.observable(settingsApp.getBoolean("VincentFilter.isFavorite.${type}", false)) { property, oldValue, newValue ->
        settingsApp.setBoolean("VincentFilter.isFavorite.${type}", newValue)
    }

    var lastApplyDate: Long by Delegates.observable(settingsApp.getLong("VincentFilter.lastApplyDate.${type}", 0)) { property, oldValue, newValue ->
        settingsApp.setLong("VincentFilter.lastApplyDate.${type}", newValue)
    }

    /**
     * Equality compares type only. Null or an object of another class gives false.
     */
    override fun equals(other: Any?): Boolean {
        if (other != null && !(other is VincentFilter)) return false
        val otherType = (other as? VincentFilter)?.type
        if (type == otherType) return true
        return false
    }

    companion object {
        val TYPE_1 = 1
        val TYPE_2 = 2
        val TYPE_3 = 3
    }
}
