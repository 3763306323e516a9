/*
 * Manages the SQLite file TrackEventsDB, version 1, whose TrackEvents table holds an autoincrement
 * id plus name and params text. useDb opens the writable database, passes it to the callback, then
 * closes the database and the helper. If the try body throws, it runs those closes again.
 */
package com.torvirex.Camly.service.invokers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.torvirex.Camly.ui.edit.view.design.safe

class TrackEventsDBHelper(context: Context) : SQLiteOpenHelper(context, "TrackEventsDB", null, 1) {

    companion object {
        /**
         * Each step sits in its own safe block. A null helper or database makes the later ?. calls
         * skip the callback.
         */
        fun useDb(context: Context, function: (SQLiteDatabase) -> Unit) {
            var dbHelper: TrackEventsDBHelper? = null
            var writableDatabase: SQLiteDatabase? = null
            try {
                safe { dbHelper = TrackEventsDBHelper(context) }
                safe { writableDatabase = dbHelper?.writableDatabase }
                safe { writableDatabase?.let { function(it) } }
                safe { writableDatabase?.close() }
                safe { dbHelper?.close() }
            } catch (e: Throwable) {
                e.printStackTrace()
                safe { writableDatabase?.close() }
                safe { dbHelper?.close() }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        safe {
            log("TrackEventsDBHelper onCreate start")
            db?.execSQL("create table TrackEvents (" +
                    "id integer primary key autoincrement," +
                    "name text," +
                    "params text);")
            log("TrackEventsDBHelper onCreate success")
        }
    }

    /**
     * Empty, so raising the version above 1 would leave the old schema unchanged.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}
