package com.torvirex.Camly.ui.edit.view.adjust.hsl

import android.widget.SeekBar

/**
 * Seek bar listener that runs [onChanged] on every progress change, set by code or by the user.
 */
class SimpleSeekBar(private val onChanged: () -> Unit) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        onChanged()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
