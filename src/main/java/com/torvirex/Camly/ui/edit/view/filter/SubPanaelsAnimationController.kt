/*
 * Keeps a group of sub-panels, each wrapped in its own SubPanaelAnimationController by addView.
 * showPanel splits the group into the controller holding the given view and all the others, then
 * hides every other one without animation.
 */
package com.torvirex.Camly.ui.edit.view.filter

import android.view.View

class SubPanaelsAnimationController {

    private val controllers = mutableListOf<SubPanaelAnimationController>()

    fun addView(viewProvider: () -> View?) {
        controllers.add(SubPanaelAnimationController(viewProvider))
    }

    fun addView(viewProvider: () -> View?, isVisibleFlag: Boolean) {
        controllers.add(SubPanaelAnimationController(viewProvider, isVisibleFlag))
    }

    fun isSamePanelVisible(): Boolean {
        return controllers.firstOrNull { it.isVisibleVaraible() } != null
    }

    fun showPanel(view: View) {
        var oldCurrent: SubPanaelAnimationController? = null
        val oldShow = mutableListOf<SubPanaelAnimationController>()

        controllers.forEach {
            // Matching is by reference; if no controller holds this view, only the hiding of the
            // others happens.
            if (it.getView() === view) {
                oldCurrent = it

            } else {
                oldShow.add(it)
            }
        }

        // If another panel is really on screen, the target appears at once. Otherwise it toggles
        // with animation, so asking again for an open panel closes it.
        if (isVisibleSame(oldShow)) {
            oldCurrent?.showForce()
        } else {
            oldCurrent?.switchSubPanel()
        }

        hideForce(oldShow)
    }

    private fun hideForce(controllers: List<SubPanaelAnimationController>) {
        controllers.forEach {
            it.hideForce()
        }
    }

    private fun isVisibleSame(controllers: List<SubPanaelAnimationController>): Boolean {
        return controllers.firstOrNull { it.isVisible() } != null
    }

}
