/*
 * Contract for detecting faces in a bitmap, returning a list or null.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Bitmap

import com.google.android.gms.vision.face.Face

interface IFaceDetector {
    fun detect(bitmap: Bitmap): List<Face>?
}
