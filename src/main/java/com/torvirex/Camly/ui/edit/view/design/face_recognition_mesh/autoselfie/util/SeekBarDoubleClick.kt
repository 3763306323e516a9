/*
 * A SeekBar that hands each touch to a double-tap listener before its own handling, and logs an
 * analytics event with the value when trackName is non-empty. The listener's touch-down and
 * double-click callbacks set isTemporarilyDeactivate, and then onTouchEvent gives the bar a cancel
 * instead of the real event. The flag is cleared after every event.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

import com.torvirex.Camly.ui.edit.view.filter.packsPanel.OnDoubleTapTouchListener
import com.torvirex.Camly.utils.GoogleAnalyticsUtils

class SeekBarDoubleClick : SeekBar {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    var onDoubleClick: ((SeekBarDoubleClick) -> Unit)? = null
    /**
     * Progress as a fraction of max: progress 30 with max 60 gives 0.5. Progress100 uses integer
     * division, so 59 of 200 gives 29.
     */
    val Progress01: Float get() = progress * 1f / max
    val Progress100: Int get() = progress * 100 / max

     val onDoubleTapTouchListener: OnDoubleTapTouchListener by lazy {
        // onMove replays the event to the base SeekBar as a down and then an up, so the thumb
        // jumps to that position, and then logs the new value.
        OnDoubleTapTouchListener(
            item = null,
            context = context,
            onMove = {e ->

                super.onTouchEvent(MotionEvent.obtain(e).apply { action = MotionEvent.ACTION_DOWN })

                super.onTouchEvent(MotionEvent.obtain(e).apply { action = MotionEvent.ACTION_UP })

                if ((trackName?.length?:0) > 0)
                {
                    GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_changed",
                    "param" to trackName,
                    "value" to "$Progress100"
                    )
                }
            },
            onTouchDown =  {isTemporarilyDeactivate = true},
            onDoubleClick = {

                isTemporarilyDeactivate = true
                onDoubleClick?.invoke(this)
                if ((trackName?.length?:0) > 0)
                {
                    GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_changed",
                    "param" to trackName,
                    "value" to "$Progress100"
                    )
                }
            }
        )
    }

    var isTemporarilyDeactivate: Boolean = false
    var trackName: String? = null

    override fun onTouchEvent(_event: MotionEvent?): Boolean
    {
        var event = _event

        // A disabled bar returns before the listener sees the touch.
        if (!isEnabled)
                return false

        val handledByListener = onDoubleTapTouchListener.onTouch(this, event) // this for double tap

        if (isTemporarilyDeactivate)
        {
            // A cancel copy ends any drag in the base SeekBar without applying this event's
            // position.
            event = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
        }

        val handledByBar = super.onTouchEvent(event)
            // Logs only on an unreplaced release, so deactivated gestures are skipped here.
            if (!isTemporarilyDeactivate && (trackName?.length?:0) > 0 && event?.action == MotionEvent.ACTION_UP) {
                if ( (handledByBar ) || (handledByListener))
                    GoogleAnalyticsUtils.getInstance(context).logEvent("autoselfie_changed",
                    "param" to trackName,
                    "value" to "$Progress100"
                    )
            }

        // Cleared so the next event reaches the bar unchanged unless a callback sets it again.
        isTemporarilyDeactivate = false

        return handledByBar || handledByListener
    }

}
