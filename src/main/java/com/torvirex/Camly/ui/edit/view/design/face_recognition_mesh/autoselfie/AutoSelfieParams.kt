/*
 * Bundles the nullable filterForce and bgForce values, a mesh01 float array and a face01 Face from
 * Google Mobile Vision.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.google.android.gms.vision.face.Face

data class AutoSelfieParams(
        val filterForce: Float?,
        val bgForce: Float?,
        val mesh01: FloatArray?,
        val face01:Face?)
