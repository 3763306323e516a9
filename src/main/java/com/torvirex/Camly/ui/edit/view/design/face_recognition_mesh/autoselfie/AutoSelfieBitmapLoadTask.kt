/*
 * Runs face detection on a single bitmap and, when exactly one face covers enough of the bitmap's
 * width, posts the auto selfie dialog for that face to the UI thread. The detector is built, used
 * once and released within one run. The face count is sent to analytics before any check is made.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.torvirex.Camly.utils.Logger
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

internal class AutoSelfieBitmapLoadTask(private val bitmap: Bitmap?, private val activity: EditActivity) : Runnable {
    override fun run() {
        val thread = Thread.currentThread()
        thread.priority = Thread.MAX_PRIORITY

        safe {
            val detector = FaceDetector.Builder(BaseApplication.getInstance())
                .setTrackingEnabled(false)
                .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                .setLandmarkType(FaceDetector.NO_LANDMARKS)
                .setProminentFaceOnly(true)
                .setMode(FaceDetector.FAST_MODE)
                .build()

            // The detector is released in finally, so it is freed even when detect throws.
            val faces = try {
                detector.detect(Frame.Builder().setBitmap(bitmap).build())
            } finally {
                detector.release()
            }

            GoogleAnalyticsUtils.getInstance(activity).logEvent("face_detected", "count" to (faces?.toList()?.size ?: 0).toString())

            if (faces.size() == 1) {
                // Sorting by ascending width and then reversing puts the widest face first.
                val facesMax = faces.toList()?.sortedWith(AutoSelfieFaceWidthComparator<Face>())?.reversed()?.firstOrNull()
                val bWidth = bitmap!!.width.toFloat()
                // Example: a 200-pixel-wide face on a 1000-pixel bitmap gives 0.2 and passes. A
                // 120-pixel face gives 0.12, and nothing is shown.
                val percent = (facesMax?.width ?: 0f) / bWidth

                // Only react when the face covers more than 15% of the bitmap width
                if (percent > 0.15f) {
                    Logger.e("TimeTest", "FaceSearch end")

                    // The face passed to the dialog is the first entry. With one face, that is the
                    // same face measured above.
                    activity.runOnUiThread {
                        val f = if (faces != null) faces.toList()?.firstOrNull() else null
                        AutoSelfieGLDialog.showAutoSelfieGLDialogOrFrame(activity, f)
                    }
                }
            }
        }
    }
}
