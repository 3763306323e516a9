/*
 * Toggles the preview's title and bottom panels on a confirmed single tap. It flips the preview's
 * isOpen flag and animates both panels from where they are to their new rest position: off screen
 * by their own height when closed, 0 when open. It uses the preview's duration and an overshoot
 * interpolator.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.animation.OvershootInterpolator
import com.torvirex.Camly.utils.view.TextViewPlus
import com.torvirex.camlycore.R
import com.google.android.material.circularreveal.CircularRevealLinearLayout

/**
 * Holds the preview it drives. A confirmed single tap fires only when no second tap follows, so
 * double taps do not toggle the panels.
 */
class PanelsHideGestureListener(private val preview: GalleryPreview) : GestureDetector.SimpleOnGestureListener() {

    override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
        // Flipped first, so the preview's fling code already sees the new state while the panels
        // are still moving.
        preview.isOpen = !preview.isOpen

        val open = preview.isOpen
        val animationDelay = EventOnEditScreenClose.ANIMATION_DELAY

        val top: Float = if (!open) -preview.findViewById<TextViewPlus>(R.id.previewTitleView).height.toFloat() else 0f
        val bot: Float = if (!open) preview.findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).height.toFloat() else 0f

        val animatorSet = AnimatorSet()
        animatorSet.duration = animationDelay
        animatorSet.interpolator = OvershootInterpolator(1f)
        animatorSet.playTogether(arrayListOf<Animator?>(
                ObjectAnimator.ofFloat(preview.findViewById<TextViewPlus>(R.id.previewTitleView), "translationY", preview.findViewById<TextViewPlus>(R.id.previewTitleView).translationY, top),
                ObjectAnimator.ofFloat(preview.findViewById<CircularRevealLinearLayout>(R.id.previewBottomView), "translationY", preview.findViewById<CircularRevealLinearLayout>(R.id.previewBottomView).translationY, bot)
        ).filterNotNull())
        animatorSet.start()

        // Returns true to report that the tap was handled.
        return true
    }
}
