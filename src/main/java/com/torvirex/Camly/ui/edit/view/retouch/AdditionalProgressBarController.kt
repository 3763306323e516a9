/*
 * Converts user-driven seek bar progress into a fraction, stores it on the fragment's seekBar
 * percent, then asks the fragment to refresh its percentage.
 */
package com.torvirex.Camly.ui.edit.view.retouch

import android.widget.SeekBar
import com.torvirex.Camly.ui.edit.view.adjust.BasePercentViewFragment

class AdditionalProgressBarController(
        val view: BasePercentViewFragment
) {


    fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            // For example, progress 30 of max 100 gives 0.3. A null seekBar keeps the current
            // percent.
            view.seekBar.percent = if (seekBar != null) {
                progress * 1.0 / seekBar.max
            } else {
                view.seekBar.percent
            }
            view.updatePercentage()
        }
    }

    fun add() {
    }
}
