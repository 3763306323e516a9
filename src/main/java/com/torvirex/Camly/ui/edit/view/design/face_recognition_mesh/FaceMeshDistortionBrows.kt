/*
 * Configures a MeshDistortion editor for the eyebrows by supplying its layout resource, its
 * tracking title, and eight controller-type and view pairs built from views in that layout. The
 * pairs can only be found once the layout returned by getBaseLayout is part of this view, so
 * initAdjusts relies on it having been inflated first. Landmark drawing on the image view is
 * switched off when the controllers are set up, and the screen reports itself as paid by
 * subscription.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.torvirex.Camly.R

open class FaceMeshDistortionBrows : MeshDistortion {

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    /**
     * Layout whose child ids initAdjusts looks up; renaming an id there breaks the lookups below.
     */
    override fun getBaseLayout(): Int {
        return R.layout.view_edit_distortion_mesh_face_brows
    }

    override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.FaceMesh.brows"
    }


    override fun initAdjusts(layoutInflater: LayoutInflater) {
        imageView?.isDrawLandMarks = false

        adjusts = arrayListOf(
                Pair<ControllerType, View>(ControllerType.browsScale, findViewById(R.id.brows_scale)),
                Pair<ControllerType, View>(ControllerType.browsScaleAll, findViewById(R.id.brows_scale_all)),
                Pair<ControllerType, View>(ControllerType.browsScaleHorisontal, findViewById(R.id.brows_scale_x)),
                Pair<ControllerType, View>(ControllerType.browsScaleVertical, findViewById(R.id.brows_scale_y)),
                Pair<ControllerType, View>(ControllerType.browsRotate, findViewById(R.id.brows_rotate)),
                Pair<ControllerType, View>(ControllerType.browsMoveY, findViewById(R.id.brows_move_y)),
                Pair<ControllerType, View>(ControllerType.browsMoveXX, findViewById(R.id.brows_move_x)),
                Pair<ControllerType, View>(ControllerType.browsMoveYY_cross, findViewById(R.id.brows_move_x_cross))
        )
    }

    override fun isPaidBySubscription(): Boolean {
        return true
    }
}
