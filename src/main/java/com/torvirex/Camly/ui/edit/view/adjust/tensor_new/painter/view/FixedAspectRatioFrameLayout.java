/*
 * Frame layout that keeps itself at a fixed width-to-height ratio, read from styled attributes
 * when it is built. Every constructor runs Init, and onMeasure then measures the layout and its
 * children to the largest box of that ratio that fits inside the size offered by the parent.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.torvirex.camlycore.R;

public class FixedAspectRatioFrameLayout extends FrameLayout {

    private int mAspectRatioWidth;
    private int mAspectRatioHeight;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
        Init(context, null);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context, attrs);

    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context, attrs);
    }

    /**
     * Reads the ratio once per instance, from the view's own styleable array. Index 1 is the width
     * and index 0 the height, so a layout without these attributes gets 4:3.
     */
    private void Init(Context context, AttributeSet attrs) {
        TypedArray distroAttr = context.obtainStyledAttributes(attrs, R.styleable.FixedAspectRatioFrameLayout);
        mAspectRatioWidth = distroAttr.getInt(1, 4);
        mAspectRatioHeight = distroAttr.getInt(0, 3);
        distroAttr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes of the incoming specs are used. Their modes are ignored, so an
        // UNSPECIFIED or AT_MOST spec is treated as the available size.
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        // The height comes from the full width first; if that is too tall, the width is taken from
        // the full height. Example, 1000x600 offered at 4:3: 1000*3/4 = 750 > 600, so the result
        // is 600*4/3 = 800 by 600. Integer division rounds down.
        int calculatedHeight = originalWidth * mAspectRatioHeight / mAspectRatioWidth;
        int finalWidth, finalHeight;
        if (calculatedHeight > originalHeight) {
            finalWidth = originalHeight * mAspectRatioWidth / mAspectRatioHeight;
            finalHeight = originalHeight;
        } else {
            finalWidth = originalWidth;
            finalHeight = calculatedHeight;
        }
        // Exact specs make the frame and its children measure to the fitted box.
        super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
    }
}
