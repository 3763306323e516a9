package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.MotionEvent
import android.view.View

// Consumes every touch so the views below stay inactive.
internal object AutoSelfieApplySuccessTouchBlocker : View.OnTouchListener {

    /**
     * Null views and events are also consumed, so no touch ever passes through.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = true
}
