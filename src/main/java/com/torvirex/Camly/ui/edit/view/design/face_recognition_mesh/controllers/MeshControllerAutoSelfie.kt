/*
 * Applies an auto-selfie mesh change by running three fixed-parameter controllers in turn on the
 * same vertex array. Eyes and mouth scale with percent and the nose with -percent. It does nothing
 * without a face or vertices.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers

import android.graphics.Rect

import com.google.android.gms.vision.face.Face

class MeshControllerAutoSelfie : MeshController()
{
    override fun apply(mVerts: FloatArray?, bitmapWidth: Int, bitmapHeight: Int, percent: Float, face: Face?, rect: Rect)
    {
        if (face == null) return
        if (mVerts == null) return

        MeshControllerEyeScale2(0.0f, 0.20f).apply(mVerts, bitmapWidth, bitmapHeight, percent, face, rect)
        MeshControllerNoseScale2(0.20f, 0.0f).apply(mVerts, bitmapWidth, bitmapHeight, -percent, face, rect)
        MeshControllerMouthScale2(0.00f, 0.20f).apply(mVerts, bitmapWidth, bitmapHeight, percent, face, rect)
    }
}
