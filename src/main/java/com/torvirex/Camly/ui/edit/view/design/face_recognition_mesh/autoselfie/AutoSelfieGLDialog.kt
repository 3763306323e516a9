package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.animation.Animator
import android.os.Build
import android.view.ViewPropertyAnimator
import android.widget.ProgressBar
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.SimpleAnimationListener

fun ViewPropertyAnimator?.onlyOnEndListener(onEnd: (() -> Unit)?): ViewPropertyAnimator? = also {
	it?.setListener(object : SimpleAnimationListener() {
		override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
			onEnd?.invoke()
		}
	})
}

fun ProgressBar.setProgressAnimate(percent: Float?) {
	if (percent == null) return
	// setProgress with animation exists only from API 24 (N). Older devices jump straight to the
	// value.
	if (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
		// For example, percent 0.5 with max 100 gives 50, and fractions are truncated.
		setProgress((percent * max).toInt(), true)
	} else {
		progress = (percent * max).toInt()
	}
}
