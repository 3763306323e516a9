/*
 * Orders faces by ascending width. Unlike the lenient comparator, a null or non-Face element
 * throws on the cast.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.google.android.gms.vision.face.Face
import java.util.Comparator

class AutoSelfieFaceWidthStrictComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Face).width, (b as Face).width)
}
