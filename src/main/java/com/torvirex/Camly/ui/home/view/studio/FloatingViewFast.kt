/*
 * A FloatingView that also dims the area behind the floating bitmap and keeps drawing once fully
 * open. Every constructor registers a resume listener, when the host is a BaseActivity, that
 * returns the view to closed.
 */
package com.torvirex.Camly.ui.home.view.studio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet

import com.torvirex.Camly.ui.BaseActivity
import com.torvirex.Camly.utils.Utils

class FloatingViewFast : FloatingView {
  constructor(context: Context?) : super(context) {
    (Utils.getBaseActivity(this.context) as? BaseActivity?)?.addOnActivityResumeListener {
      // Setting progress runs animationUpdate, which sets state to animate, so state = none has to
      // come after it.
      animationProgressOpen = 0f
      state = State.none
    }
  }

  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
    (Utils.getBaseActivity(this.context) as? BaseActivity?)?.addOnActivityResumeListener {
      animationProgressOpen = 0f
      state = State.none
    }
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    (Utils.getBaseActivity(this.context) as? BaseActivity?)?.addOnActivityResumeListener {
      animationProgressOpen = 0f
      state = State.none
    }
  }

  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    (Utils.getBaseActivity(this.context) as? BaseActivity?)?.addOnActivityResumeListener {
      animationProgressOpen = 0f
      state = State.none
    }
  }



  override fun onDraw(canvas: Canvas?) {
    if (animationProgressOpen == 0f) {
      return
    }
    // Forcing animate lets the superclass draw even at progress 1, where animationUpdate had set
    // none.
    state = State.animate

    // The backdrop alpha tracks progress, so 0.5 gives 127.
    canvas?.drawColor(Color.argb((255*animationProgressOpen).toInt(), 35, 35, 35))

    super.onDraw(canvas)
  }
}
