/*
 * Shows a bottom-anchored dialog whose seek bars and checkbox mirror and edit the settings held in
 * a BrushesFactory. show first reads each value from the factory and scales it onto its seek bar.
 * It then attaches listeners that write every change straight back into that same factory, so
 * edits take effect at once with no confirm step. The dialog closes on a tap outside it or on its
 * swipe header. Any exception thrown while it is being built is printed, and show returns
 * normally.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.SeekBar
import com.torvirex.Camly.R
import com.torvirex.Camly.ui.edit.view.borders.controlers.setOnProgressChangeListener
import com.torvirex.Camly.ui.edit.view.design.safe

class BrushSizeDialogController {

    /**
     * The factory from the latest show call; the view fields below likewise refer to the most
     * recently inflated dialog.
     */
    private var brushesFactory: BrushesFactory? = null

    private var swipeHeaderView: View? = null
    private var progressStep: SeekBar? = null
    private var progressBlur: SeekBar? = null
    private var progressFlow: SeekBar? = null
    private var rotateBrushCheckBox: CheckBox? = null
    private var progressRandomRotate: SeekBar? = null

    /**
     * A null context or factory returns before anything is inflated, so no dialog appears.
     */
    fun show(context: Context?, brushesFactory: BrushesFactory?) {
        if (context == null) return
        if (brushesFactory == null) return
        try {

            this.brushesFactory = brushesFactory

            val dialogBindingView = LayoutInflater.from(context).inflate(R.layout.view_edit_paint_brush_size, null)

            swipeHeaderView = dialogBindingView.findViewById(R.id.swipe_header)
            progressStep = dialogBindingView.findViewById<View>(R.id.seek_bar_step) as SeekBar
            progressBlur = dialogBindingView.findViewById<View>(R.id.seek_bar2) as SeekBar
            progressFlow = dialogBindingView.findViewById<View>(R.id.seek_bar_flow) as SeekBar
            rotateBrushCheckBox = dialogBindingView.findViewById<View>(R.id.is_rotate_view) as CheckBox
            progressRandomRotate = dialogBindingView.findViewById<View>(R.id.seek_bar_random_rotate) as SeekBar

            val stepPercent = brushesFactory.stepPercent
            val blurPercent = brushesFactory.blurPercent
            val flowPercent = brushesFactory.flowPercent
            val rotateBrush = brushesFactory.isRotateBrush
            val randomRotatePercent = brushesFactory.randomRotatePercent

            // Each stored fraction is scaled by the bar's max and truncated, for example 0.5 with
            // max 100 gives progress 50. A null value gives 0.
            if (progressStep?.let { it.progress = ((stepPercent ?: 0f) * (progressStep?.max ?: 0)).toInt() } != null) {}
            if (progressBlur?.let { it.progress = ((blurPercent ?: 0f) * (progressBlur?.max ?: 0)).toInt() } != null) {}
            if (progressFlow?.let { it.progress = ((flowPercent ?: 0f) * (progressFlow?.max ?: 0)).toInt() } != null) {}
            if (progressRandomRotate?.let { it.progress = ((randomRotatePercent ?: 0f) * (progressRandomRotate?.max ?: 0)).toInt() } != null) {}

            // A null rotate flag shows as unchecked.
            rotateBrushCheckBox!!.isChecked = rotateBrush ?: false

            // Listeners are attached only after the initial progress values are set, so filling in
            // the bars does not write values back into the factory. The value the listener
            // receives is stored in the factory field unchanged.
            progressStep?.setOnProgressChangeListener {
                brushesFactory.stepPercent = it
            }

            progressBlur?.setOnProgressChangeListener {
                brushesFactory.blurPercent = it
            }

            progressFlow?.setOnProgressChangeListener {
                brushesFactory.flowPercent = it
            }

            progressRandomRotate?.setOnProgressChangeListener {
                brushesFactory.randomRotatePercent = it
            }

            rotateBrushCheckBox?.setOnCheckedChangeListener { _, isChecked ->
                brushesFactory.isRotateBrush = isChecked
            }


            // Built on the ColorDialog style. After show, the window gets a transparent background
            // and is laid out full width, wrap-content high, at the bottom centre.
            val tempDialog = Dialog(context, R.style.ColorDialog).apply {
                setContentView(dialogBindingView)
                setCanceledOnTouchOutside(true)
                show()

                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                window?.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                window?.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
            }


            // A dim amount of 0 leaves the content behind the dialog at full brightness.
            safe {
                tempDialog.window?.setDimAmount(0f)
            }

            // The header closes the dialog. The factory already holds every change, so nothing
            // needs saving here.
            swipeHeaderView?.setOnClickListener {
                safe {
                    tempDialog.dismiss()
                }
            }


        } catch (th: Throwable) {
            // Setup failures end here, so callers never see an exception from show.
            th.printStackTrace()
        }
    }

}
