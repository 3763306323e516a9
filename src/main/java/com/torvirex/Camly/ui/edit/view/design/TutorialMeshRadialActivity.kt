/*
 * Runs a three-step radial mesh tutorial in which each step shows a tap gesture at a fixed point
 * alongside a one-second morph of imageViewMesh. createAnimationSet plays the three steps one
 * after another and ends with animateShowOrig. The morphs go from meshStart to meshs[0], then from
 * meshs[0] to meshs[1], then from meshs[1] to meshs[2]. The list must therefore hold at least
 * three meshes, as many as tripleFiles names.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.graphics.PointF
import com.torvirex.Camly.R

class TutorialMeshRadialActivity: TutorialMeshActivity {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)
    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context,
            cancelable, cancelListener)

    /**
     * Constant key, distinct from the linear and pixelization keys in these files.
     */
    override fun settingsValueKey() = "KEY_MESH_RADIAL_TUTORIAL_SHOWED"

    /**
     * As a getter, each read builds a new list; its three entries line up with the three morphs
     * below.
     */
    override val tripleFiles: List<Int> get() = arrayListOf(
            R.raw.mesh_1513068912433_uid_455e9c4a2a98b4a219e2324fbf1afdc5_id_0,
            R.raw.mesh_1513069005537_uid_455e9c4a2a98b4a219e2324fbf1afdc5_id_1,
            R.raw.mesh_1513069038899_uid_455e9c4a2a98b4a219e2324fbf1afdc5_id_2)

    override protected fun createAnimationSet(meshStart: FloatArray, meshs: List<FloatArray>): AnimatorSet {
        val set = AnimatorSet()
        // The three stage blocks differ only in tap point and mesh pair; the tap points are
        // (0.577, 0.586), (0.322, 0.699) and (0.713, 0.703).
        set.playSequentially(
                AnimatorSet().apply {
                    // The tap sequence and the morph start together, and the stage ends only when
                    // both have finished, so it lasts at least the 1000 ms of the morph.
                    playTogether(
                            AnimatorSet().apply {
                                // A zero-duration move places the pointer on the tap point and two
                                // animationClick calls follow. A final zero-duration move then
                                // sends the pointer to (-1, -1), outside the 0 to 1 coordinates
                                // used for tap points.
                                playSequentially(
                                        animationMove(arrayOf(PointF(0.577f, 0.586f),
                                            PointF(0.577f, 0.586f)), 0),
                                        animationClick(),
                                        animationClick(),
                                        animationMove(arrayOf(PointF(-1f, -1f), PointF(-1f, -1f)), 0)
                                )
                            },
                            ObjectAnimator.ofFloat(imageViewMesh,
                                    "progress", 0f, 1f)
                                    .apply {
                                        duration = 1000
                                        // Loads copies of both meshes so the view never edits
                                        // meshStart or the list entries, which later stages reuse,
                                        // and restarts progress from 0.
                                        addListener(AnimListenerStart {
                                            imageViewMesh.meshFrom = meshStart.copyOf()
                                            imageViewMesh.meshTo = meshs[0].copyOf()
                                            imageViewMesh.progress = 0f
                                        })
                                        // Sets progress to exactly 1 so the view rests on the
                                        // target mesh.
                                        addListener(AnimListener {
                                            imageViewMesh.progress = 1f
                                        })
                                    })
                },
                AnimatorSet().apply {
                    playTogether(
                            AnimatorSet().apply {
                                playSequentially(
                                        animationMove(arrayOf(PointF(0.322f, 0.699f),
                                                PointF(0.322f, 0.699f)), 0),
                                        animationClick(),
                                        animationClick(),
                                        animationMove(arrayOf(PointF(-1f, -1f), PointF(-1f, -1f)), 0)
                                )
                            },
                            ObjectAnimator.ofFloat(imageViewMesh,
                                    "progress", 0f, 1f)
                                    .apply {
                                        duration = 1000
                                        addListener(AnimListenerStart {
                                            // The second stage morphs from meshs[0], the target of
                                            // the first stage, to meshs[1].
                                            imageViewMesh.meshFrom = meshs[0].copyOf()
                                            imageViewMesh.meshTo = meshs[1].copyOf()
                                            imageViewMesh.progress = 0f
                                        })
                                        addListener(AnimListener {
                                            imageViewMesh.progress = 1f
                                        })
                                    })
                },
                AnimatorSet().apply {
                    playTogether(
                            AnimatorSet().apply {
                                playSequentially(
                                        animationMove(arrayOf(PointF(0.713f, 0.703f),
                                                PointF(0.713f, 0.703f)), 0),
                                        animationClick(),
                                        animationClick(),
                                        animationMove(arrayOf(PointF(-1f, -1f), PointF(-1f, -1f)), 0)
                                )
                            },
                            ObjectAnimator.ofFloat(imageViewMesh,
                                    "progress", 0f, 1f)
                                    .apply {
                                        duration = 1000
                                        addListener(AnimListenerStart {
                                            // The third stage morphs from meshs[1] to meshs[2];
                                            // meshs[2] is the highest index read.
                                            imageViewMesh.meshFrom = meshs[1].copyOf()
                                            imageViewMesh.meshTo = meshs[2].copyOf()
                                            imageViewMesh.progress = 0f
                                        })
                                        addListener(AnimListener {
                                            imageViewMesh.progress = 1f
                                        })
                                    })
                },
                animateShowOrig()
        )
        return set
    }
}
