/*
 * Builds IFaceDetector wrappers around vision FaceDetector instances configured for landmarks, for
 * contours with classification or for contours without it, plus a combo that runs two of these.
 * Each configured detector is created once and kept in BaseApplication's globalStorage under its
 * own key, so later builds reuse it. Entries under these keys must be FaceDetector instances, or
 * the cast throws. Every wrapper turns the bitmap into a vision Frame, runs detection and returns
 * the faces as a list without nulls, or null when there is no detector or no result.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.graphics.Bitmap
import com.torvirex.Camly.BaseApplication
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.FaceDetector

class FaceDetectorFactory {

    companion object {
        /**
         * These are the integer codes build() accepts; any other value falls back to the landmark
         * detector.
         */
        val DETECTOR_TYPE_LANDMARKS = 0
        val DETECTOR_TYPE_CONTOURS = 1
        val DETECTOR_TYPE_CONTOURS_GOOGLE = 2
        val DETECTOR_TYPE_COMBO = 3
    }

    private fun buildForCombo(): IFaceDetector {
        val detector0 = buildForLandMarks()
        val detector1 = buildForContoursGoogle()
        return object : IFaceDetector {
            override fun detect(bitmap: Bitmap): List<Face>? {
                // Gets the wrappers again on every call; after the first build, their detectors
                // come from the cached globalStorage entries.
                val _detector0 = this@FaceDetectorFactory.buildForLandMarks()
                val _detector1 = this@FaceDetectorFactory.buildForContoursGoogle()

                val faces = ArrayList<Face>()
                // Contour faces come first and landmark faces after, so a face found by both
                // appears once from each. A null result from either detector is skipped, so the
                // combo returns an empty list rather than null.
                if (_detector1 != null) {
                    val _faces = _detector1.detect(bitmap)
                    if (_faces != null) {
                        faces.addAll(_faces)
                    }
                }

                if (_detector0 != null) {
                    val _faces = _detector0.detect(bitmap)
                    if (_faces != null) {
                        faces.addAll(_faces)
                    }
                }

                return faces
            }
        }
    }

    private fun buildForContours(): IFaceDetector {
        // On a cache miss, builds a detector with tracking off, contour landmarks, all
        // classifications and selfie mode, then stores it for later calls.
        var faceDetector = BaseApplication.getInstance().globalStorage["FaceDetectorContour"]
        if (faceDetector == null) {
            faceDetector = FaceDetector.Builder(BaseApplication.getInstance())
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.CONTOUR_LANDMARKS)
                    .setClassificationType(com.google.android.gms.vision.face.FaceDetector.ALL_CLASSIFICATIONS)
                    .setMode(FaceDetector.SELFIE_MODE).build()

            BaseApplication.getInstance().globalStorage.put("FaceDetectorContour", faceDetector)
        }

        // The detector is captured once here, so the returned wrapper keeps using this instance
        // even if globalStorage changes later.
        val detector = faceDetector as FaceDetector?
        return object : IFaceDetector {
            override fun detect(bitmap: Bitmap): List<Face>? {

                val frame = Frame.Builder().setBitmap(bitmap).build()
                if (detector != null) {
                    val _faces = detector.detect(frame)
                    if (_faces != null) {
                        val list = _faces.toList()
                        if (list != null) {
                            return list.filterNotNull()
                        }
                    }
                }
                return null
            }
        }
    }

    private fun buildForContoursGoogle(): IFaceDetector {
        // Same settings as buildForContours but without classification, and stored under its own
        // key, so the two configurations never share an instance.
        var faceDetector = BaseApplication.getInstance().globalStorage["FaceDetectorContourGoogle"]
        if (faceDetector == null) {
            faceDetector = FaceDetector.Builder(BaseApplication.getInstance())
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.CONTOUR_LANDMARKS)
                    .setMode(FaceDetector.SELFIE_MODE).build()

            BaseApplication.getInstance().globalStorage.put("FaceDetectorContourGoogle", faceDetector)
        }

        val detector = faceDetector as FaceDetector?
        return object : IFaceDetector {
            override fun detect(bitmap: Bitmap): List<Face>? {

                val frame = Frame.Builder().setBitmap(bitmap).build()
                if (detector != null) {
                    val _faces = detector.detect(frame)
                    if (_faces != null) {
                        val list = _faces.toList()
                        if (list != null) {
                            val faces = list.filterNotNull()
                            if (faces != null) {
                                val newList = ArrayList<Face>(faces.size)
                                for (face in faces) {
                                    // Each detected face is passed through createFace, and the
                                    // result is returned in its place in the same order.
                                    newList.add(createFace(face))
                                }
                                return newList;
                            }
                        }
                    }
                }
                return null
            }
        }
    }

    private fun buildForLandMarks(): IFaceDetector {
        // Uses all landmarks and the builder's default mode rather than selfie mode.
        var faceDetector = BaseApplication.getInstance().globalStorage["FaceDetector"]
        if (faceDetector == null) {
            faceDetector = FaceDetector.Builder(BaseApplication.getInstance())
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .build()

            BaseApplication.getInstance().globalStorage.put("FaceDetector", faceDetector)
        }

        val detector = faceDetector as FaceDetector?
        return object : IFaceDetector {
            override fun detect(bitmap: Bitmap): List<Face>? {

                val frame = Frame.Builder().setBitmap(bitmap).build()
                if (detector != null) {
                    val _faces = detector.detect(frame)
                    if (_faces != null) {
                        val list = _faces.toList()
                        if (list != null) {
                            return list.filterNotNull()
                        }
                    }
                }
                return null
            }
        }
    }

    /**
     * Each call returns a new wrapper while sharing the cached FaceDetector; for example, build(7)
     * behaves like build(0).
     */
    fun build(detectorType: Int): IFaceDetector {
        return when (detectorType) {
            DETECTOR_TYPE_LANDMARKS -> buildForLandMarks()
            DETECTOR_TYPE_CONTOURS -> buildForContours()
            DETECTOR_TYPE_CONTOURS_GOOGLE -> buildForContoursGoogle()
            DETECTOR_TYPE_COMBO -> buildForCombo()
            else -> buildForLandMarks()
        }
    }
}
