/*
 * A text view that loads a typeface from assets and shrinks its text size so each new text fits a
 * chosen width. The XML constructors read a font asset path and an optional maximum width from the
 * TextViewPlus attributes. setText picks a width through getAutoWidthValue and calls resizeText,
 * which lowers the size until the text fits. onLayout re-sets the text when the bounds change, so
 * the fit is redone for the new width.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlycore.R;

public class TextViewPlusSized extends AppCompatTextView {
    private static final String TAG = "TextView";

    private int widthStretchMax;

    public TextViewPlusSized(Context context) {
        super(context);
    }

    public TextViewPlusSized(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlusSized(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * Order of preference: the XML maximum, the suggested minimum width, the current width, then
     * the measured width. It returns 0 if none is positive, and resizeText then returns early.
     */
    private int getAutoWidthValue() {
        int myWidth = getWidth();
        int myMinimumWidth = getSuggestedMinimumWidth();
        int myMeasuredWidth = getMeasuredWidth();
        return widthStretchMax > 0 ? widthStretchMax :
                myMinimumWidth > 0 ? myMinimumWidth :
                        myWidth > 0 ? myWidth :
                                myMeasuredWidth > 0 ? myMeasuredWidth :
                                        0;
    }

    private void setCustomFont(Context ctx, AttributeSet attrs) {
        TypedArray array = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);

        String customFont = array.getString(0);
        // -1 when the attribute is absent. getAutoWidthValue treats this, and the 0 left by the
        // one-argument constructor, as unset.
        widthStretchMax = array.getDimensionPixelSize(1, -1);
        setCustomFont(ctx, customFont);

        array.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only on a bounds change, because setText re-runs the resize with the newly available
        // width.
        if(changed) {
            setText(getText());
        }
    }

    public void resizeText(int maxWidth, CharSequence sequence) {
        float trySize;
        // Available width is maxWidth minus 2dp of slack, the right padding and the left compound
        // padding.
        int viewWidth = (int) (maxWidth - Utils.dpToPx(2, getContext())) - getPaddingRight() - getCompoundPaddingLeft();

        if (sequence == null || sequence.length() == 0 || viewWidth <= 0) {
            return;
        }

        TextPaint textPaint = getPaint();
        trySize = textPaint.getTextSize();

        Rect bounds = new Rect();

        textPaint.setTextSize(trySize);
        textPaint.getTextBounds(sequence.toString(),0,sequence.length(),bounds);

        // shrink the text size until the text fits into the available width
        while (bounds.width() >= viewWidth && trySize >= 1) {
            // The size drops 1px per pass and must end strictly narrower than viewWidth. It can go
            // below 1px if nothing larger fits.
            trySize -= 1.0;
            textPaint.setTextSize(trySize);
            textPaint.getTextBounds(sequence.toString(),0,sequence.length(),bounds);
        }
        textPaint.setTextSize(trySize);

        // Sizes only shrink. Text that already fits keeps the current size, and because each call
        // starts from that size, a shorter text later does not grow back.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
    }

    /**
     * Returns false and leaves the typeface unchanged when the asset cannot be loaded.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        setTypeface(tf);
        return true;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // The resize runs before the text is stored, on every setText call, including the one from
        // onLayout.
        int maxWidth = getAutoWidthValue();
        resizeText(maxWidth, text);
        super.setText(text, type);
    }
}
