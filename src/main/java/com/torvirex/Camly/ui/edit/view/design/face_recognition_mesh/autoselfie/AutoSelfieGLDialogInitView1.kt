package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.View

/**
 * Retry of the background search: the background blur is rebuilt from the original picture,
 * then [AutoSelfieGLDialogInitView11] puts it into the result filter and redraws.
 */
class AutoSelfieGLDialogInitView1(val dialog: AutoSelfieGLDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.onProgressChangeListener?.updateBgForce(dialog.origBitmap, AutoSelfieGLDialogInitView11(this))
    }
}
