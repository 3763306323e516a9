/*
 * Contract for sharing an image-pick animation's state: read-only flag queries, a settable display
 * action, a register-callback and fire-event pair for each event, and getTargetRect, which maps a
 * bitmap rectangle to a target rectangle or null.
 */
package com.torvirex.Camly.ui.picker

import android.content.Intent
import android.graphics.RectF

interface IAnimationData {

    fun isImagePicked(): Boolean

    fun isAnimationEnded(): Boolean

    fun isCloseAnimationStart(): Boolean

    fun isImageLoadedByBack(): Boolean

    fun setDisplayAction(displayAction: (() -> Unit)?)

    fun getDisplayAction(): (() -> Unit)?

    fun addBroadcastOnImagePick(action: (uri: String?, intent: Intent?, rotation: Int?) -> Unit)

    fun onImagePick(uri: String?, intent: Intent?, rotation: Int?)

    fun addBroadcastOnImageLoadedByBack(action: () -> Unit)

    fun onImageLoadedByBack()

    fun addBroadcastOnAnimationEnd(action: () -> Unit)

    fun onAnimationEnd()

    fun addBroadcastOnCloseAnimationStart(action: () -> Unit)

    fun onCloseAnimationStart()

    fun getTargetRect(bitmapRect: RectF?): RectF?
}
