/*
 * Dims the screen behind the floating image of FloatingView and keeps drawing the image after the
 * animation reaches 1. Each constructor registers a resume listener on the hosting BaseActivity
 * that resets progress to 0, which hides the view when the activity resumes.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.utils.Utils

class FloatingViewFast : FloatingView {

    constructor(context: Context?) : super(context) {
        (Utils.getBaseActivity(this.context) as? BaseActivity)?.addOnActivityResumeListener {
            // Setting progress to 0 runs animationUpdate, which sets state to animate, so state is
            // set back to none afterwards.
            animationProgressOpen = 0f
            state = State.none
        }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        (Utils.getBaseActivity(this.context) as? BaseActivity)?.addOnActivityResumeListener {
            animationProgressOpen = 0f
            state = State.none
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        (Utils.getBaseActivity(this.context) as? BaseActivity)?.addOnActivityResumeListener {
            animationProgressOpen = 0f
            state = State.none
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        (Utils.getBaseActivity(this.context) as? BaseActivity)?.addOnActivityResumeListener {
            animationProgressOpen = 0f
            state = State.none
        }
    }

    override fun onDraw(canvas: Canvas?) {
        if (animationProgressOpen == 0f) {
            return
        }
        // Forcing animate overrides the base rule that hides the view at progress 1, so the final
        // frame stays visible; only progress 0 draws nothing.
        state = State.animate
        // Backdrop opacity follows progress over a dark grey; for example, 0.5 gives alpha 127.
        canvas?.drawColor(Color.argb((animationProgressOpen * 255).toInt(), 35, 35, 35))

        super.onDraw(canvas)
    }
}
