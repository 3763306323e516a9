/*
 * Tracks the progress of an image-pick animation as four boolean flags, each paired with a list of
 * callbacks. Every on* event method first raises its flag through the matching open setter and
 * then runs that event's callbacks in the order they were added, so the callbacks already see the
 * flag as true. A flag only goes back to false through a direct setter call. getTargetRect turns a
 * bitmap rectangle into the rectangle to animate toward, reading the viewport through the supplied
 * getter on every call and choosing the result by the scale type.
 */
package com.torvirex.Camly.ui.picker

import android.content.Intent
import android.graphics.RectF
import com.torvirex.Camly.utils.Utils

/**
 * viewPortRectGetter may return null and scaleType may be null; either one makes getTargetRect
 * return null.
 */
open class AnimationDataRect(
    val viewPortRectGetter: () -> RectF?,
    val scaleType: ScaleType? = ScaleType.CENTER_CROP
) : IAnimationData {

    private var isImagePicked = false
    override fun isImagePicked(): Boolean {
        return isImagePicked
    }

    /**
     * The on* methods call these setters, so a subclass override sees every flag change that an
     * event makes.
     */
    open fun setImagePicked(isImagePicked: Boolean) {
        this.isImagePicked = isImagePicked
    }

    private var isImageLoadedByBack = false
    override fun isImageLoadedByBack(): Boolean {
        return isImageLoadedByBack
    }

    open fun setImageLoadedByBack(isImageLoadedByBack: Boolean) {
        this.isImageLoadedByBack = isImageLoadedByBack
    }

    private var isAnimationEnd = false
    override fun isAnimationEnded(): Boolean {
        return isAnimationEnd
    }

    open fun setAnimationEnded(isAnimationEnd: Boolean) {
        this.isAnimationEnd = isAnimationEnd
    }

    private var isCloseAnimationStart = false
    override fun isCloseAnimationStart(): Boolean {
        return isCloseAnimationStart
    }

    open fun setCloseAnimationStart(isCloseAnimationStart: Boolean) {
        this.isCloseAnimationStart = isCloseAnimationStart
    }

    private var displayAction: (() -> Unit)? = null
    override fun setDisplayAction(displayAction: (() -> Unit)?) {
        this.displayAction = displayAction
    }

    override fun getDisplayAction(): (() -> Unit)? {
        return this.displayAction
    }

    /**
     * Nothing in this class removes a callback, and adding the same lambda twice makes it run
     * twice for each event.
     */
    private val broadcastOnImagePick = ArrayList<(uri: String?, intent: Intent?, rotation: Int?) -> Unit>()
    override fun addBroadcastOnImagePick(action: (uri: String?, intent: Intent?, rotation: Int?) -> Unit) {
        broadcastOnImagePick.add(action)
    }

    override fun onImagePick(uri: String?, intent: Intent?, rotation: Int?) {
        setImagePicked(true)
        broadcastOnImagePick.forEach { it.invoke(uri, intent, rotation) }
    }

    private val broadcastOnImageLoadedByBack = ArrayList<() -> Unit>()
    override fun addBroadcastOnImageLoadedByBack(action: () -> Unit) {
        broadcastOnImageLoadedByBack.add(action)
    }

    override fun onImageLoadedByBack() {
        setImageLoadedByBack(true)

        broadcastOnImageLoadedByBack.forEach {
            it.invoke()
        }
    }

    private val broadcastOnAnimationEnd = ArrayList<() -> Unit>()
    override fun addBroadcastOnAnimationEnd(action: () -> Unit) {
        broadcastOnAnimationEnd.add(action)
    }

    override fun onAnimationEnd() {
        setAnimationEnded(true)

        broadcastOnAnimationEnd.forEach {
            it.invoke()
        }
    }

    private val broadcastOnCloseAnimationStart = ArrayList<() -> Unit>()
    override fun addBroadcastOnCloseAnimationStart(action: () -> Unit) {
        broadcastOnCloseAnimationStart.add(action)
    }

    override fun onCloseAnimationStart() {
        setCloseAnimationStart(true)

        broadcastOnCloseAnimationStart.forEach {
            it.invoke()
        }
    }

    open override fun getTargetRect(bitmapRect: RectF?): RectF? {
        return getTargetRect(viewPortRectGetter(), bitmapRect, scaleType)
    }

    fun getTargetRect(viewPortRect: RectF?, bitmapRect: RectF?, scaleType: ScaleType?): RectF? {
        return if (viewPortRect != null && bitmapRect != null && scaleType != null) {
            when (scaleType) {
                ScaleType.CENTER_CROP -> {
                    // CENTER_CROP returns the viewport rect as the getter gave it, without copying
                    // it, whatever the bitmap size.
                    viewPortRect
                }
                ScaleType.CENTER_IN -> {
                    // CENTER_IN passes the viewport and the bitmap rect to Utils.getInnerRect and
                    // returns its result.
                    Utils.getInnerRect(viewPortRect, bitmapRect)
                }
            }
        } else null
    }
}
