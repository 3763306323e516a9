/*
 * Fills a fresh face model for the given bitmap through MeshPresenter.preloadOldCachedFaces. It
 * hands the faces back through a Ref holder rather than a return value, so they can be read later
 * from face.element.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.graphics.Bitmap
import android.util.SparseArray
import com.torvirex.Camly.ui.edit.EditActivity
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshFacesModel
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.google.android.gms.vision.face.Face
import kotlin.jvm.internal.Ref

internal class AutoSelfieLoadPanelFaces(
    private val bitmap: Bitmap,
    private val activity: EditActivity,
    private val face: Ref.ObjectRef<List<Face>?>
) : Function0<Unit> {
    override fun invoke() {
        val faceModel = MeshFacesModel()
        faceModel.faces = SparseArray<Face>()

        MeshPresenter.preloadOldCachedFaces(faceModel, bitmap, activity)

        // Null entries are dropped. Unlike the edit-activity variant, an empty result stays an
        // empty list rather than becoming null.
        face.element = faceModel.faces?.toList()?.filterNotNull()
    }
}
