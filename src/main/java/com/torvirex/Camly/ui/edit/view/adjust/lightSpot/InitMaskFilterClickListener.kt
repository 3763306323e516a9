/*
 * On click, opens LightSpotConfigDialog under tag dlg1 with a callback that cancels the fragment
 * and shows a new LightSpotViewFragment instead.
 */
package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import android.view.View

internal class InitMaskFilterClickListener(
        private val fragment: LightSpotViewFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        LightSpotConfigDialog {
            fragment.onCancel()
            LightSpotViewFragment(fragment.context!!).show(fragment.activity)
        }.show(fragment.activity!!.supportFragmentManager, "dlg1")
    }
}
