/*
 * Event class holding one integer id, with companion values 0 and 1 named for preview and fast
 * animation.
 */
package com.torvirex.Camly.ui.home.view.gallery.model

class ShowEditAnimationEvent(val id: Int) {
    companion object {
        val ANIMATION_PREVIEW = 0
        var ANIMATION_FAST = 1
    }
}
