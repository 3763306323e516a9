/*
 * Finds the blur value TextView in the dialog by id, giving null when no view has that id.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.widget.TextView

import com.torvirex.Camly.R

internal class FindViewBlurValue(private val dialog: AutoSelfieGLDialog) : ()-> TextView? {
    override fun invoke(): TextView? {
        return dialog.findViewById(R.id.viewBlurValue)
    }
}
