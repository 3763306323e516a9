/*
 * Holds mutable anti-acne tuning values; Gson fills these properties by name from the downloaded
 * settings JSON, and fields missing from that JSON keep their defaults.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.acne

class AntiAcneSettings {
    var autoLevel:Double = 0.25
    var saturation:Double = 0.1
    /**
     * By default there are three passes with the same template, sensitivity and colour, and the
     * defect size shrinks from 0.03 to 0.015.
     */
    var iterations:MutableList<Iteration> = mutableListOf(Iteration("drawable://acne1", 0.03, 0.8, "#ffffff"), Iteration("drawable://acne1", 0.02, 0.8, "#ffffff"), Iteration("drawable://acne1", 0.015, 0.8, "#ffffff"))
    var inpaint: Boolean = true
    var patch_size: Int = 5
    var lookup_size: Int = 165
    var lookup_factor:Float = 1f
    var lookup_increment: Int = 5
    var blend_size: Int = 5
    var blend_threshold: Float = 0.5f
    var blend_decay: Float = 0.01f
    var blend_scales: Int = 5
    var is_blend_outer:Boolean = false
}
