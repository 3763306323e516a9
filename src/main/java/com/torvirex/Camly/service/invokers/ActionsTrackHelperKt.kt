/*
 * Null-tolerant SQLiteDatabase extensions that insert, list and delete rows of the TrackEvents
 * table for ActionsTrackHelper, plus the log call it uses.
 */
package com.torvirex.Camly.service.invokers

import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.core.content.contentValuesOf

/**
 * Returns the new row id. It returns null when the database is null, and -1 on an exception, which
 * matches the failure value of insert itself.
 */
internal fun SQLiteDatabase?.insertTrackEvent(name: String?, paramsJson: String?): Long? {
    return try {
        this?.insert("TrackEvents", null, contentValuesOf(
                "name" to "$name",
                "params" to "$paramsJson"))
    } catch (e: Throwable) {
        e.printStackTrace()
        -1L
    }
}

internal fun SQLiteDatabase?.deleteTrackEvent(id: Long?): Int? {
    return try {
        // Returns the number of deleted rows. It returns null for a null database and -1 on an
        // exception.
        this?.delete("TrackEvents", " id = ? ", arrayOf("$id"))
    } catch (e: Throwable) {
        e.printStackTrace()
        -1
    }
}

internal fun SQLiteDatabase?.getTrackEvents(): List<TrackEvent> {
    val answer = mutableListOf<TrackEvent>()
    // Reads every row with all columns. Column indexes are looked up once, and use closes the
    // cursor even on failure.
    this?.query("TrackEvents", null, null, null,
            null, null, null)?.use {
        if (it.moveToFirst()) {
            val idIndex = it.getColumnIndex("id")
            val nameIndex = it.getColumnIndex("name")
            val paramsIndex = it.getColumnIndex("params")
            do {
                val id = it.getLong(idIndex)
                val name = it.getString(nameIndex)
                val params = it.getString(paramsIndex)
                answer.add(TrackEvent(id, name, params))
            } while (it.moveToNext())
        }
    }
    return answer
}

internal fun log(message: String) {
    Log.e("ActionsTrackHelper", "$message")
}
