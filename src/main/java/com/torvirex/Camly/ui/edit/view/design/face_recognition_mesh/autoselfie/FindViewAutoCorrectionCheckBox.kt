/*
 * Returns the auto correction check box, typed only as TextView, found in the dialog by id, or
 * null when absent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.widget.TextView

import com.torvirex.Camly.R

internal class FindViewAutoCorrectionCheckBox(private val dialog: AutoSelfieGLDialog) : ()-> TextView? {
    override fun invoke(): TextView? {
        return dialog.findViewById(R.id.viewAutoCorrectionCheckBox)
    }
}
