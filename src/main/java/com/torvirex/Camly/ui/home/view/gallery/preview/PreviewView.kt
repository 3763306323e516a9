/*
 * Visibility and fling, restore and close animations for the preview screen.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

interface PreviewView {
    fun getVisibility(): Int
    fun setVisibility(visibility: Int)

    fun flingResroreAnimation()
    fun flingAnimation(percent: Float)
    fun closeAnimation()
}
