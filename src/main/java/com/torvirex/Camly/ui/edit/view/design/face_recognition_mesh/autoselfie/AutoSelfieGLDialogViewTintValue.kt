/*
 * Looks up the tint value label in the given dialog on each call, giving null when absent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.widget.TextView
import com.torvirex.Camly.R
import kotlin.jvm.internal.Lambda

internal class AutoSelfieGLDialogViewTintValue(private val dialog: AutoSelfieGLDialog): Lambda<TextView?>(0), () -> TextView? {
    override fun invoke(): TextView? = dialog.findViewById(R.id.viewTintValue)
}
