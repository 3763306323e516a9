/*
 * Lets a Point serve as a size: width and height read and write x and y, and max returns the
 * larger one.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils

import android.graphics.Point

fun Point.max() = Math.max(width, height)

var Point.width: Int
    get() = x
    set(value) {
        x = value
    }

var Point.height: Int
    get() = y
    set(value) {
        y = value
    }
