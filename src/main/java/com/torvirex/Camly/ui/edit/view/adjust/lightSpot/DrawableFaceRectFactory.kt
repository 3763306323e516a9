/*
 * Shared no-argument factory that returns a new DrawableFaceRect on every invoke.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.DrawableFaceRect

internal object DrawableFaceRectFactory : () -> DrawableFaceRect {
    override fun invoke() = DrawableFaceRect()
}
