/*
 * Shows or hides one sub-panel view, either at once or with a slide animation, and keeps an
 * AtomicBoolean of the state it last asked for. The view is fetched from the provider on every
 * call, so a null view makes the animated toggle do nothing, while the force methods still update
 * the flag. The flag flips as soon as an animation starts, but the hiding view turns GONE only
 * when its animation ends, so isVisibleVaraible and isVisible can disagree meanwhile.
 */
package com.torvirex.Camly.ui.edit.view.filter

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.torvirex.Camly.R
import com.torvirex.Camly.utils.view.SimpleAnimationListener
import java.util.concurrent.atomic.AtomicBoolean

class SubPanaelAnimationController(private val viewProvider: () -> View?) {

    /**
     * Intended visibility, not the view's real one; false unless the secondary constructor sets
     * it.
     */
    private val isVisibleFlag = AtomicBoolean(false)

    constructor(viewProvider: () -> View?, isVisibleFlag: Boolean) : this(viewProvider) {
        this.isVisibleFlag.set(isVisibleFlag)
    }

    fun getView(): View? = viewProvider.invoke()

    fun showForce() {
        isVisibleFlag.set(true)
        val view = viewProvider.invoke()
        view?.clearAnimation()
        view?.visibility = View.VISIBLE
    }

    fun hideForce() {
        isVisibleFlag.set(false)
        viewProvider.invoke()?.visibility = View.GONE
    }

    private fun switchSubPanel(view: View?, isVisibleFlag: AtomicBoolean) {
        if (view != null) {
            // Stops any slide still running, so a quick second toggle starts its animation from
            // the view's current state.
            view.clearAnimation()

            // A true flag means the panel counts as shown, so this branch hides it: the view stays
            // VISIBLE while down_fast plays and becomes GONE only in onAnimationEnd.
            if (isVisibleFlag.get()) {
                view.visibility = View.VISIBLE
                val animation =
                    AnimationUtils.loadAnimation(view.context, R.anim.down_fast)
                animation.setAnimationListener(object : SimpleAnimationListener() {
                    override fun onAnimationEnd(animationHistoryPanel: Animation) {
                        view.visibility = View.GONE
                    }
                })
                view.startAnimation(animation)

                isVisibleFlag.set(false)
            } else {
                view.visibility = View.VISIBLE
                val animation =
                    AnimationUtils.loadAnimation(view.context, R.anim.up_fast)
                animation.setAnimationListener(object : SimpleAnimationListener() {
                    override fun onAnimationEnd(animationHistoryPanel: Animation) {
                        view.visibility = View.VISIBLE

                    }
                })
                view.startAnimation(animation)

                isVisibleFlag.set(true)
            }
        }
    }

    fun switchSubPanel() {
        switchSubPanel(getView(), isVisibleFlag)
    }

    fun isVisible(): Boolean {
        return viewProvider.invoke()?.visibility == View.VISIBLE
    }

    fun isVisibleVaraible(): Boolean {
        return isVisibleFlag.get()
    }

}
