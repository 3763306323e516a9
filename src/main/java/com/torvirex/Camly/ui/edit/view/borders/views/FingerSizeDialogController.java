/*
 * Shows a bottom dialog with three seek bars for a brush area's inner radius, outer radius and
 * flow. Every change is pushed to a Listener, which is then told to redraw. show reads the current
 * values from the listener and saves the area's visibility. It forces the area visible while the
 * dialog is open, and onDismiss restores the saved visibility. onProgressChanged turns progress
 * into a fraction of the bar's max. It also keeps the outer radius at least as large as the inner
 * one by moving the other bar. If show gets a null listener, no dialog appears.
 */
package com.torvirex.Camly.ui.edit.view.borders.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.torvirex.Camly.R;

public class FingerSizeDialogController implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {

    /**
     * Cached fractions from 0 to 1 that mirror the three bars and are sent to the listener
     * together on every change.
     */
    private double radiusInnerPercent;
    private double radiusExternalPercent;
    private double flow;

    public interface Listener {
        boolean getAreaVisibility();

        void setAreaVisibility(boolean visibility);

        void setRadiusInnerPercent(double value);

        void setRadiusExternalPercent(double value);

        void setFlowPercent(double value);

        double getRadiusInnerPercent();

        double getRadiusExternalPercent();

        double getFlowPercent();

        void invalidate();
    }

    private SeekBar progressRadiusInner;
    private SeekBar progressRadiusExternal;
    private SeekBar progressFlow;
    private View swipeHeaderView;
    private Listener listener;

    /**
     * Visibility the listener reported before show forced it on; onDismiss writes it back.
     */
    private boolean areaVisibility;


    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.setAreaVisibility(areaVisibility);
                listener.invalidate();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 30 on a bar with max 100 gives 0.3.
        double percent = seekBar.getProgress() * 1.0 / seekBar.getMax();
        if (seekBar == progressRadiusInner) {
            radiusInnerPercent = percent;
            // Example: moving inner to 0.6 while outer is 0.4 raises outer to 0.6 and sets its bar
            // to 60 of 100. That setProgress calls back into this method for the outer bar, which
            // then finds no conflict and stops.
            if (radiusExternalPercent < radiusInnerPercent) {
                radiusExternalPercent = radiusInnerPercent;
                progressRadiusExternal.setProgress((int) (progressRadiusExternal.getMax() * 1.0 * percent));
            }
        }

        if (seekBar == progressRadiusExternal) {
            radiusExternalPercent = percent;
            // Mirror rule: shrinking the outer radius below the inner one pulls the inner radius
            // down with it.
            if (radiusExternalPercent < radiusInnerPercent) {
                radiusInnerPercent = radiusExternalPercent;
                progressRadiusInner.setProgress((int) (progressRadiusInner.getMax() * 1.0 * percent));
            }
        }

        if (seekBar == progressFlow) {
            flow = percent;
        }

        if (listener != null) {
            // Both radii are narrowed to float precision before they are passed on.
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

    public void show(Context context, final Listener listener) {
        this.listener = listener;
        if (listener == null)
            return;

        try {
            // The previous visibility is captured before it is forced on, so dismissing the dialog
            // can undo the change.
            areaVisibility = listener.getAreaVisibility();
            listener.setAreaVisibility(true);
            listener.invalidate();

            View view = LayoutInflater.from(context).inflate(R.layout.view_edit_lights_maks_finger_size, null);
            swipeHeaderView = view.findViewById(R.id.swipe_header);
            progressRadiusInner = (SeekBar) view.findViewById(R.id.seek_bar1);
            progressRadiusExternal = (SeekBar) view.findViewById(R.id.seek_bar2);
            progressFlow = (SeekBar) view.findViewById(R.id.seek_bar_flow);
            radiusInnerPercent = listener.getRadiusInnerPercent();
            radiusExternalPercent = listener.getRadiusExternalPercent();
            flow = listener.getFlowPercent();
            progressRadiusInner.setProgress((int) (radiusInnerPercent * progressRadiusInner.getMax()));
            progressRadiusExternal.setProgress((int) (radiusExternalPercent * progressRadiusInner.getMax()));
            progressFlow.setProgress((int) (flow * progressRadiusInner.getMax()));
            // Listeners are attached only after the initial setProgress calls, so filling in the
            // bars does not push values back to the listener.
            progressRadiusInner.setOnSeekBarChangeListener(this);
            progressRadiusExternal.setOnSeekBarChangeListener(this);
            progressFlow.setOnSeekBarChangeListener(this);

            final Dialog dlg = new Dialog(context, R.style.ColorDialog);

            dlg.setContentView(view);
            dlg.setCanceledOnTouchOutside(true);

            dlg.setOnDismissListener(this);

            dlg.show();

            // Window settings are applied after show(), once the dialog's window is in use.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dlg.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // Dimming is changed in its own try block, so a failure here does not stop the header
            // click handler from being attached.
            try {
                dlg.getWindow().setDimAmount(0.0f);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // tapping the header closes the dialog
            swipeHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dlg.dismiss();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
