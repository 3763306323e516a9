/*
 * Moves a SeekBarDoubleClick's progress to its midpoint, max / 2, rounding down, so a max of 200
 * gives 100.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.SeekBarDoubleClick

internal object SeekBarCenterThird : (SeekBarDoubleClick) -> Unit {
    override fun invoke(it: SeekBarDoubleClick) {
        it.progress = it.max / 2
    }
}
