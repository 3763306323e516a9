package com.torvirex.Camly.ui.edit.view.borders.controlers

import android.widget.SeekBar
import com.torvirex.Camly.ui.edit.view.retouch.SimpleOnSeekBarChangeListener

/**
 * Reports progress as a fraction of max, e.g. 25 of 100 gives 0.25. A max of 0 yields NaN or
 * infinity.
 */
fun SeekBar.setOnProgressChangeListener(listener: (position: Float) -> Unit) {
    setOnSeekBarChangeListener(SimpleOnSeekBarChangeListener(
            onProgressChanged = { _, progress, _ ->
                listener((progress * 1f / this.max))
            }
    ))
}

/**
 * Replaces any listener already set on this seek bar.
 */
fun SeekBar.setOnProgressChangeListener_(listener: (position: Float, fromUser:Boolean) -> Unit) {
    setOnSeekBarChangeListener(SimpleOnSeekBarChangeListener(
            onProgressChanged = { _, progress, fromUser ->
                listener((progress * 1f / this.max), fromUser)
            }
    ))
}
