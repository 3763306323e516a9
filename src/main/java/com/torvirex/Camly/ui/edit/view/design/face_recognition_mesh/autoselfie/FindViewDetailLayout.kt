/*
 * Finds the detail layout in the dialog by id, giving null when no view has that id.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.View

import com.torvirex.Camly.R

internal class FindViewDetailLayout(private val dialog: AutoSelfieGLDialog) : ()-> View? {
    override fun invoke(): View? {
        return dialog.findViewById(R.id.viewDetailLayout)
    }
}
