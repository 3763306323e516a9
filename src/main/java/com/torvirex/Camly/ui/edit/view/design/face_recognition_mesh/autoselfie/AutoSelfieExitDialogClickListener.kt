/*
 * Shared stateless dialog button listener that dismisses the dialog on any button, printing
 * instead of rethrowing any throwable.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.DialogInterface

internal object AutoSelfieExitDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        try {
            di.dismiss()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

}
