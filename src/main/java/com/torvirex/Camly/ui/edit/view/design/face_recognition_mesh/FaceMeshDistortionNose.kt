/*
 * Configures MeshDistortion for the nose with its own layout, tracking title and seven
 * controller-type and view pairs. Unlike the eye and brow variants, horizontal movement is bound
 * to ControllerType.noseMoveX. Each pair links a control type with the view of matching id in the
 * inflated layout; initAdjusts also disables landmark drawing, and isPaidBySubscription returns
 * true.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.torvirex.Camly.R

open class FaceMeshDistortionNose : MeshDistortion {

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun getBaseLayout(): Int {
        return R.layout.view_edit_distortion_mesh_face_nose
    }

    /**
     * Fixed string returned as the name under which this screen is tracked; it differs for each
     * face part.
     */
    override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.FaceMesh.nose"
    }

    override fun initAdjusts(layoutInflater: LayoutInflater) {
        imageView?.isDrawLandMarks = false

        // Replaces any previous adjusts list with a new one, so repeated calls do not accumulate
        // pairs.
        adjusts = arrayListOf(
                Pair<ControllerType, View>(ControllerType.noseScale, findViewById(R.id.nose_scale)),
                Pair<ControllerType, View>(ControllerType.noseScaleAll, findViewById(R.id.nose_scale_all)),
                Pair<ControllerType, View>(ControllerType.noseScaleHorisontal, findViewById(R.id.nose_scale_x)),
                Pair<ControllerType, View>(ControllerType.noseScaleVertical, findViewById(R.id.nose_scale_y)),
                Pair<ControllerType, View>(ControllerType.noseRotate, findViewById(R.id.nose_rotate)),
                Pair<ControllerType, View>(ControllerType.noseMoveY, findViewById(R.id.nose_move_y)),
                Pair<ControllerType, View>(ControllerType.noseMoveX, findViewById(R.id.nose_move_x))
        )
    }

    override fun isPaidBySubscription(): Boolean {
        return true
    }
}
