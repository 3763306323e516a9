/*
 * Shows a bottom dialog with three seek bars that edit the finger controller's inner radius, outer
 * radius and flow, each as a fraction of its bar's maximum. show seeds the bars from that
 * controller, forces its area display on, and registers this object for both bar changes and
 * dismissal. Each bar change writes all three values back and redraws; onDismiss restores the area
 * display that show saved.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.torvirex.Camly.R;

public class FingerSizeDialogController implements SeekBar.OnSeekBarChangeListener, DialogInterface.OnDismissListener {


      private SeekBar progressRadiusInner;
      private SeekBar progressRadiusExternal;
      private SeekBar progressFlow;

      /**
       * Current values as fractions from 0 to 1, copied into the finger controller after every
       * change.
       */
      private double radiusInnerPercent;
      private double radiusExternalPercent;
      private double flow;



      private View swipeHeaderView;

      private PaintViewController paintViewController;
      /**
       * The controller's areaVisibility as it was before show forced it on; it is restored on
       * dismiss.
       */
      private boolean areaVisibility;

      @Override
      public void onDismiss(DialogInterface dialog) {
            // Restores the area display that show overrode. If show never ran, the controller is
            // null and the error is only printed.
            try {
                  paintViewController.paintControllerFinger.areaVisibility = areaVisibility;
                  paintViewController.paintControllerFinger.invalidate();
            } catch (Throwable e) {
                  e.printStackTrace();
            }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {



            // Progress over max gives a fraction; with max 100, progress 40 gives 0.4.
            double percent = seekBar.getProgress() * 1d  /  seekBar.getMax();

            // keep the inner radius not larger than the external one
            if(seekBar == progressRadiusInner){
                  radiusInnerPercent = percent;

                  // Example: with external at 0.4, dragging inner to 0.6 moves the external bar to
                  // 0.6 too. setProgress fires this listener again for that bar, which recomputes
                  // its value from the rounded progress.
                  if(radiusExternalPercent < radiusInnerPercent){
                        radiusExternalPercent = radiusInnerPercent;
                        progressRadiusExternal.setProgress((int)(progressRadiusExternal.getMax() * 1D * percent));

                  }

            }
            if(seekBar == progressRadiusExternal){
                  radiusExternalPercent = percent;

                  // The mirror rule: shrinking the outer radius below the inner one drags the
                  // inner bar down with it.
                  if(radiusExternalPercent < radiusInnerPercent){
                        radiusInnerPercent = radiusExternalPercent;
                        progressRadiusInner.setProgress((int)(progressRadiusInner.getMax() * 1D * percent));
                  }
            }
            if(seekBar == progressFlow){
                  flow = percent;
            }

            // All three values are written on every change, whichever bar moved.
            paintViewController.paintControllerFinger.radiusPercent = (float)radiusInnerPercent;
            paintViewController.paintControllerFinger.radiusExternalPercent = (float)radiusExternalPercent;
            paintViewController.paintControllerFinger.flow = flow;
            paintViewController.paintControllerFinger.invalidate();
      }



      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }



      /**
       * Builds and shows the dialog for the given controller, which is kept for the listeners. Any
       * error while building is printed, and the dialog may then not appear.
       */
      public void show(final PaintViewController paintViewController){
            this.paintViewController = paintViewController;
            FingerPaintController paintControllerFinger = paintViewController.paintControllerFinger;

            try {
                  // Saves the old value first, then forces the area display on while the dialog is
                  // open.
                  areaVisibility = paintControllerFinger.areaVisibility;
                  paintControllerFinger.areaVisibility = true;
                  paintControllerFinger.invalidate();

                  View viewContent = LayoutInflater.from(paintViewController.getContext()).inflate(R.layout.view_edit_lights_maks_finger_size, null);

                  swipeHeaderView = viewContent.findViewById(R.id.swipe_header);

                  progressRadiusInner = (SeekBar) viewContent.findViewById(R.id.seek_bar1);
                  progressRadiusExternal = (SeekBar) viewContent.findViewById(R.id.seek_bar2);
                  progressFlow = (SeekBar) viewContent.findViewById(R.id.seek_bar_flow);

                  radiusInnerPercent = paintViewController.paintControllerFinger.radiusPercent;
                  radiusExternalPercent = paintViewController.paintControllerFinger.radiusExternalPercent;
                  flow = paintViewController.paintControllerFinger.flow;

                  // The bars are set before the listeners are attached, so seeding them does not
                  // write back to the controller.
                  progressRadiusInner.setProgress((int) (radiusInnerPercent * progressRadiusInner.getMax()));
                  progressRadiusExternal.setProgress((int) (radiusExternalPercent * progressRadiusInner.getMax()));
                  progressFlow.setProgress((int) (flow * progressRadiusInner.getMax()));

                  progressRadiusInner.setOnSeekBarChangeListener(this);
                  progressRadiusExternal.setOnSeekBarChangeListener(this);
                  progressFlow.setOnSeekBarChangeListener(this);


                  final Dialog dialog = new Dialog(paintViewController.getContext(), R.style.ColorDialog);
                  dialog.setContentView(viewContent);
                  dialog.setCanceledOnTouchOutside(true);
                  dialog.setOnDismissListener(this);
                  // The window is styled after show(): transparent background, bottom-centered,
                  // full width and no dimming.
                  dialog.show();


                  dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                  dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                  dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                  // A failure to set the dim amount is printed and does not stop the dialog.
                  try {
                        dialog.getWindow().setDimAmount(0);
                  } catch (Throwable e) {
                        e.printStackTrace();
                  }

                  // Tapping the header dismisses the dialog, which runs onDismiss just like a tap
                  // outside.
                  swipeHeaderView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                              try {
                                    dialog.dismiss();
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
