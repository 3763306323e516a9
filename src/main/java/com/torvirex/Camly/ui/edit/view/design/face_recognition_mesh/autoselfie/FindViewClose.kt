/*
 * Finds the close view in the dialog by id, giving null when that id is absent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.View

import com.torvirex.Camly.R

internal class FindViewClose(private val dialog: AutoSelfieGLDialog) : ()-> View? {
    override fun invoke(): View? {
        return dialog.findViewById(R.id.viewClose)
    }
}
