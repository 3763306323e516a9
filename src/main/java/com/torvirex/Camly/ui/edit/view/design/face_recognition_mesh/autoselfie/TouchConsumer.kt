/*
 * Returns true for every touch, marking each event consumed and skipping the view's own handling.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.view.MotionEvent
import android.view.View

internal object TouchConsumer : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?) = true
}
