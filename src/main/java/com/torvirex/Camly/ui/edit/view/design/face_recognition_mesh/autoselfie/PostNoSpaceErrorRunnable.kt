/*
 * Runs once the Handler delivers it and passes the toast step to safe.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import com.torvirex.Camly.ui.edit.view.design.safe

internal class PostNoSpaceErrorRunnable(val action : PostNoSpaceErrorAction) : Runnable{
    override fun run() {
        safe(ShowNoSpaceErrorToast(this))
    }
}
