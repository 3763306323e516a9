/*
 * Finds the eye size seek bar in the dialog by id, giving null if absent; a view of another type
 * makes the unchecked cast throw.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.SeekBarDoubleClick

internal class FindViewEyeSizeProgress(private val dialog: AutoSelfieGLDialog) : ()-> SeekBarDoubleClick? {
    override fun invoke(): SeekBarDoubleClick? {
        return dialog.findViewById(R.id.viewEyeSizeProgress)
    }
}
