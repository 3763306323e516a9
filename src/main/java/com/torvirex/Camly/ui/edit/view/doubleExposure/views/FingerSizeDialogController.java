/*
 * Shows a bottom-anchored dialog with three seek bars that edit a brush's inner radius, outer
 * radius and flow as fractions of a bar maximum. Each change is pushed at once to the Listener,
 * which is then asked to redraw. On show the listener's area-visibility flag is saved and forced
 * on, so the area stays drawn while the dialog is open, and onDismiss writes the saved flag back.
 * The three fractions live in fields, and the inner radius is kept no larger than the outer one by
 * moving the other bar along.
 */
package com.torvirex.Camly.ui.edit.view.doubleExposure.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvirex.Camly.R;

public class FingerSizeDialogController implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {
    private View swipeHeaderView;
    private SeekBar progressRadiusInner, progressRadiusExternal, progressFlow;

    /**
     * Fractions in the range 0..1 mirrored from the seek bars; onProgressChanged keeps
     * radiusExternalPercent at least radiusInnerPercent.
     */
    private double radiusInnerPercent, radiusExternalPercent, flow;
    /**
     * Listener's visibility flag as it was before show, written back in onDismiss.
     */
    private boolean areaVisibility;
    private Listener listener;

    public void show(Context context, Listener listener) {
        this.listener = listener;
        // With a null listener no dialog is built and the fields keep their old values.
        if (this.listener == null)
            return;

        // Any throwable while building the dialog is printed and swallowed, so show never reports
        // an error to its caller.
        try {
            areaVisibility = listener.getAreaVisibility();
            listener.setAreaVisibility(true);
            listener.invalidate();

            LayoutInflater inflater = LayoutInflater.from(context);
            View dialogView = inflater.inflate(R.layout.view_edit_lights_maks_finger_size, null);

            swipeHeaderView = dialogView.findViewById(R.id.swipe_header);
            progressRadiusInner = (SeekBar) dialogView.findViewById(R.id.seek_bar1);
            progressRadiusExternal = (SeekBar) dialogView.findViewById(R.id.seek_bar2);
            progressFlow = (SeekBar) dialogView.findViewById(R.id.seek_bar_flow);

            radiusInnerPercent = listener.getRadiusInnerPercent();
            radiusExternalPercent = listener.getRadiusExternalPercent();
            flow = listener.getFlowPercent();

            // A fraction of 0.25 with a maximum of 100 gives progress 25, and the cast truncates
            // toward zero. Progress is set before the change listener is attached below, so these
            // start values are not echoed back to the listener.
            progressRadiusInner.setProgress((int)(radiusInnerPercent*progressRadiusInner.getMax()));
            progressRadiusExternal.setProgress((int)(radiusExternalPercent*progressRadiusInner.getMax()));
            progressFlow.setProgress((int)(flow*progressRadiusInner.getMax()));

            progressRadiusInner.setOnSeekBarChangeListener(this);
            progressRadiusExternal.setOnSeekBarChangeListener(this);
            progressFlow.setOnSeekBarChangeListener(this);

            // Creating dialog box
            final Dialog dlg = new Dialog(context, R.style.ColorDialog);
            dlg.setContentView(dialogView);

            // Tapping outside closes the dialog, which goes through onDismiss and restores the
            // visibility flag.
            dlg.setCanceledOnTouchOutside(true);

            dlg.setOnDismissListener(this);
            dlg.show();

            // The window is styled after show(), with a transparent background, pinned to the
            // bottom and stretched to full width.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            dlg.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            try{
                // A zero dim amount keeps the image behind the dialog undimmed; a failure here is
                // only logged.
                dlg.getWindow().setDimAmount(0f);
            }catch(Throwable e){e.printStackTrace();}

            //listener
            swipeHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        dlg.dismiss();
                    }catch(Throwable e){e.printStackTrace();}
                }
            });
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // The value is read from the bar itself, so progress 30 of maximum 100 gives 0.3.
        double percent = seekBar.getProgress()*1.0/seekBar.getMax();
        if (seekBar == progressRadiusInner) {
            radiusInnerPercent = percent;
            // Raising inner above outer pulls outer up to the same fraction. The setProgress call
            // on the other bar can re-enter this method for that bar.
            if (radiusExternalPercent < radiusInnerPercent) {
                radiusExternalPercent = radiusInnerPercent;
                progressRadiusExternal.setProgress((int)(progressRadiusExternal.getMax()*1.0*percent));
            }
        }
        if (seekBar == progressRadiusExternal) {
            radiusExternalPercent = percent;
            if (radiusExternalPercent < radiusInnerPercent) {
                radiusInnerPercent = radiusExternalPercent;
                progressRadiusInner.setProgress((int)(progressRadiusInner.getMax()*1.0*percent));
            }
        }

        if (seekBar == progressFlow) {
            flow = percent;
        }

        // All three values are sent on every change, whichever bar moved, and then a redraw is
        // requested.
        if (listener != null) {
            listener.setRadiusInnerPercent((float) radiusInnerPercent);
            listener.setRadiusExternalPercent((float) radiusExternalPercent);
            listener.setFlowPercent(flow);

            listener.invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Restores the flag saved in show, since show forced it to true.
        try{
            if (listener != null) {
                listener.setAreaVisibility(areaVisibility);
                listener.invalidate();
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Getters are read once in show, setters are called on every bar change, and invalidate asks
     * for a redraw after each update.
     */
    public static interface Listener {
        public void setAreaVisibility(boolean visibility);
        public boolean getAreaVisibility();
        public void setRadiusInnerPercent(double percent);
        public double getRadiusInnerPercent();
        public void setRadiusExternalPercent(double percent);
        public double getRadiusExternalPercent();
        public void setFlowPercent(double percent);
        public double getFlowPercent();
        public void invalidate();
    }
}
