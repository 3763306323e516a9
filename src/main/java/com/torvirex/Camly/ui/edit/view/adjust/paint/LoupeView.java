/*
 * Shows a magnified loupe by handing its canvas, the paint view's bitmap and its image matrix to a
 * FingerPaintController. setPaintView must be called first; until then onDraw draws nothing.
 */
package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import com.torvirex.Camly.utils.Utils;

public class LoupeView extends View {
    /**
     * Source of the bitmap, matrix and controller; null until setPaintView.
     */
    private PaintView imageView;

    public LoupeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try {
            float dpToPx = Utils.dpToPx(45, getContext());
            // The 45dp downward shift is applied before save, so it stays in effect for the
            // controller's drawing.
            canvas.translate(0, dpToPx);
            canvas.save();

            // Each check returns early and leaves the view empty when the view, matrix, drawable
            // or bitmap is missing, the drawable is not a BitmapDrawable, or the bitmap is
            // recycled.
            if (imageView == null || imageView.getImageMatrix() == null || imageView.getDrawable() == null)
                return;

            if (!(imageView.getDrawable() instanceof BitmapDrawable))
                return;

            Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();


            if (bitmap == null || bitmap.isRecycled()) return;

            // Only a FingerPaintController draws the loupe, and only while its loupe is visible.
            if (imageView.getPaintController() instanceof FingerPaintController) {
                FingerPaintController paintController = (FingerPaintController) imageView.getPaintController();
                if (!paintController.isLoopVisible()) return;

                paintController.drawLoupeView(canvas, bitmap, imageView.getImageMatrix());
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    public void setPaintView(PaintView imageView){
        this.imageView = imageView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // From API 11 on, a software layer makes the controller's drawing run without hardware
            // acceleration.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

}
