/*
 * Builds a per-channel color histogram of the current OpenGL framebuffer. getHistogram reads the
 * pixels, copies them into a RenderScript allocation and runs the histogram intrinsic on it. The
 * intrinsic's 256-bin, four-channel output is then copied into one reused array. The RenderScript
 * objects are created lazily on first use, and onDestroy destroys them.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import android.content.Context
import android.opengl.GLES20
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicHistogram
import java.nio.IntBuffer

class HistogramHelper(val context: Context, val width: Int, val height: Int) {

    private val COLOR_DEPTH: Int = 256
    private val CHANNELS: Int = 4

    private val rs: RenderScript by lazy { RenderScript.create(context) }

    private val ain: Allocation by lazy {
        Allocation.createSized(rs, Element.RGBA_8888(rs), (width * height))
    }

    private val aout: Allocation by lazy {
        Allocation.createSized(rs, Element.I32_4(rs), COLOR_DEPTH)
    }

    private val histogramScript: ScriptIntrinsicHistogram by lazy {
        val s = ScriptIntrinsicHistogram.create(rs, ain.element)
        s.setOutput(aout)
        s
    }

    // reads the current framebuffer as RGBA pixels
    private fun getGLPixels(): IntArray {
        val intArray = IntArray(width * height)
        val intBuffer = IntBuffer.wrap(intArray)
        intBuffer.position(0)
        // Needs a current GL context on the calling thread. Rows arrive bottom-up, which does not
        // change the counts.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, intBuffer)
        return intArray
    }

    /**
     * Every getHistogram call overwrites and returns this same array. Counts are laid out as bin *
     * 4 + channel, so level 10 of channel 0 is at index 40.
     */
    private val histogram = IntArray(COLOR_DEPTH * CHANNELS)

    fun getHistogram(): IntArray {
        ain.copyFromUnchecked(getGLPixels())
        histogramScript.forEach(ain)
        aout.copyTo(histogram)
        return histogram
    }

    fun onDestroy() {
        ain.safe { destroy() }
        aout.safe { destroy() }
        histogramScript.safe { destroy() }
        rs.safe { destroy() }
    }

    /**
     * Returns any thrown exception instead of propagating it, so one failing destroy does not stop
     * the later ones.
     */
    private fun <T> T.safe(block: T.() -> Unit): Throwable? = kotlin.runCatching { block(this) }.exceptionOrNull()

}
