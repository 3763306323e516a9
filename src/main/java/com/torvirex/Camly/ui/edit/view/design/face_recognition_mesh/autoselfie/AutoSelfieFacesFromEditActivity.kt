/*
 * Fills a fresh face model through MeshPresenter.preloadOldCachedFaces for the edit screen's
 * bitmap and returns the model's faces as a list.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.util.SparseArray
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshFacesModel
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.torvirex.Camly.utils.get_editActivity
import com.google.android.gms.vision.face.Face

internal class AutoSelfieFacesFromEditActivity(private val context: Context?) : Function0<List<Face>?> {
    override fun invoke() : List<Face>? {
        val faceModel = MeshFacesModel()
        // The model starts with an empty SparseArray. With no bitmap, nothing is added, so the
        // result below is empty.
        faceModel.faces = SparseArray<Face>()

        val bitmap = context?.get_editActivity()?.getBitmap()
        if (bitmap != null) {
            MeshPresenter.preloadOldCachedFaces(faceModel, bitmap, context)
        }

        // An empty list becomes null, so callers get null both when no bitmap was found and when
        // nothing was loaded.
        return faceModel.faces?.toList()?.takeIf { it.size > 0 }
    }
}
