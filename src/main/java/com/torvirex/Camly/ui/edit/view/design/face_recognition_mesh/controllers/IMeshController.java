/*
 * Defines the single hook a face-mesh controller gets to reshape a flat array of mesh coordinates
 * for one detected face.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers;

import android.graphics.Rect;

import com.google.android.gms.vision.face.Face;

public interface IMeshController {

    void apply(float[] mMeshPoints, int bitmapWidth, int bitmapHeight, float percent, Face face, Rect rect);

}
