/*
 * Lays out two children: the banner pager at index 0 and its indicator at index 1. The pager gets
 * the largest rectangle with a 1220 by 1160 aspect that fits, capped at that size and centered in
 * the free space. In portrait the indicator sits below the pager, in landscape to its right,
 * matching the pager's edge length. Children are measured inside onLayout, since onMeasure keeps
 * the default that sizes only this view.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ProLayout extends ViewGroup {

    private int MAX_PAGER_WIDTH = 1220;
    private int MAX_PAGER_HEIGNT = 1160;

    public ProLayout(Context context) {
        super(context);
    }

    public ProLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public ProLayout(Context context, AttributeSet attr, int def) {
        super(context, attr, def);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        int width = r - l;

        // A square area counts as landscape.
        boolean isPortrait = width < height;

        View pagerView = this.getChildAt(0);
        View indicatorView = this.getChildAt(1);

        int mode = MeasureSpec.UNSPECIFIED;

        int specWith = MeasureSpec.makeMeasureSpec(0, mode);
        int specHeight = MeasureSpec.makeMeasureSpec(0, mode);

        // Measured without limits first to learn the indicator's natural size, which is reserved
        // before the pager is fitted.
        indicatorView.measure(specWith, specHeight);
        int widthIndcator = indicatorView.getMeasuredWidth();
        int heightIndicator = indicatorView.getMeasuredHeight();

        if (isPortrait) { //Portrait: indicator below the pager

            //limit height of the workplace
            int widthSpace = width - 0;
            int heightSpace = height - heightIndicator;

            Rect pagerRect = calculatePagerSize(widthSpace, heightSpace);

            Rect indicatorRect = new Rect(
                    pagerRect.left, pagerRect.bottom,
                    pagerRect.right, pagerRect.bottom + heightIndicator
            );

            measureChild(pagerView, pagerRect);
            measureChild(indicatorView, indicatorRect);

            pagerView.layout(pagerRect.left, pagerRect.top, pagerRect.right, pagerRect.bottom);
            indicatorView.layout(indicatorRect.left, indicatorRect.top, indicatorRect.right, indicatorRect.bottom);
        } else { //LandScape: indicator right of the pager

            int widthSpace = width - widthIndcator;
            int heightSpace = height - 0;

            Rect pagerRect = calculatePagerSize(widthSpace, heightSpace);

            Rect indicatorRect = new Rect(
                    pagerRect.right, pagerRect.top,
                    pagerRect.right + widthIndcator, pagerRect.bottom
            );

            measureChild(pagerView, pagerRect);
            measureChild(indicatorView, indicatorRect);

            pagerView.layout(pagerRect.left, pagerRect.top, pagerRect.right, pagerRect.bottom);
            indicatorView.layout(indicatorRect.left, indicatorRect.top, indicatorRect.right, indicatorRect.bottom);
        }

    }


    private void measureChild(View child, Rect rect) {
        // EXACTLY forces each child to the computed rectangle, whatever its layout params ask for.
        child.measure(
                MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY)
        );
    }

    private Rect calculatePagerSize(int width, int height) {
        int widthFill = Math.min(width, MAX_PAGER_WIDTH);
        int heightFill = Math.min(height, MAX_PAGER_HEIGNT);

        RectF dstRect = new RectF(0, 0, widthFill, heightFill);
        RectF resultPager = new RectF(0, 0, MAX_PAGER_WIDTH, MAX_PAGER_HEIGNT);

        Matrix matrix = new Matrix();

        // CENTER scales the 1220x1160 box uniformly into the capped space and centers it. Example:
        // space 1080x1860 gives caps 1080x1160 and scale 1080/1220, so the size is 1080x1026.9 at
        // top 66.6, truncated to 0,66,1080,1093. The extra (1860-1160)/2 = 350 below then moves it
        // to top 416, bottom 1443.
        matrix.setRectToRect(resultPager, dstRect, Matrix.ScaleToFit.CENTER);
        matrix.mapRect(resultPager);

        Rect result = new Rect(
                (int) resultPager.left, (int) resultPager.top,
                (int) resultPager.right, (int) resultPager.bottom
        );

        // Half the space beyond each cap is added so a pager that hit its maximum stays centered
        // rather than pinned to the top left.
        int diffWidth = (width - widthFill) / 2;
        int diffHeight = (height - heightFill) / 2;


        if (diffWidth > 0) {
            result.left += diffWidth;
            result.right += diffWidth;
        }

        if (diffHeight > 0) {
            result.top += diffHeight;
            result.bottom += diffHeight;
        }

        return result;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        // Returning false shows a child's pressed state at once, since this container does not
        // scroll.
        return false;
    }

}
