/*
 * Shows a hue/saturation palette and a brightness strip in a dialog, keeping the picked color as
 * an HSV triple in hsvColor. Touches on the palette set hue from x and saturation from y, and
 * touches on the strip set brightness from x. Each touch redraws the swatch, strip and pins, then
 * passes the color to updateColor(int), which does nothing here so that subclasses can override
 * it. setColor seeds the triple and records the color in a static field, which the close button
 * sends back to undo changes. Pin positions depend on view sizes, so they are recomputed when the
 * base layout reports a size change.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.LinearLayoutResized;

public class ColorPaletteDialog extends Dialog implements View.OnClickListener, View.OnTouchListener, LinearLayoutResized.OnLayoutListener_ {

    public static final int WHITE_COLOR = 0xFF000000;

    /**
     * Static, so the value is shared by every dialog instance; setColor writes it and the close
     * button restores it.
     */
    private static int startColor = 0xFFFFFFFF;

    private final View closeView;
    private final View applayView;

    private final ImageView selectedColorView;

    private final FrameLayout paletteView;
    private final ColorPinView pinView;

    private final ImageView gradientView;
    private final ImageView gradientPinView;

    private final LinearLayoutResized baseLayoutView;

    /**
     * Hue in 0..360, saturation and value in 0..1, as used by Color.HSVToColor.
     */
    private float[] hsvColor = new float[3];

    public ColorPaletteDialog(Context context) {
        super(context, R.style.ColorDialog);

        setCancelable(true);
        setContentView(R.layout.view_edit_color_picker_palette);

        closeView = findViewById(R.id.close);
        applayView = findViewById(R.id.applay);

        selectedColorView = (ImageView) findViewById(R.id.selectedColor);

        paletteView = (FrameLayout) findViewById(R.id.palette);
        pinView = (ColorPinView) findViewById(R.id.pin);

        gradientView = (ImageView) findViewById(R.id.gradient);
        gradientPinView = (ImageView) findViewById(R.id.pin_dark);

        baseLayoutView = (LinearLayoutResized) findViewById(R.id.baseLayout);

        closeView.setOnClickListener(this);
        applayView.setOnClickListener(this);

        paletteView.setOnTouchListener(this);
        gradientView.setOnTouchListener(this);

        baseLayoutView.setOnLayoutListenerPost(this);
    }

    /**
     * Empty hook that receives each color change and the restore on close; subclasses override it
     * to act on the color.
     */
    protected void updateColor(int startColor){

    }

    private void close(){
        // Any exception thrown while cancelling is printed and swallowed.
        try {
            cancel();
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    private void onTouchGradient(int x, int y){
        // x at 0 gives brightness 1 and x at the full width gives 0, so the strip runs bright on
        // the left to dark on the right.
        float curPercent = (x*1f) / (gradientView.getWidth());

        hsvColor[2] = 1f - curPercent;

        // Touches outside the strip give values beyond 0..1, so the value is clamped.
        if (hsvColor[2] > 1f) hsvColor[2] = 1f;
        if (hsvColor[2] < 0f) hsvColor[2] = 0f;

        updateSelectedColorView();
        updateGradientPinView();
        updatePinView();
        updateColor();
    }

    private void onTouchPalette(int x, int y){
        float curPercentW = (x*1f) / (paletteView.getWidth());
        float curPercentH = (y*1f) / (paletteView.getHeight());

        // For example, a touch at half the palette width gives hue 180, and a touch at the top
        // edge gives full saturation.
        hsvColor[0] = curPercentW * 360f;
        hsvColor[1] = 1f - curPercentH;

        updateGradientView();
        updatePinView(x, y);
        updateSelectedColorView();
        updateColor();
    }

    private void updateColor(){
        int color = Color.HSVToColor(hsvColor);

        // Opaque white is sent as fully transparent white instead.
        if(color == 0xFFFFFFFF){
            color = 0x00FFFFFF;
        }

        updateColor(color);
    }

    private void updateGradientPinView(){
        float percent = 1f - hsvColor[2];

        FrameLayout.LayoutParams containerLp = ((FrameLayout.LayoutParams) gradientView.getLayoutParams());
        FrameLayout.LayoutParams pinLp = ((FrameLayout.LayoutParams) gradientPinView.getLayoutParams());

        // Centers the pin over the point at the given percent along the strip, shifted by the
        // strip's own left margin within the shared parent.
        pinLp.leftMargin = (int) (gradientView.getWidth() * 1d * percent - gradientPinView.getWidth()/2 + containerLp.leftMargin);

        gradientPinView.invalidate();
        gradientPinView.getParent().requestLayout();
    }

    private void updateGradientView(){
        float[] hsvColor1 = new float[3];
        hsvColor1[0] = hsvColor[0];
        hsvColor1[1] = hsvColor[1];

        // The strip runs from the current hue and saturation at full brightness to black.
        hsvColor1[2] = 1f;
        int color1 = Color.HSVToColor(hsvColor1);

        hsvColor1[2] = 0f;
        int color2 = Color.HSVToColor(hsvColor1);

        GradientDrawable gradient1 = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {color1,color2});

        gradientView.setImageDrawable(gradient1);
    }

    private void updatePinView(){
        // Inverse of onTouchPalette: hue maps back to x and saturation to y.
        double w = (paletteView.getWidth() * 1d * hsvColor[0] / 360d);
        double h = (paletteView.getHeight() * 1d * (1f - hsvColor[1]));

        updatePinView((int) w, (int) h);
    }

    private void updatePinView(int x, int y){
        // Clamps so the pin stays inside the palette while a drag leaves it.
        if(x < 0) x = 0;
        if(x > (paletteView.getWidth())) x = (paletteView.getWidth());
        if(y < 0) y = 0;
        if(y > (paletteView.getHeight())) y = (paletteView.getHeight());

        float[] hsvColor1 = new float[3];
        hsvColor1[0] = hsvColor[0];
        hsvColor1[1] = hsvColor[1];

        // The pin shows the color at full brightness, so it does not change when only the strip is
        // moved.
        hsvColor1[2] = 1f;
        int color1 = Color.HSVToColor(hsvColor1);

        pinView.setColor(color1);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pinView.getLayoutParams();
        // Margins place the pin's center at (x, y).
        lp.topMargin = y - pinView.getHeight() / 2;
        lp.leftMargin = x - pinView.getWidth() / 2;

        pinView.invalidate();
        paletteView.requestLayout();
    }

    private void updateSelectedColorView(){
        int color = Color.HSVToColor(hsvColor);

        selectedColorView.setImageDrawable(new ColorDrawable(color));
    }

    @Override
    public void onClick(View v) {
        if(closeView == v){
            updateColor(startColor);
            close();
        }
        if(applayView == v){
            close();
        }
    }

    @Override
    public void onLayout_(boolean changed, int l, int t, int r, int b) {
        // Sizes are zero before the first layout, so positions computed earlier are redone once
        // real sizes are known.
        if(changed){
            updateGradientView();
            updatePinView();
            updateSelectedColorView();
            updateGradientPinView();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event == null) return false;
        int curX = (int)event.getX();
        int curY = (int)event.getY();

        if(paletteView == v){
            onTouchPalette(curX, curY);
            // Returning true keeps move events coming, so dragging updates the color continuously.
            return true;
        }else if(gradientView == v){
            onTouchGradient(curX, curY);
            return true;
        }

        return false;
    }

    public void setColor(int color){
        // Opaque black is treated as opaque white before it is stored.
        if(color == 0xff000000){
            color = 0xffffffff;
        }
        startColor = color;
        Color.colorToHSV(color, hsvColor);
        updateGradientView();
        updatePinView();
        updateSelectedColorView();
        updateGradientPinView();
    }

    @Override
    public void show() {
        // Any exception thrown while showing is printed and swallowed, so callers never see it.
        try {
            super.show();
        }catch (Throwable t){
            t.printStackTrace();
        }
    }
}
