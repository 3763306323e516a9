/*
 * Private singleton function that creates a new DrawableFaceOval each call.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh

private object ImageViewMeshDrawableFaceOvalFactory : () -> DrawableFaceOval {
    override operator fun invoke() = DrawableFaceOval()
}
