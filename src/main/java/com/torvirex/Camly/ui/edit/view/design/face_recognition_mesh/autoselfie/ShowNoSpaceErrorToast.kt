/*
 * Shows the long no-space error toast, reaching the dialog's context through the chain from
 * runnable to action, save process and dialog.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.widget.Toast

import com.torvirex.Camly.R

internal class ShowNoSpaceErrorToast(private val runnable: PostNoSpaceErrorRunnable) : ()->Unit{
    override fun invoke() {
        // Toast needs a thread with a Looper, which the Handler's thread has.
        Toast.makeText(
                runnable.action.saveProcess.dialog.context,
                R.string.edit_no_space_error_message,
                Toast.LENGTH_LONG
        ).show()
    }
}
