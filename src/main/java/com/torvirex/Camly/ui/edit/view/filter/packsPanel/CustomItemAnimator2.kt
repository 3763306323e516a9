package com.torvirex.Camly.ui.edit.view.filter.packsPanel

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * While a pack opens or closes (setLastAnimatedObject names the pack), its filter rows slide out
 * from under the pack's header and back into it; other changes animate as DefaultItemAnimator does.
 */
class CustomItemAnimator2 : DefaultItemAnimator() {
    private var recyclerView: RecyclerView? = null
    private var lastAnimatedObject: Any? = null

    fun setRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    fun setLastAnimatedObject(item: Any?) {
        lastAnimatedObject = item
    }

    /** The left edge of the toggled pack's header, or null when it is not on screen. */
    private fun headerLeft(): Float? {
        val item = lastAnimatedObject ?: return null
        val index = (recyclerView?.adapter as? PacksAdapter)?.indexOf(item) ?: return null
        return recyclerView?.findViewHolderForAdapterPosition(index)?.itemView?.left?.toFloat()
    }

    override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
        val left = headerLeft() ?: return super.animateAdd(holder)
        val view = holder.itemView
        view.translationX = left - view.left
        view.alpha = 0f
        dispatchAddStarting(holder)
        view.animate().translationX(0f).alpha(1f).setDuration(addDuration).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.animate().setListener(null)
                view.translationX = 0f
                view.alpha = 1f
                dispatchAddFinished(holder)
            }
        }).start()
        return true
    }

    override fun animateRemove(holder: RecyclerView.ViewHolder): Boolean {
        val left = headerLeft() ?: return super.animateRemove(holder)
        val view = holder.itemView
        dispatchRemoveStarting(holder)
        view.animate().translationX(left - view.left).alpha(0f).setDuration(removeDuration).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.animate().setListener(null)
                view.translationX = 0f
                view.alpha = 1f
                dispatchRemoveFinished(holder)
            }
        }).start()
        return true
    }

    /** The pack is named for one layout pass only. */
    override fun runPendingAnimations() {
        super.runPendingAnimations()
        lastAnimatedObject = null
    }
}
