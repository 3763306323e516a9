/*
 * Stores tracked events in a local SQLite table and uploads them from one background looper. track
 * turns parameter pairs into a JSON string and hands it to trackAsync, which inserts the row on a
 * new thread and then reposts the send job. Construction also posts that job once, so events left
 * from earlier runs are sent too. The send job reads all stored rows, sends one request per row
 * through a shared pool, and waits for every reply. It then deletes only the rows whose reply had
 * status true.
 */
package com.torvirex.Camly.service.invokers

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.HandlerThread
import com.torvirex.Camly.ui.edit.view.design.safe
import com.google.gson.JsonObject
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ActionsTrackHelper(val context: Context) {

    /**
     * A single looper thread runs one posted job at a time, so two send passes never run at once.
     */
    private val handler: Handler by lazy {
        val handlerThread = HandlerThread("ActionsTrack")
        handlerThread.start()
        Handler(handlerThread.looper)
    }

    /**
     * Opened lazily on first use. The extensions it is passed to accept a null receiver and then
     * do nothing.
     */
    private val writableDatabase: SQLiteDatabase? by lazy { TrackEventsDBHelper(context).writableDatabase }

    /**
     * Shared by every upload request made here, so at most 20 of them run at the same time.
     */
    private val theadPoolService: ExecutorService by lazy { Executors.newFixedThreadPool(20) }

    // Sends every stored event and removes the ones the server confirmed
    private val sendEventsRunnable: Runnable by lazy {
        Runnable {
            try {
                writableDatabase?.run {
                    val events = getTrackEvents()
                    // The latch counts one per event. With no stored events it starts at zero, and
                    // await returns at once.
                    val cdLatch = CountDownLatch(events.size)
                    // Listener callbacks can arrive on pool threads, so confirmed ids are gathered
                    // in a synchronized list.
                    val ids = Collections.synchronizedList(mutableListOf<Long?>())
                    events.forEach { event ->
                        val listener = object : ApiListener<ActionsTrackSyncInvoker.Response> {
                            override fun onDataLoad(response: ActionsTrackSyncInvoker.Response?, exception: Throwable?) {
                                try {
                                    if (response?.status == true) {
                                        ids.add(event.id)
                                        log("trackSync add to delete =$event")
                                    }
                                } catch (t: Throwable) {
                                    t.printStackTrace()
                                }
                                // Counted down for every reply, success or not, so await ends once
                                // each event has had an answer.
                                cdLatch.countDown()
                            }
                        }
                        log("trackSync send $event")
                        ActionsTrackSyncInvoker(context, theadPoolService, listener).send(event.name, event.params)
                    }
                    cdLatch.await()
                    log("trackSync await end ${ids.size}")
                    // Rows are deleted only after all replies are in, so an event that was not
                    // confirmed stays stored and is sent again on the next pass.
                    ids.forEach { id -> log("trackSync deletedRows =${deleteTrackEvent(id)}") }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    init {
        // Removing before posting leaves at most one pending send pass in the queue.
        handler.removeCallbacks(sendEventsRunnable)
        handler.post(sendEventsRunnable)
    }

    private fun trackAsync(name: String?, paramsJson: String) {
        // The insert runs off the caller's thread. The repost that follows makes the new row part
        // of the next send pass.
        Thread {
            safe {
                log("trackSync insertId=${writableDatabase.insertTrackEvent(name, paramsJson)}")
                handler.removeCallbacks(sendEventsRunnable)
                handler.post(sendEventsRunnable)
            }
        }.start()
    }

    fun track(name: String?, params: List<Pair<String, String?>?>?) {
        try {
            val paramsJson = JsonObject()
            // Null pairs are dropped, and a null value is written as the text "null" by the string
            // template.
            params?.filterNotNull()?.forEach {
                paramsJson.addProperty("${it.first}", "${it.second}")
            }
            val paramsString = paramsJson.toString()
            log("start track $name $paramsString")
            trackAsync(name, paramsString)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
