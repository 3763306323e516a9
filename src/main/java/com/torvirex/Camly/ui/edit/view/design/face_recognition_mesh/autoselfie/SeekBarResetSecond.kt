/*
 * Resets a SeekBarDoubleClick to progress 0, regardless of its current position or maximum.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.SeekBarDoubleClick

internal object SeekBarResetSecond : (SeekBarDoubleClick) -> Unit {
    override fun invoke(it: SeekBarDoubleClick) {
        it.progress = 0
    }
}
