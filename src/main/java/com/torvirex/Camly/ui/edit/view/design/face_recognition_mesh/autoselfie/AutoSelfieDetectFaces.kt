/*
 * Runs one face detection on the edit screen's current bitmap, using the same detector settings as
 * the bitmap load task. It returns the faces as a list, or null when anything fails. The detector
 * is released right after detect.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.torvirex.Camly.utils.get_editActivity
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

internal class AutoSelfieDetectFaces(private val context: Context?) : Function0<List<Face>?> {
    override fun invoke() : List<Face>? {
        return try {
            val detector = FaceDetector.Builder(BaseApplication.getInstance())
                .setTrackingEnabled(false)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setProminentFaceOnly(true)
                .setMode(FaceDetector.FAST_MODE)
                .build()

            val faces = try {
                // A missing context or activity gives a null bitmap, which is passed to
                // Frame.Builder as is.
                val bitmap = context?.get_editActivity()?.getBitmap()
                detector.detect(Frame.Builder().setBitmap(bitmap).build())
            } finally {
                detector.release()
            }

            faces?.toList()
        } catch (t: Throwable) {
            t.printStackTrace()

            null
        }
    }
}
