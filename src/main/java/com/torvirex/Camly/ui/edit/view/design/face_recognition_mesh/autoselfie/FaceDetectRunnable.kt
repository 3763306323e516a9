/*
 * Detects faces in a bitmap with a Play Services FaceDetector, unless the shared face reference
 * already holds some. It runs the result through MeshPresenter's cached-face preload and writes
 * the final list back to that reference. It then always moves to the UI thread, which logs the
 * face count, calls hideWater and either shows a toast or opens AutoSelfieGLDialog. The reference
 * carries the outcome from the detection step to the UI step.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.SparseArray
import android.widget.Toast
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.transformFace
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshFacesModel
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.utils.GoogleAnalyticsUtils
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector
import kotlin.jvm.internal.Ref

internal class FaceDetectRunnable(private val face: Ref.ObjectRef<List<Face>?>,
                                  private val bitmap: Bitmap?,
                                  private val editActivity: EditActivity,
                                  private val min_allowed_face_res: Float,
                                  private val screenTitleForTrack: String?) : Runnable {
    override fun run() {
        val currentThread = Thread.currentThread()
        currentThread.priority = Thread.MAX_PRIORITY

        try {
            // Elvis binds tighter than <=, so detection runs only when the reference is null or
            // empty; a non-empty list is reused as is.
            if (face.element?.size ?: 0 <= 0) {
                safe {
                    val detector = FaceDetector.Builder(BaseApplication.getInstance())
                            .setTrackingEnabled(false)
                            .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setMode(FaceDetector.FAST_MODE)
                            .build()
                    val array = try {
                        detector.detect(Frame.Builder().setBitmap(bitmap).build())
                    } finally {
                        // Releasing in finally frees the detector even when detect throws.
                        detector.release()
                    }
                    val faces = array?.toList()?.map { it.transformFace(Matrix()) }?.filterNotNull()

                    val model = MeshFacesModel()
                    model.faces = SparseArray()
                    MeshPresenter.preloadOldCachedFaces(model, bitmap!!, editActivity)

                    // Fall back to the freshly detected faces when no cached ones were loaded
                    val elSize = model.faces?.toList()?.size ?: 0
                    if (elSize <= 0) {
                        model.faces = SparseArray()
                        // Each key is the map size before the put, so three faces get keys 0, 1
                        // and 2 in detection order.
                        faces?.forEach { model.faces?.put(model.faces?.size() ?: 0, it) }
                        MeshPresenter.preloadOldCachedFaces(model, bitmap!!, editActivity)
                    }

                    face.element = model.faces?.toList()?.filterNotNull()

                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        editActivity.runOnUiThread(Runnable {
            GoogleAnalyticsUtils.getInstance(editActivity).logEvent("face_detected", "count" to (face.element?.toList()?.size ?: 0).toString())
            editActivity.hideWater()
            val face = this@FaceDetectRunnable.face.element?.toList()?.sortedBy { it.width }?.reversed()?.getOrNull(0)
            val biggestFace = face?.width ?: 0f
            // Divides the widest face width by the bitmap width: 150 over 1000 gives 0.15, which
            // is too small when min_allowed_face_res is 0.2; with no faces the ratio is 0.
            val tooSmallFace = biggestFace / bitmap!!.width < min_allowed_face_res
            // The checks run in order: no faces, more than one face, then too small (which reuses
            // the no-faces message); only a single large enough face opens the dialog.
            if (this@FaceDetectRunnable.face.element?.size ?: 0 <= 0) {
                Toast.makeText(editActivity, R.string.edit_face_no_faces_view, Toast.LENGTH_SHORT).show()
            } else if ((this@FaceDetectRunnable.face.element?.size ?: 0) > 1) {
                Toast.makeText(editActivity, R.string.autoselfie_dialog_gl_edit_too_many_faces, Toast.LENGTH_SHORT).show()
            } else if (tooSmallFace) {
                Toast.makeText(editActivity, R.string.edit_face_no_faces_view, Toast.LENGTH_SHORT).show()
            } else {
                val glDialog = AutoSelfieGLDialog(editActivity, this@FaceDetectRunnable.face.element?.getOrNull(0))
                // A null title keeps the dialog's own default.
                glDialog.screenTitleForTrack = screenTitleForTrack ?: glDialog.screenTitleForTrack
                glDialog.show(editActivity, false)
            }
        })
    }
}
