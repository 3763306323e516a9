/*
 * Keeps a stack of stroke layers and edits only the last one, where each segment adds four floats
 * x0, y0, x1, y1 to its lines and closeLayer starts a fresh layer.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint

data class InpaintModel(val layers: MutableList<InpaintLayer> = mutableListOf()) {

    /**
     * Every model starts with at least one layer, so last() has a layer to return.
     */
    init {
        if (layers.isEmpty()) layers.add(InpaintLayer())
    }

    fun addLine(x0: Float, y0: Float, x1: Float, y1: Float) {
        val last = layers.last()
        last.lines.addAll(listOf(x0, y0, x1, y1))
    }

    fun addLineTo(x: Float, y: Float) {
        val last = layers.last()
        // With no earlier point the segment starts and ends at (x, y); otherwise it starts where
        // the previous segment ended.
        val sx = if (last.lines.size < 2) x else last.lines[last.lines.size - 2]
        val sy = if (last.lines.size < 2) y else last.lines[last.lines.size - 1]
        last.lines.addAll(listOf(sx, sy, x, y))
    }

    fun clearLayer() {
        layers.last().lines.clear()
    }

    fun closeLayer() {
        layers.add(InpaintLayer())
    }

    fun lastLayer(): InpaintLayer {
        return layers.last()
    }
}
