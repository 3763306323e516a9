/*
 * Private singleton function that creates a new DrawableFaceRect each call.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

private object ImageViewMeshDrawableFaceRectFactory : () -> DrawableFaceRect {
    override operator fun invoke() = DrawableFaceRect()
}
