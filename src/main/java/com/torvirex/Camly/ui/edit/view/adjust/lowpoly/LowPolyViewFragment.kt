/*
 * Adjust view that renders a low-poly version of the current bitmap through an alpha-blend GPU
 * filter. setBitmap detects faces on a background thread, gets triangles from LowPolyHelper, draws
 * them onto a mutable copy, then on the main thread gives that copy to the filter and requests a
 * render. isGenerate allows one generation at a time, and applyFilterChild attaches the latest
 * triangles to the returned AdjustAction.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lowpoly

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import com.torvirex.Camly.BaseApplication
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment
import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.toList
import com.torvirex.Camly.ui.edit.view.design.safe
import com.torvirex.Camly.utils.Utils
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.FaceDetector
import jp.co.cyberagent.android.gpuimage.GPUImageAlphaBlendFilter

class LowPolyViewFragment : BasePercentViewFragment {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    var bitmapLowPoly: Bitmap? = null
    var isGenerate = false

    var filter: GPUImageAlphaBlendFilter? = GPUImageAlphaBlendFilter(1.0f)

    var triangleObjects: List<TriangleLowPoly> = ArrayList()

    override fun applyFilterChild(): AdjustAction {
        // maps the seek bar percent [0, 1] to [-1, 1]
        val seekBarProgress = (seekBar.percent * 2.0 - 1.0)
        val action = AdjustAction("lowpoly", seekBarProgress, context)

        // Hands the generated triangles to the first effect, if there is one, so the action
        // carries the same geometry; before any generation finishes the list is still empty.
        action.filter?.effects?.get(0)?.lowPolyTriangles = triangleObjects

        return action
    }

    override fun getScreenTitleForTrack(): String {
        return "android.camly.ui.edit.LowPoly"
    }

    override fun init() {
        super.init()

        setTitle(R.string.edit_tool_lights_lowpoly)

        // Starts at the midpoint, which applyFilterChild maps to a value of 0.
        seekBar.percent = 0.5
    }

    override fun setBitmap(bitmap: Bitmap?) {
        super.setBitmap(bitmap)

        if (bitmap == null || bitmap.isRecycled) return

        // Ignores new bitmaps while a generation is in flight; the flag is cleared only inside the
        // main-thread post below.
        if (!isGenerate) {
            isGenerate = true
            Thread(Runnable {
                val detector = FaceDetector.Builder(BaseApplication.getInstance())
                        .setTrackingEnabled(false)
                        .setClassificationType(FaceDetector.NO_CLASSIFICATIONS)
                        .setLandmarkType(FaceDetector.NO_LANDMARKS)
                        .setProminentFaceOnly(false)
                        .setMode(FaceDetector.FAST_MODE)
                        .build()
                val frame = Frame.Builder().setBitmap(bitmap).build()
                val detectedFaces = detector.detect(frame)
                // Released right after detect, since a new detector is built for every generation.
                detector.release()
                val listDetectedFaces = detectedFaces.toList()

                // Recycles the previous low-poly bitmap before bitmapLowPoly is reassigned below.
                bitmapLowPoly?.recycle()
                triangleObjects = LowPolyHelper().getTriangles01(listDetectedFaces, bitmap, context)

                // Draws on a mutable ARGB_8888 copy so the incoming bitmap itself stays unchanged.
                val bmpMono = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                LowPolyHelper().drawTriangles01(bmpMono, triangleObjects)

                bitmapLowPoly = bmpMono

                // Filter and render updates run on the main looper.
                Handler(Looper.getMainLooper()).post {
                    safe {
                        filter?.setBitmap(bmpMono)
                        gpuImage?.requestRender()

                        isGenerate = false
                    }
                }
            }).start()
        }
    }

    override fun updatePercentage(percentage: Float) {
        if (gpuImage == null || filter == null) return

        gpuImage.setFilter(filter)

        Utils.clampFloat(percentage, 0.00001f, 0.9999f)
    }
}
