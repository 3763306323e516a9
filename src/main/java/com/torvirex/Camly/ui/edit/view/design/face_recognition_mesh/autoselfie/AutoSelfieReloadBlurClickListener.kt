/*
 * A single stateless click listener instance, shared by every view using it.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.View

internal object AutoSelfieReloadBlurClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }

}
