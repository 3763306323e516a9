/*
 * Configures MeshDistortion for mouth expressions, using the same hooks as the other face parts
 * but with a single controller, ControllerType.mouthSmile, bound to the mouth_smile view. Its
 * tracking title names emotions rather than the mouth, and the screen is marked as paid by
 * subscription.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import com.torvirex.Camly.R

/**
 * Not declared open, so unlike the other face variants it cannot be subclassed.
 */
class FaceMeshDistortionSmile : MeshDistortion {

    constructor(context: Context) : super(context) {}
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {}

    override fun getBaseLayout(): Int {
        return R.layout.view_edit_distortion_mesh_face_smile
    }

    override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.FaceMesh.emotions"
    }

    override fun initAdjusts(layoutInflater: LayoutInflater) {
        imageView?.isDrawLandMarks = false

        adjusts = arrayListOf(
                Pair<ControllerType, View>(ControllerType.mouthSmile, findViewById(R.id.mouth_smile))
        )
    }

    override fun isPaidBySubscription(): Boolean {
        return true
    }
}
