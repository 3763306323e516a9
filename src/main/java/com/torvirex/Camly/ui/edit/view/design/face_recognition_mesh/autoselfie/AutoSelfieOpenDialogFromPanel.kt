/*
 * Opens the auto selfie dialog with the first face from the Ref holder, or with no face when the
 * list is null or empty.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.EditActivity
import com.google.android.gms.vision.face.Face
import kotlin.jvm.internal.Ref

internal class AutoSelfieOpenDialogFromPanel(
    private val activity: EditActivity,
    private val face: Ref.ObjectRef<List<Face>?>,
    private val screenTitleForTrackIn: String?
) : Runnable {
    override fun run() {
        AutoSelfieGLDialog(activity, face.element?.firstOrNull()).run {
            // A null title keeps the dialog's own default tracking title.
            screenTitleForTrack = screenTitleForTrackIn ?: screenTitleForTrack

            show(this@AutoSelfieOpenDialogFromPanel.activity, false)
        }
    }
}
