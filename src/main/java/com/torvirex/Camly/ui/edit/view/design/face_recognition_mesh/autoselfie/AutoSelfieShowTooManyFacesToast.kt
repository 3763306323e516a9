/*
 * Shows a short too-many-faces toast on the edit activity. A Toast needs a thread with a Looper,
 * normally the UI thread.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.widget.Toast
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity

internal class AutoSelfieShowTooManyFacesToast(private val activity: EditActivity) : Runnable {
    override fun run() {
        Toast.makeText(activity, R.string.autoselfie_dialog_gl_edit_too_many_faces, Toast.LENGTH_SHORT).show()
    }
}
