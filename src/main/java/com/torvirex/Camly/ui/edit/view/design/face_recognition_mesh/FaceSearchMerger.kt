/*
 * Merges successive batches of detected faces into one running list. Each incoming face is
 * compared with the stored faces by mean landmark offset and by center offset, both scaled by the
 * larger side of the incoming face. A face that is far from the stored faces by both measures is
 * appended and reported through onFaceAdd. Otherwise, if it has more landmarks or contours than
 * the landmark-closest stored face, their sets are merged into a replacement reported through
 * onFaceUpdate. faceItems holds the state shared by every step.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.util.Log
import com.google.android.gms.vision.face.Contour
import com.google.android.gms.vision.face.Face
import com.google.android.gms.vision.face.Landmark
import kotlin.math.max
import kotlin.math.sqrt

class FaceSearchMerger: (List<Face>?) -> Unit {
    var onFaceAdd: ((Face)->Unit)? = null
    var onFaceUpdate: ((Face,Face)->Unit)? = null
    /**
     * Stored faces in arrival order; a merged face replaces its predecessor by removal and
     * re-append, so it moves to the end of the list.
     */
    val faceItems = mutableListOf<Face>()

    private fun addedFace(face: Face){
        faceItems.add(face)
        onFaceAdd?.invoke(face)
    }

    private fun Face.distanceToFaces(): Double? {
        val distances = mutableListOf<Double>()
        faceItems.forEach { face ->
            distances.add(face.distance(this))
        }
        return distances.minOrNull()
    }

    private fun tryAddFace(face: Face){
        if (faceItems.size<=0){
            addedFace(face)
        } else {
            // This is the closest face by mean landmark distance; the bounds-closest face found
            // below may be a different stored face, but only this one can be updated.
            val closestFace = faceItems
                .filterNotNull()
                .minByOrNull {
                    it.distance(face)
                }
            if (closestFace!=null){
                val distance = closestFace.distance(face)
                // Example: a landmark offset of 60 for a face 100 wide and 80 high gives 60/100 =
                // 0.6, which is above the 0.5 threshold.
                val distancePercent = distance/max(face.width, face.height)
                val closestFaceBounds = faceItems
                    .filterNotNull()
                    .minByOrNull {d->
                        d.distanceBounds(face)
                    }
                val distanceBounds = closestFaceBounds?.distanceBounds(face)
                if (distanceBounds!=null){
                    val distancePercentBounds = distanceBounds/max(face.width, face.height)
                    log("distancePercent = $distancePercent  distancePercentBounds = $distancePercentBounds")
                    // Both ratios must exceed half the face size for the face to count as new; a
                    // face near a stored one by either measure is treated as the same face.
                    if (distancePercent>0.5 && distancePercentBounds>0.5){
                        addedFace(face)
                    } else {
                        // An update happens only when the incoming face carries more landmarks or
                        // contours; otherwise the match is dropped and nothing changes.
                        if (closestFace.landmarks.size<face.landmarks.size || closestFace.contours.size<face.contours.size){
                            updateFace(closestFace, face)
                        }
                    }
                }
            }
        }
    }

    private fun updateFace(closestFace: Face, newFace: Face) {
        val newLandmarks = mutableListOf<Landmark>().apply { addAll(closestFace.landmarks) }
        try {
            val exLandmarksTypes = closestFace.landmarks.map { it.type }
            newFace.landmarks.forEach { landmark ->
                if (!exLandmarksTypes.contains(landmark.type)){
                    newLandmarks.add(landmark)
                }
            }
        }catch (e: Throwable){}

        // contours of the new face are added only for types the closest face lacks
        val newContours = mutableListOf<Contour>().apply { addAll(closestFace.contours) }
        try {
            val exContoursTypes = closestFace.contours?.map { it.type } ?: emptyList()
            newFace.contours.forEach { contour ->
                if (!exContoursTypes.contains(contour.type)){
                    newContours.add(contour)
                }
            }
        } catch (e: Throwable){
            e.printStackTrace()
        }

        // The replacement keeps the closest face's id, geometry, angles and probabilities, and
        // only its landmarks and contours come from the merge.
        val new = Face(
            closestFace.id,
            closestFace.rect.center,
            closestFace.rect.width(),
            closestFace.rect.height(),
            closestFace.eulerY,
            closestFace.eulerZ,
            0f,
            newLandmarks.toTypedArray(),
            newContours.toTypedArray(),
            closestFace.isLeftEyeOpenProbability,
            closestFace.isRightEyeOpenProbability,
            closestFace.isSmilingProbability,
            0f)
        // Removing before adding keeps one entry per merged face; listeners receive both the old
        // and new instances.
        faceItems.remove(closestFace)
        faceItems.add(new)
        onFaceUpdate?.invoke(closestFace, new)
    }

    /**
     * Averages the Euclidean offsets between landmarks of the same type found on both faces, using
     * the first landmark of each type in the other face.
     */
    fun Face.distance(face: Face): Double {
        val distances = mutableListOf<Double?>()
        landmarks.forEach {landmark->
            val exPos = face.landmarks
                ?.firstOrNull { it.type == landmark.type }
                ?.position
            val newPos = landmark.position
            if (exPos!=null && newPos!=null){
                val dist = sqrt(((exPos.x-newPos.x)*(exPos.x-newPos.x)+(exPos.y-newPos.y)*(exPos.y-newPos.y)).toDouble())
                distances.add(dist)
            }
        }
        // With no landmark types in common the distance is Double.MAX_VALUE, so only the center
        // distance decides whether such a face is new.
        return distances.filterNotNull().average().takeIf { !it.isNaN() } ?: Double.MAX_VALUE
    }

    /**
     * Euclidean distance between the two rect centers, or Double.MAX_VALUE when either center is
     * null.
     */
    fun Face.distanceBounds(face: Face): Double {
        var distance = Double.MAX_VALUE
        val bc = rect?.center
        val fbc = face.rect?.center
        if (bc != null && fbc != null){
            distance = sqrt(((bc.x-fbc.x)*(bc.x-fbc.x)+(bc.y-fbc.y)*(bc.y-fbc.y)).toDouble())
        }
        return distance
    }

    override fun invoke(items: List<Face>?) {
        // Null or empty batches leave faceItems unchanged. Faces are tried one by one, so a face
        // added earlier in a batch can absorb later ones.
        if (items == null) return
        val faces = items.filterNotNull()
        if (faces.isEmpty()) return
        faces.forEach { face ->
            tryAddFace(face)
        }
    }

    fun log(o: Any?){
        Log.e("FaceSearcher", "-> $o")
    }
}
