/*
 * Centers a SeekBarDoubleClick by setting progress to max / 2; the integer division rounds down,
 * so a max of 9 gives 4.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.SeekBarDoubleClick

internal object SeekBarCenterSecond : (SeekBarDoubleClick) -> Unit {
    override fun invoke(it: SeekBarDoubleClick) {
        it.progress = it.max / 2
    }
}
