/*
 * Shows a bottom dialog with four seek bars that edit a PaintViewController's wand brush: inner
 * radius, outer radius, flow and tolerance, each stored as a fraction of its bar's maximum. show
 * must run first. It stores the controller, copies the wand's current values into fields, and
 * registers this object as the listener for every bar and for the dialog's dismissal. Each
 * progress change writes all four values back to the wand and redraws it, and it keeps the outer
 * radius no smaller than the inner one. While the dialog is open the wand's area display is forced
 * on, and onDismiss restores the earlier setting.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.torvirex.Camly.InitDI;
import com.torvirex.Camly.R;

public class WandSizeDialogController implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener{

    private PaintViewController paintViewController;
    private SeekBar progressRadiusInner;
    private SeekBar progressRadiusExternal;
    private SeekBar progressFlow;
    private SeekBar progressTolerance;
    /**
     * These are working copies of the wand settings, each between 0 and 1. onProgressChanged
     * pushes all of them to the wand on every change.
     */
    private double radiusInnerPercent;
    private double radiusExternalPercent;
    private double flow;
    private double tolerance;

    private View swipeHeaderView;
    /**
     * Holds the wand's areaVisibility as saved by show, which onDismiss puts back.
     */
    private boolean areaVisibility;


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        double percent = seekBar.getProgress() * 1.0 / seekBar.getMax();

        if (seekBar == progressRadiusInner){
            radiusInnerPercent = percent;

            // Dragging the inner bar past the outer one pulls the outer bar along. Its setProgress
            // re-enters this method for the outer bar, which finds nothing more to correct.
            // Example: outer at 0.4 and inner moved to 0.6 leaves both at 0.6.
            if (radiusExternalPercent < radiusInnerPercent){
                radiusExternalPercent = radiusInnerPercent;
                progressRadiusExternal.setProgress((int) (progressRadiusExternal.getMax() * 1.0 * percent));
            }
        }

        if (seekBar == progressRadiusExternal){
            radiusExternalPercent = percent;

            // In the mirror case, shrinking the outer bar below the inner one pulls the inner bar
            // down with it.
            if (radiusExternalPercent < radiusInnerPercent){
                radiusInnerPercent = radiusExternalPercent;
                progressRadiusInner.setProgress((int) (progressRadiusInner.getMax() * 1.0 * percent));
            }

        }

        if (seekBar == progressFlow){
            flow = percent;
        }

        if (seekBar == progressTolerance){
            tolerance = percent;
        }

        // All four fields are written even when only one bar moved, so the wand always matches the
        // dialog's state.
        paintViewController.paintControllerWand.radiusPercent = (float) radiusInnerPercent;
        paintViewController.paintControllerWand.radiusExternalPercent = (float) radiusExternalPercent;
        paintViewController.paintControllerWand.flow = flow;
        paintViewController.paintControllerWand.tolerance = tolerance;
        paintViewController.paintControllerWand.invalidate();

        Log.e("Tolerance", "tolerance="+tolerance);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }


    public void show(PaintViewController paintViewController){
        this.paintViewController = paintViewController;

        WandPaintController paint = paintViewController.paintControllerWand;

        try {
            areaVisibility = paint.areaVisibility;
            // The area display is forced on so the brush area stays visible while its sizes are
            // adjusted. Its previous value is restored on dismissal.
            paint.areaVisibility = true;
            paint.invalidate();

            View swipeView = LayoutInflater.from(paintViewController.getContext()).inflate(R.layout.view_edit_lights_maks_wand_size, null);

            this.swipeHeaderView = swipeView.findViewById(R.id.swipe_header);
            this.progressRadiusInner = (SeekBar) swipeView.findViewById(R.id.seek_bar1);
            this.progressRadiusExternal = (SeekBar) swipeView.findViewById(R.id.seek_bar2);
            this.progressFlow = (SeekBar) swipeView.findViewById(R.id.seek_bar_flow);
            this.progressTolerance = (SeekBar) swipeView.findViewById(R.id.seek_bar_tolerance);

            radiusInnerPercent = paintViewController.paintControllerWand.radiusPercent;
            radiusExternalPercent = paintViewController.paintControllerWand.radiusExternalPercent;
            flow = paintViewController.paintControllerWand.flow;
            tolerance = paintViewController.paintControllerWand.tolerance;

            // Progress is set before the listeners are attached, so these initial values do not
            // fire onProgressChanged or write back to the wand.
            progressRadiusInner.setProgress((int) (progressRadiusInner.getMax() * radiusInnerPercent));
            progressRadiusExternal.setProgress((int) (progressRadiusInner.getMax() * radiusExternalPercent));
            progressFlow.setProgress((int) (progressRadiusInner.getMax() * flow));
            progressTolerance.setProgress((int) (progressRadiusInner.getMax() * tolerance));

            progressRadiusInner.setOnSeekBarChangeListener(this);
            progressRadiusExternal.setOnSeekBarChangeListener(this);
            progressFlow.setOnSeekBarChangeListener(this);
            progressTolerance.setOnSeekBarChangeListener(this);

            // The tolerance bar and its title become visible here only when the settings report
            // isFaceSubscription. Otherwise they keep whatever visibility the layout gives them.
            if (InitDI.Companion.injectSettingsApp().isFaceSubscription()){
                progressTolerance.setVisibility(View.VISIBLE);
                swipeView.findViewById(R.id.seek_bar_tolerance_title).setVisibility(View.VISIBLE);
            }

            Dialog dialog;
            dialog = new Dialog(paintViewController.getContext(), R.style.ColorDialog);
            dialog.setContentView(swipeView);
            // Touching outside the dialog or tapping the header both dismiss it, and every
            // dismissal reaches onDismiss through this listener.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setOnDismissListener(this);
            dialog.show();

            // The window gets a transparent background, sits at the bottom at full width, and does
            // not dim the content behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            try {
                dialog.getWindow().setDimAmount(0f);
            }catch (Throwable e){
                e.printStackTrace();
            }

            swipeHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        try {
            // This restores the visibility saved in show and redraws. If show never ran,
            // paintViewController is null and the catch swallows the resulting exception.
            paintViewController.paintControllerWand.areaVisibility = areaVisibility;
            paintViewController.paintControllerWand.invalidate();
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
