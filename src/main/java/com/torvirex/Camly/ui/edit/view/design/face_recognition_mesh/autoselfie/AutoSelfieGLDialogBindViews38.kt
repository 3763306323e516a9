/*
 * Resets the progress of the SeekBarDoubleClick passed in to zero, as a stateless singleton
 * callback returning Unit.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.SeekBarDoubleClick

internal object AutoSelfieGLDialogBindViews38 : Function1<SeekBarDoubleClick, Unit> {
    override fun invoke(it: SeekBarDoubleClick) {
        it.progress = 0
    }
}
