/*
 * Adds a rect property giving a bitmap's full bounds from the origin.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.filters

import android.graphics.Bitmap
import android.graphics.Rect

private val Bitmap.rect: Rect
    get() = Rect(0, 0, width, height)
