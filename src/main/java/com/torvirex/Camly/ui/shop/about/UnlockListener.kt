/*
 * Hides a toggle of the face subscription setting behind gestures on a view. A long click installs
 * a TouchListener for 5000 ms, after which the long-click handler is put back. Within that window,
 * five double taps followed by a long press flip SettingsApp.isFaceSubscription and show a toast.
 */
package com.torvirex.Camly.ui.shop.about

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.Toast
import com.torvirex.Camly.utils.SettingsApp
import ru.zenberen.di.DI

/**
 * Logs at error level; a null text is logged as "null".
 */
internal fun log(text: String?) {
    Log.e("UnlockListener", "" + text)
}

class UnlockListener(val view: View) {
    val context = view.context

    init {
        stopListenUnlock()
    }

    internal fun startListenUnlock() {
        log("startListenUnlock")
        view.setOnLongClickListener(null)
        view.setOnTouchListener(TouchListener(context) { switchFaceSubscription() })
    }

    internal fun stopListenUnlock() {
        log("stopListenUnlock")
        view.setOnTouchListener(null)
        view.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                startListenUnlock()
                // postDelayed returns true when the task is queued, so the long click is reported
                // as handled.
                return Handler().postDelayed({
                    stopListenUnlock()
                }, 5000)
            }
        })
    }

    private fun switchFaceSubscription() {
        val app = DI.inject(SettingsApp::class)
        app.isFaceSubscription = !app.isFaceSubscription
        Toast.makeText(context, if (app.isFaceSubscription) "Unlocked" else "Locked", Toast.LENGTH_SHORT).show()
        log(if (app.isFaceSubscription) "unlockSubscription" else "lockSubscription")
    }
}
