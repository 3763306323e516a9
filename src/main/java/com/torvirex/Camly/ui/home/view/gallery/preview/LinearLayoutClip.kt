/*
 * A ClipLinearLayout subclass that sets the inherited roundSize to 4f in each of its four
 * constructors, so it gets the same value however it is created.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

import android.content.Context
import android.util.AttributeSet

import com.torvirex.Camly.utils.view.ClipLinearLayout

class LinearLayoutClip : ClipLinearLayout {
    constructor(context: Context?) : super(context) {
        this.roundSize = 4f
    }

    /**
     * This body runs after the superclass constructor, so any roundSize that constructor set from
     * attrs is replaced with 4f.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.roundSize = 4f
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.roundSize = 4f
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.roundSize = 4f
    }
}
