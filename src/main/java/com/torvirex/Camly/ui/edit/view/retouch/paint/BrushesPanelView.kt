package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.app.Dialog
import com.torvirex.Camly.ui.edit.view.design.safe

/**
 * Shows this dialog with the show() call wrapped in safe.
 */
fun Dialog.showSafe() {
    safe {
        this.show()
    }
}
