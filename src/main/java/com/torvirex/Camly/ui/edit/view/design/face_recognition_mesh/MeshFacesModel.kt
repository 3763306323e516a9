/*
 * Keeps the detected faces and one FaceControllers object per face. Every current value or mesh
 * read or write goes to the entry for the selected face and the selected controller type.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.util.SparseArray
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.IMeshController
import com.google.android.gms.vision.face.Face

class MeshFacesModel {

    var faces: SparseArray<Face>? = null
    var currentFaceNumber: Int? = null
    val faceControllers = HashMap<Face?, FaceControllers>()
    var currentControllerType: ControllerType = ControllerType.eyeScale

    val currentController: IMeshController
        get() = FaceControllers.getControllerByType(currentControllerType)!!

    /**
     * Creates and stores an entry on first lookup, so reads add map entries too. A null face gets
     * one shared entry of its own.
     */
    fun getFaceControllers(face: Face?): FaceControllers {
        var faceController = faceControllers[face]
        if (faceController == null) faceController =
            FaceControllers().apply { faceControllers[face] = this }
        return faceController
    }

    val currentControllerValue: Double
        get() = getFaceControllers(currentFace).getControllerValue(currentControllerType)

    fun setCurrentControllerValue(value: Double): Double? {
        return getFaceControllers(currentFace).setControllerValue(currentControllerType, value)
    }

    var currentControllerMesh: FloatArray?
        get() = getFaceControllers(currentFace).getControllerMesh(currentControllerType)
        set(value) {
            // Assigning null throws.
            getFaceControllers(currentFace).setControllerMesh(currentControllerType, value!!)
        }

    val currentFace: Face?
        get() = faces?.get(currentFaceNumber ?: 0)

    val facesList: List<Face?>
        get() = (0 until (faces?.size() ?: 0)).map {
            faces?.valueAt(it)
        }
}
