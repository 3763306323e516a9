/*
 * Adapts SeekBar.OnSeekBarChangeListener to three optional lambdas, so callers supply only the
 * events they care about. Each override forwards its arguments unchanged to the matching lambda,
 * and a lambda left null makes that event do nothing.
 */
package com.torvirex.Camly.ui.edit.view.retouch

import android.widget.SeekBar

class SimpleOnSeekBarChangeListener(
        val onProgressChanged: ((SeekBar?, Int, Boolean) -> Unit)? = null,
        val onStartTrackingTouch: ((SeekBar?) -> Unit)? = null,
        val onStopTrackingTouch: ((SeekBar?) -> Unit)? = null
) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        onProgressChanged?.invoke(seekBar, progress, fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        onStartTrackingTouch?.invoke(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        onStopTrackingTouch?.invoke(seekBar)
    }
}
