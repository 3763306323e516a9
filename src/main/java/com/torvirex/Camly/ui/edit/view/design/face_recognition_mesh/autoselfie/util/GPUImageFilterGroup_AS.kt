package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup

/**
 * The auto-selfie chain, drawn whole on every frame: nothing is cached between frames, so a filter
 * whose values changed (setDirt) or the corner mask (setCorners, already in the chain) needs
 * nothing more than the next frame, where its queued values reach the shader.
 */
class GPUImageFilterGroup_AS(filters: List<GPUImageFilter>) : GPUImageFilterGroup(filters) {

    fun setDirt(filter: GPUImageFilter?) {
    }

    fun setCorners(corners: GPUImageFilter?) {
    }
}
