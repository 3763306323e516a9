/*
 * Plays a looping-free, seven-second mesh-warp demo inside a tutorial view. onCreate stacks an
 * ImageViewMesh2 under the tutorial image and forwards touches to it. A background thread parses
 * three JSON float arrays from raw resources, builds a flat 101x101 grid and scales every array to
 * the bitmap's pixel size. createAnimationSet then chains three one-second morphs (grid to mesh 0,
 * 0 to 1, 1 to 2) and four one-second showOrigFloat holds, and the set is started on the main
 * looper.
 */
package com.torvirex.Camly.ui.edit.view.design

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.torvirex.Camly.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

open class TutorialMeshActivity : TutorialBaseActivity {

    lateinit var imageViewMesh: ImageViewMesh2

    constructor(context: Context?) : super(context)
    constructor(context: Context?, themeResId: Int) : super(context, themeResId)
    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(context, cancelable, cancelListener)

    /**
     * Key handed to the base class through this override; subclasses with their own meshes can
     * return a different one.
     */
    override fun settingsValueKey(): String {
        return "KEY_MESH1_TUTORIAL_SHOWED"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        safe {
            // The tutorial image is brought to the front below, so it receives touches first; the
            // result of the mesh view's onTouchEvent is returned as the consumed flag.
            imageViewTutorial.setOnTouchListener { v, event ->
                imageViewMesh.onTouchEvent(event)
            }

            // The mesh view joins the tutorial image's parent at full width and wrapped height; if
            // that parent is not a ViewGroup the view is created but never attached.
            val linearLayout = imageViewTutorial?.parent as? ViewGroup
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            imageViewMesh = ImageViewMesh2(context)
            imageViewMesh.setAdjustViewBounds(true)
            imageViewMesh.scaleType = ImageView.ScaleType.FIT_CENTER
            linearLayout?.addView(imageViewMesh, lp)
            imageViewMesh.setImageResource(R.drawable.edit_retouch_tutorial_mesh_before)

            // Both tutorial layers get the empty drawable so the tutorial view sits above the mesh
            // view without hiding it, and originalView is then raised above both.
            imageViewTutorial.setImageResource(R.drawable.edit_retouch_tutorial_empty)
            imageViewTutorial.setFrontImage(R.drawable.edit_retouch_tutorial_empty)
            imageViewTutorial.bringToFront()

            originalView.bringToFront()

            // Resource reading and JSON parsing run off the main thread; animators need a Looper
            // thread, so only the start call is posted back to the main looper.
            Thread(Runnable {
                val files = tripleFiles.map {
                    return@map context.resources.openRawResource(it).bufferedReader().use { reader -> reader.readText() }
                }
                // Each resource must hold a single JSON number array; these are scaled with the
                // same even-x, odd-y rule as the grid.
                val itemsArrType = object : TypeToken<FloatArray>() {}.type
                var meshes = files.map { Gson().fromJson<FloatArray>(it, itemsArrType) }

                // Normalized 101x101 grid of (x, y) points
                val meshStart = FloatArray(20402)
                // Row-major, interleaved x then y: point (mx=0, my=1) lands at offset 202 as (0,
                // 0.01).
                var offset = 0
                for (my in 0..100) {
                    val y = my.toFloat() / 100
                    for (mx in 0..100) {
                        meshStart[offset + 0] = mx.toFloat() / 100
                        meshStart[offset + 1] = y
                        offset += 2
                    }
                }

                (imageViewMesh.drawable as? BitmapDrawable)?.bitmap?.let { bitmap ->
                    // Scales normalized coordinates to the bitmap size (even indices x, odd indices y)
                    val scaleFunc = { i: Int -> if (i % 2 == 0) bitmap.width.toFloat() else bitmap.height.toFloat() }
                    // Scales in place; i and k are the same index. For a 500x400 bitmap, index 203
                    // holds 0.01 and becomes 4.
                    val calcMesh = { mesh: FloatArray ->
                        for ((i, k) in mesh.indices.withIndex()) {
                            mesh[i] = mesh[k] * scaleFunc(i)
                        }
                    }

                    // If the drawable is not a BitmapDrawable, nothing is scaled and mesh is left
                    // unset, yet the animation still runs on the normalized values.
                    meshes.forEach(calcMesh)

                    calcMesh(meshStart)

                    imageViewMesh.mesh = meshStart.copyOf()
                }

                val animatorSet = createAnimationSet(meshStart, meshes)
                Handler(Looper.getMainLooper()).post { animatorSet.start() }

            }).start()
        }

    }

    /**
     * createAnimationSet reads indices 0 to 2, so an override must supply at least three
     * resources.
     */
    protected open val tripleFiles: List<Int>
        get() = arrayListOf(
                R.raw.mesh_1513068912433_uid_455e9c4a2a98b4a219e2324fbf1afdc5_id_0,
                R.raw.mesh_1513069005537_uid_455e9c4a2a98b4a219e2324fbf1afdc5_id_1,
                R.raw.mesh_1513069038899_uid_455e9c4a2a98b4a219e2324fbf1afdc5_id_2)


    protected open fun createAnimationSet(meshStart: FloatArray, meshs: List<FloatArray>): AnimatorSet {
        val animatorSet = AnimatorSet()

        val meshAnim = ObjectAnimator.ofFloat(imageViewMesh, "progress", 0f, 1f)
        meshAnim.duration = 1000
        meshAnim.addListener(AnimListenerStart {
            // Copies keep the view off the arrays the next segment reads, since meshs[0] is the
            // target here and the source of meshAnim2.
            imageViewMesh.meshFrom = meshStart.copyOf()
            imageViewMesh.meshTo = meshs[0].copyOf()

            imageViewMesh.progress = 0f
        })

        meshAnim.addListener(AnimListener {
            imageViewMesh.progress = 1f
        })

        val meshAnim2 = ObjectAnimator.ofFloat(imageViewMesh, "progress", 0f, 1f)
        meshAnim2.duration = 1000
        meshAnim2.addListener(AnimListenerStart {
            imageViewMesh.meshFrom = meshs[0].copyOf()
            imageViewMesh.meshTo = meshs[1].copyOf()

            imageViewMesh.progress = 0f
        })

        meshAnim2.addListener(AnimListener {
            imageViewMesh.progress = 1f
        })


        val meshAnim3 = ObjectAnimator.ofFloat(imageViewMesh, "progress", 0f, 1f)
        meshAnim3.duration = 1000
        meshAnim3.addListener(AnimListenerStart {
            imageViewMesh.meshFrom = meshs[1].copyOf()
            imageViewMesh.meshTo = meshs[2].copyOf()

            imageViewMesh.progress = 0f
        })

        meshAnim3.addListener(AnimListener {
            imageViewMesh.progress = 1f
        })

        // The three morphs run back to back, then the holds from animateShowOrig, for 7000 ms in
        // total.
        animatorSet.playSequentially(meshAnim, meshAnim2, meshAnim3, animateShowOrig())

        return animatorSet

    }

    protected fun animateShowOrig(): AnimatorSet {
        val showOrigAnim = AnimatorSet()

        // Each animator keeps showOrigFloat fixed at one value for a second, alternating 1, 0, 1,
        // 0.
        showOrigAnim.playSequentially(
                ObjectAnimator.ofFloat(imageViewMesh, "showOrigFloat", 1f, 1f).apply { duration = 1000 },
                ObjectAnimator.ofFloat(imageViewMesh, "showOrigFloat", 0f, 0f).apply { duration = 1000 },

                ObjectAnimator.ofFloat(imageViewMesh, "showOrigFloat", 1f, 1f).apply { duration = 1000 },
                ObjectAnimator.ofFloat(imageViewMesh, "showOrigFloat", 0f, 0f).apply { duration = 1000 }
        )

        return showOrigAnim
    }

}
