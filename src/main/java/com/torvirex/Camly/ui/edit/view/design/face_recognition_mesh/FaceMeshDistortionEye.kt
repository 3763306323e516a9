/*
 * Supplies the eye variant of MeshDistortion: a layout resource, a tracking title string, and
 * seven controller-type and view pairs for scaling, rotating and moving the eyes. Its initAdjusts
 * reads views by id from the layout named in getBaseLayout, so that layout has to be inflated
 * before the pairs are built. The image view's landmark overlay is turned off there, and the
 * screen is marked as paid by subscription.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.torvirex.Camly.R

open class FaceMeshDistortionEye : MeshDistortion {

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun getBaseLayout(): Int {
        return R.layout.view_edit_distortion_mesh_face_eye
    }

    override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.FaceMesh.eye"
    }


    override fun initAdjusts(layoutInflater: LayoutInflater) {
        // Safe call: if imageView is still null, nothing is changed and the pairs are built
        // anyway.
        imageView?.isDrawLandMarks = false

        adjusts = arrayListOf(
                Pair<ControllerType, View>(ControllerType.eyeScale, findViewById(R.id.eye_scale)),
                Pair<ControllerType, View>(ControllerType.eyeScaleAll, findViewById(R.id.eye_scale_all)),
                Pair<ControllerType, View>(ControllerType.eyeScaleHorisontal, findViewById(R.id.eye_scale_x)),
                Pair<ControllerType, View>(ControllerType.eyeScaleVertical, findViewById(R.id.eye_scale_y)),
                Pair<ControllerType, View>(ControllerType.eyeRotate, findViewById(R.id.eye_rotate)),
                Pair<ControllerType, View>(ControllerType.eyeMoveY, findViewById(R.id.eye_move_y)),
                Pair<ControllerType, View>(ControllerType.eyeMoveXX, findViewById(R.id.eye_move_x))
        )
    }

    override fun isPaidBySubscription(): Boolean {
        return true
    }
}
