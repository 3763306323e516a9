package com.torvirex.Camly.ui.picker

import android.view.View

/**
 * The lambda delays reading the view's screen rect. A null view yields null.
 */
open class AnimationData(val view: View?, scaleType: ScaleType = ScaleType.CENTER_CROP) : AnimationDataRect({
    view?.getViewRectOnScreen()
}, scaleType)
