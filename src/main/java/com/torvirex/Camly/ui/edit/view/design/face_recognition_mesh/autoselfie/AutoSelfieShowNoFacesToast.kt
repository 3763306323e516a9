/*
 * Shows a short no-faces toast on the edit activity. A Toast needs a thread with a Looper,
 * normally the UI thread.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.widget.Toast
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity

internal class AutoSelfieShowNoFacesToast(private val activity: EditActivity) : Runnable {
    override fun run() {
        Toast.makeText(activity, R.string.edit_face_no_faces_view, Toast.LENGTH_SHORT).show()
    }
}
