/*
 * Single callback fired when a color is clicked.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView

interface OnColorClickListener {
    fun onColorClick()
}
