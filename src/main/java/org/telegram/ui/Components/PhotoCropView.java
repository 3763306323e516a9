/*
 * Stacks a full-size crop view under a 56dp rotation wheel pinned to the bottom edge, and passes
 * the wheel's gestures on to the crop view. A wheel drag begins a rotation on the crop view, hands
 * it every new angle, then ends the rotation and tells the delegate of a change that is not a
 * reset. The orientation and freeform flag given to setBitmap are kept, so that reset can reload
 * the delegate's bitmap with the same settings.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.Crop.CropRotationWheel;
import org.telegram.ui.Components.Crop.CropView;

/**
 * The crop screen's view: the crop view with a rotation wheel over its bottom edge.
 */
public class PhotoCropView extends FrameLayout {

    /**
     * onChange gets true only from reset and false only when a wheel drag ends, so a listener can
     * tell a full reset from a rotation.
     */
    public interface PhotoCropViewDelegate {
        default void onChange(boolean reset) {
        }

        default void needMoveImageTo(float x, float y, float s, boolean animated) {
        }

        Bitmap getBitmap();
    }

    private final CropView cropView;
    private final CropRotationWheel wheelView;
    private PhotoCropViewDelegate delegate;
    /**
     * Kept from setBitmap for reset; before any setBitmap call, reset would pass orientation 0 and
     * freeform true.
     */
    private int bitmapOrientation;
    private boolean bitmapFreeform = true;

    public PhotoCropView(Context context) {
        this(context, null);
    }

    public PhotoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AndroidUtilities.init(context);
        cropView = new CropView(context);
        addView(cropView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wheelView = new CropRotationWheel(context);
        // Added second, so the FrameLayout draws the wheel over the crop view's bottom 56dp.
        addView(wheelView, new LayoutParams(LayoutParams.MATCH_PARENT, AndroidUtilities.dp(56), Gravity.BOTTOM));
        wheelView.setListener(new CropRotationWheel.RotationWheelListener() {
            @Override
            public void onStart() {
                cropView.onRotationBegan();
            }

            @Override
            public void onChange(float angle) {
                cropView.setRotation(angle);
            }

            @Override
            public void onEnd(float angle) {
                cropView.onRotationEnded();
                // The delegate hears only the final angle; the angles in between reach the crop
                // view alone.
                if (delegate != null) delegate.onChange(false);
            }
        });
    }

    public void setDelegate(PhotoCropViewDelegate delegate) {
        this.delegate = delegate;
    }

    public CropView getCropView() {
        return cropView;
    }

    public CropRotationWheel getWheelView() {
        return wheelView;
    }

    public void setBitmap(Bitmap bitmap, int orientation, boolean freeform) {
        bitmapOrientation = orientation;
        bitmapFreeform = freeform;
        cropView.setBitmap(bitmap, orientation, freeform);
        // Turns the wheel back to zero so it matches the newly loaded, unturned image.
        wheelView.setRotation(0, false);
    }

    /** Back to the whole picture, unturned; the delegate's bitmap is taken if it changed. */
    public void reset() {
        Bitmap bitmap = delegate != null ? delegate.getBitmap() : null;
        // A bitmap from the delegate is reloaded with the kept orientation and freeform mode; with
        // no delegate, or a null bitmap, the crop view resets in place.
        if (bitmap != null) cropView.setBitmap(bitmap, bitmapOrientation, bitmapFreeform);
        else cropView.reset();
        wheelView.setRotation(0, false);
        if (delegate != null) delegate.onChange(true);
    }

    public void onAppear() {
        cropView.setVisibility(VISIBLE);
        cropView.areaView.setFrameVisibility(false);
    }

    public void onAppeared() {
        // Rebuilds the crop view's matrix once the view has appeared, then redraws.
        cropView.updateMatrix();
        invalidate();
    }
}
