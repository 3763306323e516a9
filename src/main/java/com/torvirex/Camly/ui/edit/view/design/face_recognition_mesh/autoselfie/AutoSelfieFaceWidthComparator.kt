/*
 * Orders faces by ascending width, treating a null face as width 0, so null faces sort first.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.google.android.gms.vision.face.Face
import java.util.Comparator

class AutoSelfieFaceWidthComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Face?)?.width ?: 0f, (b as Face?)?.width ?: 0f)
}
