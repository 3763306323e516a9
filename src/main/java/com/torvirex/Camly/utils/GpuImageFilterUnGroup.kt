/*
 * Flattens nested GPU filter groups of four group classes into a flat list of leaf filters,
 * keeping their order. unrollingGroup opens one level by putting each group's children where the
 * group stood. The recursive extension repeats this until no group remains, so [A, G(B, G2(C))]
 * becomes [A, B, G2(C)] and then [A, B, C]. A null input gives null.
 */
package com.torvirex.Camly.utils

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util.GPUImageFilterGroup_AS
import com.torvirex.Camly.utils.gpufilters.GPUImageFilterGroupLastDraw

import jp.co.cyberagent.android.gpuimage.GPUImageFilter
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup

object GpuImageFilterUnGroup {

    private fun List<GPUImageFilter>?.isGroupsExist(): Boolean {
        // A null list makes find yield null, so this returns false and the unrolling loop ends.
        return this?.find { it is GPUImageFilterGroup_AS || it is GPUImageFilterGroup || it is com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.GPUImageFilterGroup || it is GPUImageFilterGroupLastDraw} != null
    }

    private fun List<GPUImageFilter>?.unrollingGroup(): List<GPUImageFilter>? {
        if (this == null) return null

        return buildList<GPUImageFilter> {
            for (gpuImageFilter in this@unrollingGroup) {
                addAll(
                    when (gpuImageFilter) {
                        is GPUImageFilterGroup -> {
                            gpuImageFilter.filters
                        }
                        is com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.GPUImageFilterGroup -> {
                            gpuImageFilter.filters
                        }
                        is GPUImageFilterGroupLastDraw -> {
                            gpuImageFilter.filters
                        }
                        is GPUImageFilterGroup_AS -> {
                            // A group with a null filter list adds nothing, so it simply
                            // disappears from the result.
                            gpuImageFilter.filters ?: emptyList()
                        }
                        else -> {
                            listOf(gpuImageFilter)
                        }
                    }
                )
            }
        }
    }

    private fun List<GPUImageFilter>?.unrollingGroupsRecursiveExtension(): List<GPUImageFilter>? {
        var list = this
        // Each pass removes exactly one level of nesting.
        while (list.isGroupsExist() == true) {
            list = list.unrollingGroup()
        }
        return list
    }

    fun unrollingGroupsRecursive(filters: List<GPUImageFilter>?): List<GPUImageFilter>? {
        return filters?.unrollingGroupsRecursiveExtension()
    }

    fun unrollingGroupsRecursive(filter: GPUImageFilter?): List<GPUImageFilter>? {
        // Wrapping the filter means a plain filter comes back as a one-element list.
        return if (filter == null) null else arrayListOf(filter).unrollingGroupsRecursiveExtension()
    }
}
