/*
 * Runs a five-step mesh-warp tutorial. createAnimationSet chains five calls to animate, and each
 * pairs a pointer drag with a morph of imageViewMesh from one mesh to the next. Each step starts
 * from the mesh the previous step ended on, and the chain finishes with animateShowOrig.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import com.torvirex.Camly.R

class TutorialMeshLinearActivity: TutorialMeshActivity {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)
    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context,
            cancelable, cancelListener)

    /**
     * Constant key, distinct from the radial and pixelization keys in these files.
     */
    override fun settingsValueKey() = "KEY_MESH_LINEAR_TUTORIAL_SHOWED"

    /**
     * As a getter, this builds a new list on every read; its five entries match the five mesh
     * indices read below.
     */
    override val tripleFiles: List<Int> get() = arrayListOf(
            R.raw.mesh_linear_1,
            R.raw.mesh_linear_2,
            R.raw.mesh_linear_3,
            R.raw.mesh_linear_4,
            R.raw.mesh_linear_5)

    /**
     * Plays four phases in order: scale down, a 500 ms drag and mesh morph run together, scale up,
     * then a zero-duration jump of the pointer to (-1, -1), outside the 0 to 1 coordinates used
     * for the drags.
     */
    fun animate(fromPoint: PointF, toPoint: PointF, fromMesh: FloatArray, toMesh: FloatArray): AnimatorSet {
        val set = AnimatorSet()

        set.playSequentially(
                animationScaleDown(),
                AnimatorSet().apply {
                    playTogether(
                            animationMove(arrayOf(fromPoint, toPoint), 500),
                            ObjectAnimator.ofFloat(imageViewMesh,
                                    "progress", 0f, 1f)
                                    .apply {
                                        duration = 500
                                        // Copies the meshes so the view never holds the caller's
                                        // arrays, which the next step reuses as its start mesh,
                                        // and resets progress to 0.
                                        addListener(AnimListenerStart {
                                            imageViewMesh.meshFrom = fromMesh.copyOf()
                                            imageViewMesh.meshTo = toMesh.copyOf()
                                            imageViewMesh.progress = 0f
                                        })
                                        // Sets progress to exactly 1 so the view rests on the
                                        // target mesh.
                                        addListener(AnimListener {
                                            imageViewMesh.progress = 1f
                                        })
                                    })
                },
                animationScaleUp(),
                animationMove(arrayOf(PointF(-1f, -1f), PointF(-1f, -1f)), 0))
        return set
    }

    override protected fun createAnimationSet(meshStart: FloatArray, meshs: List<FloatArray>): AnimatorSet {
        val set = AnimatorSet()
        // Step one goes from meshStart to meshs[0], step two from meshs[0] to meshs[1], and so on;
        // for example, the first drag moves x from 0.772 to 0.675 at y 0.700. A list with fewer
        // than five meshes throws IndexOutOfBoundsException.
        set.playSequentially(
                animate(PointF(0.772f, 0.700f), PointF(0.675f, 0.700f),
                        meshStart, meshs[0]),
                animate(PointF(0.234f, 0.700f), PointF(0.314f, 0.700f),
                        meshs[0], meshs[1]),
                animate(PointF(0.500f, 0.873f), PointF(0.500f, 0.795f),
                        meshs[1], meshs[2]),
                animate(PointF(0.470f, 0.582f), PointF(0.572f, 0.582f),
                        meshs[2], meshs[3]),
                animate(PointF(0.690f, 0.590f), PointF(0.610f, 0.590f),
                        meshs[3], meshs[4]),
                animateShowOrig()
        )
        return set
    }
}
