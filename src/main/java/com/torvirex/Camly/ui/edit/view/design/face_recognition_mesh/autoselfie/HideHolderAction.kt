/*
 * Posts work to the dialog that queues a GL-side task and requests a render; that task posts back
 * to set viewGlHolder to GONE.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.View

internal class HideHolderAction(private val dialog: AutoSelfieGLDialog) : () -> Boolean {

    override fun invoke(): Boolean {

        return dialog.post {
            dialog.gpuImage?.renderer?.runOnDrawGl {
                dialog.post { dialog.viewGlHolder?.visibility = View.GONE }
            }
            dialog.gpuImage?.requestRender()
        }

    }

}
