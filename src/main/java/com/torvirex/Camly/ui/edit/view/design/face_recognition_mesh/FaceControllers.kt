/*
 * Keeps a numeric setting and a float array mesh for each ControllerType, and maps each type to a
 * newly built IMeshController. The two maps are independent, so a type can have a value without a
 * mesh or the reverse. A missing value reads as 0.0, while a missing mesh reads as null. The
 * companion factory holds no state and creates a new controller on every call, so callers that
 * want to reuse one must keep it themselves.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.IMeshController
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerAutoSelfie
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerBrowsMove
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerBrowsRotate
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerBrowsScale
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerBrowsScale2
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerEyeMove
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerEyeRotate
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerEyeScale
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerEyeScale2
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthMove
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthRotate
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthScale
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthScale2
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerMouthSmile
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerNoseMove
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerNoseRotate
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerNoseScale
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers.MeshControllerNoseScale2

class FaceControllers {
    /**
     * Public and mutable, so code can write to it directly without going through
     * setControllerValue. Nothing here removes entries; they stay until overwritten.
     */
    val controllersValues = HashMap<ControllerType, Double>()
    /**
     * Stores the arrays passed to setControllerMesh by reference, so later changes a caller makes
     * to such an array show up here.
     */
    val controllersMeshes = HashMap<ControllerType, FloatArray>()

    fun getControllerMesh(type: ControllerType): FloatArray? {

        return controllersMeshes[type]
    }

    /**
     * An unset type and one set to 0.0 look the same to callers; a fresh instance returns 0.0 for
     * every type.
     */
    fun getControllerValue(type: ControllerType): Double {
        val value = controllersValues[type]
        return if (value == null) {
            0.0
        } else value
    }

    fun setControllerMesh(type: ControllerType, mesh: FloatArray) {
        controllersMeshes[type] = mesh
    }

    /**
     * Returns the value previously stored for the type, or null if there was none, as HashMap.put
     * does; for example, setting 0.5 and then 0.8 returns null and then 0.5.
     */
    fun setControllerValue(type: ControllerType, value: Double): Double? {
        return controllersValues.put(type, value)
    }

    companion object {

        /**
         * Any type with no branch below returns null, so callers must handle a missing controller.
         */
        fun getControllerByType(type: ControllerType): IMeshController? {
            when (type) {
                // The Scale2 argument pairs differ only in which one is zero: (1,1) for All, (1,0)
                // for Horisontal and (0,1) for Vertical. The same pattern repeats for eyes, nose
                // and mouth.
                ControllerType.browsScaleAll -> return MeshControllerBrowsScale2(1f, 1f)
                ControllerType.browsScaleHorisontal -> return MeshControllerBrowsScale2(1f, 0f)
                ControllerType.browsScaleVertical -> return MeshControllerBrowsScale2(0f, 1f)
                ControllerType.browsRotate -> return MeshControllerBrowsRotate()
                // MoveX and MoveXX set the first two arguments and differ only in the sign of the
                // second. The Y variants set the last two, and the cross variant flips the sign of
                // the last one.
                ControllerType.browsMoveX -> return MeshControllerBrowsMove(-1f, -1f, 0f, 0f)
                ControllerType.browsMoveXX -> return MeshControllerBrowsMove(-1f, 1f, 0f, 0f)
                ControllerType.browsMoveYY_cross -> return MeshControllerBrowsMove(0f, 0f, 1f, -1f)
                ControllerType.browsMoveY -> return MeshControllerBrowsMove(0f, 0f, 1f, 1f)

                ControllerType.eyeScaleAll -> return MeshControllerEyeScale2(1f, 1f)
                ControllerType.eyeScaleHorisontal -> return MeshControllerEyeScale2(1f, 0f)
                ControllerType.eyeScaleVertical -> return MeshControllerEyeScale2(0f, 1f)

                ControllerType.eyeRotate -> return MeshControllerEyeRotate()
                // Unlike brows, the eye, nose and mouth move classes take three arguments: the X
                // variants set the first two, and Y sets only the third.
                ControllerType.eyeMoveX -> return MeshControllerEyeMove(-1f, -1f, 0f)
                ControllerType.eyeMoveXX -> return MeshControllerEyeMove(-1f, 1f, 0f)
                ControllerType.eyeMoveY -> return MeshControllerEyeMove(0f, 0f, 1f)


                ControllerType.noseScaleAll -> return MeshControllerNoseScale2(1f, 1f)
                ControllerType.noseScaleHorisontal -> return MeshControllerNoseScale2(1f, 0f)
                ControllerType.noseScaleVertical -> return MeshControllerNoseScale2(0f, 1f)

                ControllerType.noseRotate -> return MeshControllerNoseRotate()
                ControllerType.noseMoveX -> return MeshControllerNoseMove(-1f, -1f, 0f)
                ControllerType.noseMoveY -> return MeshControllerNoseMove(0f, 0f, 1f)

                ControllerType.mouthSmile -> return MeshControllerMouthSmile()

                ControllerType.mouthScaleAll -> return MeshControllerMouthScale2(1f, 1f)
                ControllerType.mouthScaleHorisontal -> return MeshControllerMouthScale2(1f, 0f)
                ControllerType.mouthScaleVertical -> return MeshControllerMouthScale2(0f, 1f)

                ControllerType.mouthRotate -> return MeshControllerMouthRotate()
                ControllerType.mouthMoveX -> return MeshControllerMouthMove(-1f, -1f, 0f)
                ControllerType.mouthMoveXX -> return MeshControllerMouthMove(-1f, 1f, 0f)
                ControllerType.mouthMoveY -> return MeshControllerMouthMove(0f, 0f, 1f)

                ControllerType.autoSelfie -> return MeshControllerAutoSelfie()

                // These plain scale types map to the no-argument Scale classes, which are separate
                // from the Scale2 classes built above.
                ControllerType.browsScale -> return MeshControllerBrowsScale()
                ControllerType.eyeScale -> return MeshControllerEyeScale()
                ControllerType.noseScale -> return MeshControllerNoseScale()
                ControllerType.mouthScale -> return MeshControllerMouthScale()

                else -> return null
            }
        }
    }


}
