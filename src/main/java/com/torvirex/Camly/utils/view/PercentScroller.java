/*
 * A horizontal ruler control that turns its scroll offset into a fraction of the scroll range and
 * reports it to a Listener. init adds one blank child, and measureChildWithMargins widens it past
 * the parent by Utils.dpToPx(10) per sub-step, so the scroll range equals that extra width.
 * onScrollChanged divides the offset by the range and passes the result to onPercentChanged, which
 * stores it and notifies the listener. setPercent goes the other way by scrolling to the matching
 * offset. draw paints the ruler and its labels, then fade overlays and a center arrow, offset by
 * the scroll position so they stay fixed on screen.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import androidx.core.graphics.ColorUtils;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

import java.lang.reflect.Field;

public class PercentScroller extends HorizontalScrollView implements PercentScrollerInterface {

    /**
     * Sub-steps per major step: one major tick plus four short ticks. The child width is also
     * counted in these sub-steps.
     */
    private static final int COUNT_SUB_ITEMS = 5;

    /**
     * Only changes label numbering and the double-tap target. No redraw is requested here, so new
     * labels appear on the next draw.
     */
    public void setFromZero(boolean zeroApproach) {
        this.isFromZero = zeroApproach;
    }

    /**
     * Percent updates arrive for user scrolls and for setPercent calls alike. The touch callbacks
     * bracket each gesture.
     */
    public interface Listener{
        void onPercentChanged(double percent);
        default void onStartTouch() {}
        default void onEndTouch() {}
    }

    private Drawable fadeRightDrawable;

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private Listener listener;

    /**
     * A new count changes the child width, so layout is requested and restorePercentOnLayout makes
     * onLayout re-apply the percent once the new width is known. The immediate setPercent still
     * uses the old widths.
     */
    public void setCountItems(final int countItems) {
        this.countItems = countItems;
        restorePercentOnLayout = true;
        requestLayout();
        setPercent(getPercent());
    }

    /**
     * Number of major steps. With 20 items the child is 100 sub-steps wider than the parent.
     */
    private int countItems = 20;

    private boolean restorePercentOnLayout = false;

    @Override
    public void setMultiplyIndex(int multiplyIndex) {
        this.multiplyIndex = multiplyIndex;
    }

    /**
     * Label increment per major tick. With 10 and 20 items, labels run 0..200 from zero, or
     * -100..100 when centered.
     */
    private int multiplyIndex = 10;

    public PercentScroller(Context context) {
        super(context);
        init();
    }

    public PercentScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PercentScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        paint = new TextPaint();
        topMargineLineLarge = Utils.dpToPx(16, getContext());
        topMargineLineShort = Utils.dpToPx(19, getContext());

        bottomMargineLineLarge = Utils.dpToPx(6, getContext());
        bottomMargineLineShort = Utils.dpToPx(10, getContext());

        strokeWidthLarge = Utils.dpToPx(1, getContext());
        strokeWidthShort = Utils.dpToPx(1, getContext());

        fadeLeftDrawable = getResources().getDrawable(R.drawable.edit_progress_fade_left);
        fadeRightDrawable = getResources().getDrawable(R.drawable.edit_progress_fade_right);
        arrowCenterDrawable = getResources().getDrawable(R.drawable.edit_progress_center_arrow);

        // This child only provides scrollable width; it draws nothing and its size is forced in
        // measureChildWithMargins.
        View child = new View(getContext());
        addView(child);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // The built-in scrollbar and fading edges are off because draw paints its own fade
        // drawables.
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
    }

    private TextPaint paint;
    private int heightChield;
    private int widthChield;
    private int widthParent;

    private boolean isFromZero = false;

    public boolean isFromZero() {
        return isFromZero;
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Margins and used sizes are ignored, and the child is given an exact size. For example,
        // if Utils.dpToPx(10) gives 20, a 360px parent with 20 items yields a 2360px child and a
        // 2000px scroll range.
        int w = MeasureSpec.getSize(parentWidthMeasureSpec);
        int h = MeasureSpec.getSize(parentHeightMeasureSpec);
        // These cached widths drive the math in onScrollChanged, setPercent and drawRuler. They
        // stay 0 until the first measure, so an earlier setPercent scrolls to offset 0.
        widthParent = w;
        widthChield = w + (int) (Utils.dpToPx(10, getContext())*countItems*COUNT_SUB_ITEMS);
        heightChield = h;

        parentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthChield, MeasureSpec.EXACTLY);
        parentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightChield, MeasureSpec.EXACTLY);

        child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Together with the ACTION_DOWN check in onTouchEvent, a disabled scroller does not start
        // a drag.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    public double getPercent() {
        return percent;
    }

    /**
     * Fraction of the scroll range: 0 at the left end, 1 at the right. It starts in the middle.
     */
    private double percent = 0.5;

    /**
     * Tint for labels near the center arrow; drawRuler blends it with white.
     */
    private int selectedColor = Color.parseColor("#CC5656");

    /**
     * Vertical insets of the major and short ticks. topMargineLineLarge also sets the label text
     * size and baseline.
     */
    private float topMargineLineLarge;
    private float bottomMargineLineLarge;

    private float topMargineLineShort;
    private float bottomMargineLineShort;

    /**
     * These initial values are replaced in init.
     */
    private float strokeWidthLarge = 2;
    private float strokeWidthShort = 1;

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout can move the scroll position, which overwrites percent through
        // onScrollChanged. The value is saved first and restored when the bounds or the item
        // count changed.
        final double percent = getPercent();
        super.onLayout(changed, l, t, r, b);
        if (changed || restorePercentOnLayout) {
            restorePercentOnLayout = false;
            setPercent(percent);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // The range is the child's extra width. While it is 0 (before measuring), no percent is
        // reported, which also avoids dividing by zero. Example: an offset of 500 in a range of
        // 2000 reports 0.25.
        int scrollerWidth = widthChield - widthParent;

        if (scrollerWidth > 0) {
            onPercentChanged((double) l * 1.0 / (double) scrollerWidth);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawRuler(canvas);

        // draw runs on the scrolled canvas, so bounds include the scroll offset. The left fade
        // spans from the left edge to the center, and the right fade from the center to the right
        // edge.
        fadeLeftDrawable.setBounds(getDrawLeft(), getDrawTop(), getDrawCenterX(), getDrawBottom());
        fadeLeftDrawable.draw(canvas);

        fadeRightDrawable.setBounds(getDrawCenterX(), getDrawTop(), getWidth() + getScrollX(), getDrawBottom());
        fadeRightDrawable.draw(canvas);

        // The arrow is centered on the view, then its top is lowered by the large tick's top
        // margin and its bottom raised by its bottom margin.
        arrowCenterDrawable.setBounds(getDrawCenterX() - arrowCenterDrawable.getIntrinsicWidth()/2,
                getDrawCenterY() - arrowCenterDrawable.getIntrinsicHeight()/2 + (int) topMargineLineLarge,
                getDrawCenterX() - arrowCenterDrawable.getIntrinsicWidth()/2 + arrowCenterDrawable.getIntrinsicWidth(),
                getDrawCenterY() - arrowCenterDrawable.getIntrinsicHeight()/2 + arrowCenterDrawable.getIntrinsicHeight() - (int) bottomMargineLineLarge);
        arrowCenterDrawable.draw(canvas);
    }

    private Drawable fadeLeftDrawable;

    /**
     * Adding the scroll offset maps visible-area positions into the scrolled canvas.
     */
    private int getDrawLeft(){
        return 0 + getScrollX();
    }

    private int getDrawTop(){
        return 0 + getScrollY();
    }

    private int getDrawBottom(){
        return getHeight() + getScrollY();
    }

    private int getDrawCenterX(){
        return getWidth()/2 + getScrollX();
    }

    private int getDrawCenterY(){
        return getHeight()/2 + getScrollY();
    }

    private Drawable arrowCenterDrawable;

    private Rect bounds = new Rect();

    protected void drawRuler(Canvas canvas) {
        canvas.save();

        // The ruler starts half a parent width in. Tick 0 sits under the center at offset 0, the
        // last tick sits under it at full scroll, and width equals the scroll range.
        int widthSum =  (widthParent/2);
        final int width = widthChield - widthSum*2;
        final int height = heightChield;

        canvas.translate(widthSum, 0);

        if (width > 0 && height > 0) {
            // Major and short tick spacing. With a range of 2000 and 20 items, ww = 100 and subWW
            // = 20.
            float ww = (float) width * 1.0f / (float) countItems;

            float subWW = (float) width * 1.0f / (float) countItems / COUNT_SUB_ITEMS;

            paint.setColor(Color.WHITE);

            // The loop runs countItems + 1 times so both ends get a major tick. No short ticks
            // follow the last one.
            for (int i = 0; i <= countItems; i++) {
                float startW = ww * i;

                paint.setStrokeWidth(strokeWidthLarge);
                canvas.drawLine(startW, topMargineLineLarge, startW, height -  bottomMargineLineLarge, paint);

                paint.setStrokeWidth(strokeWidthShort);

                paint.setTextSize(topMargineLineLarge /2);

                // Centered labels put 0 at the middle tick. With an odd count, integer division
                // shifts 0 one half step left of the middle.
                String text = isFromZero ?
                        "" + multiplyIndex * i :
                        "" + multiplyIndex * (i - countItems/2);
                paint.getTextBounds(text, 0, text.length(), bounds);

                // The label is centered on its tick, with the baseline placed above the tick's
                // top.
                float textX = startW - bounds.width() / 2f - 1;
                float textY = topMargineLineLarge - bounds.bottom - topMargineLineLarge/4;

                // labels near the center arrow are tinted towards the selected color
                float colorPercent = (float) Math.abs(startW + widthSum - getDrawCenterX())/subWW;

                // This is the label's distance from the view center in short-tick spacings, capped
                // at 1. A label on the center takes selectedColor fully; one a full sub-step or
                // more away is white.
                colorPercent = Math.min(colorPercent, 1);

                paint.setColor(ColorUtils.blendARGB(selectedColor, Color.WHITE, colorPercent));
                canvas.drawText(text,textX, textY, paint);

                // White is restored for the short ticks drawn next.
                paint.setColor(Color.WHITE);

                if (i < countItems) {
                    for (int k = 1; k < COUNT_SUB_ITEMS; k++) {
                        float startSubW = subWW * k * 1 + ww * i;

                        canvas.drawLine(startSubW, topMargineLineShort, startSubW, height -  bottomMargineLineShort, paint);
                    }
                }
            }
        }

        canvas.restore();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Refusing ACTION_DOWN means the rest of that gesture is not delivered to this view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && !isEnabled()) {
            return false;
        }

        if(ev.getAction() == MotionEvent.ACTION_DOWN){
            mIsPressed = true;
            if(listener != null){
                listener.onStartTouch();
            }
        }

        // Cancel, outside and up all end the touch, so onEndTouch follows onStartTouch for a
        // finished or cancelled gesture.
        if(ev.getAction() == MotionEvent.ACTION_CANCEL || ev.getAction() == MotionEvent.ACTION_OUTSIDE || ev.getAction() == MotionEvent.ACTION_UP){
            mIsPressed = false;
            if(listener != null){
                listener.onEndTouch();
            }
        }

        // The detector only handles double taps; dragging and flinging are still done by
        // HorizontalScrollView. Any exception is logged and the event counts as consumed.
        try {
            GestureDetector gdt = getGestureDetector();
            boolean gestureResult = gdt.onTouchEvent(ev);
            return super.onTouchEvent(ev) || gestureResult;
        }catch (Throwable e){
            e.printStackTrace();
            return true;
        }
    }

    private boolean mIsPressed = false;

    /**
     * Created on the first touch and reused for later events.
     */
    private GestureDetector getGestureDetector() {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    return PercentScroller.this.onDoubleTap(e);
                }
            });
        }
        return gestureDetector;
    }

    private GestureDetector gestureDetector;

    private boolean onDoubleTap(MotionEvent event) {
        // Resets to the start of a from-zero scale, or to the middle (label 0) of a centered one.
        setPercent(isFromZero() ? 0 : 0.5);
        return true;
    }

    /**
     * Both user scrolling and setPercent end here. Listener exceptions are logged so they do not
     * break scrolling.
     */
    private void onPercentChanged(double percent){
        this.percent = percent;
        if(listener != null){
            try {
                listener.onPercentChanged(percent);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    // aborts the fling of HorizontalScrollView's private scroller
    private void stopScrollAnimation() {
        // Reads a private platform field by reflection. If it is absent or has another type, the
        // error is logged and setPercent continues.
        try {
            Field field = HorizontalScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            OverScroller overScroller = (OverScroller) field.get(this);
            overScroller.abortAnimation();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPercent(double percent) {
        // A running fling is stopped first; otherwise it would keep scrolling and overwrite the
        // new position.
        stopScrollAnimation();
        this.percent = percent;
        // percent is not clamped. For example, 0.25 of a 2000px range gives offset 500.
        // HorizontalScrollView.scrollTo limits the offset to the child's range.
        int playHeadPosition = (int) ((widthChield - widthParent) * percent);
        scrollTo(playHeadPosition, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setScrollX(playHeadPosition);
        }
        // Reported again after scrolling. This ensures listeners get the value even if the offset
        // did not move, and leaves the stored percent at the exact request instead of the value
        // from onScrollChanged, which was rounded through the int offset.
        onPercentChanged(percent);
    }
}
