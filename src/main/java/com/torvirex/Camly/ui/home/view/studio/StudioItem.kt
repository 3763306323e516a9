/*
 * Holds one studio entry: its image URI, date, serialized edit history, and cached image size,
 * orientation and rotation. Equality and hashing use only id, imageUrl and historyJson, so items
 * differing in size, orientation, rotation, date or history still compare equal, and
 * MyDiffCallback treats them as unchanged.
 */
package com.torvirex.Camly.ui.home.view.studio

import com.torvirex.Camly.ui.edit.actions_history.History

import java.util.Date

class StudioItem {
    var id: String? = ""
    var imageUrl: String? = ""
    var date: Date? = Date()

    var historyJson: String? = null

    /**
     * Marks the JVM field transient, so serializers that honor that flag skip it; historyJson
     * carries the history in serialized form instead.
     */
    @Transient var history: History? = null
    var width: Long = 0
    var height: Long = 0

    /**
     * Degrees from EXIF; loadSizeIfNeeded sets it only to 0, 90 or 270.
     */
    var orientation: Long = 0

    var rotation: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as StudioItem

        if (id != other.id) return false
        if (imageUrl != other.imageUrl) return false
        if (historyJson != other.historyJson) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (historyJson?.hashCode() ?: 0)
        return result
    }
}
