/*
 * Manages one child view inside the activity's header FrameLayout: each setHeaderLayout call first
 * removes the view this controller last added, then attaches either a freshly inflated layout or a
 * supplied view and remembers it for the next removal.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.torvirex.Camly.ui.edit.EditActivity

class HeaderLayoutController(val activity: EditActivity) {
    val headerLayout: FrameLayout

    init {
        headerLayout = activity.headerLayout
    }

    var view: View? = null

    fun removeFromHeaderLayout() = view?.let {
        headerLayout.removeView(it)
    }

    fun setHeaderLayout(layout: Int): View {
        removeFromHeaderLayout()

        val inflatedView = LayoutInflater.from(activity)
            .inflate(layout, headerLayout, false)
        view = inflatedView

        headerLayout.addView(inflatedView)

        return inflatedView
    }

    fun setHeaderLayout(view: View): View {
        removeFromHeaderLayout()

        (view.parent as? ViewGroup)?.removeView(view)
        this.view = view

        headerLayout.addView(view)

        return view
    }
}
