/*
 * Shared no-argument factory that builds a new DrawableFaceOval on every invoke.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.DrawableFaceOval

internal object DrawableFaceOvalFactory : () -> DrawableFaceOval {
    override fun invoke() = DrawableFaceOval()
}
