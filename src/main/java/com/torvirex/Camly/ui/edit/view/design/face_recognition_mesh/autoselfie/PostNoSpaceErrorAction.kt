/*
 * Posts the no-space toast step through a Handler bound to the calling thread's Looper.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.os.Handler

internal class PostNoSpaceErrorAction(val saveProcess : SaveProcessRunnable) : ()->Unit{
    override fun invoke() {
        // The no-argument Handler constructor throws on a thread that has no Looper.
        Handler().post(PostNoSpaceErrorRunnable(this))
    }
}
