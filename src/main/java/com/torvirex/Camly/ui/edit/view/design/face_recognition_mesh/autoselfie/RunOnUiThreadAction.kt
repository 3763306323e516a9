/*
 * Adapts a Runnable to the context lambda that Anko's runOnUiThread takes, ignoring the context.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context

internal class RunOnUiThreadAction(private val action: Runnable) : (Context)->Unit{
    override fun invoke(context: Context) {
        action.run()
    }
}
