/*
 * Chooses how getTargetRect places a bitmap within the viewport rectangle.
 */
package com.torvirex.Camly.ui.picker

enum class ScaleType {
    CENTER_IN, CENTER_CROP
}
