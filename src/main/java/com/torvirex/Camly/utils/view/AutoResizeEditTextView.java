package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import com.torvirex.Camly.utils.Utils;

/**
 * EditText that can shrink its text to fit a given width through resizeText. Nothing in this class
 * calls it.
 */
public class AutoResizeEditTextView extends AppCompatEditText {
    public AutoResizeEditTextView(Context context) {
        this(context, null);
    }

    public AutoResizeEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Prefers the laid-out width, then the measured width, then the suggested minimum width.
     * Returns 0 when none is positive.
     */
    private int getAutoWidthValue() {
        int width1 = this.getWidth();
        int width2 = this.getSuggestedMinimumWidth();
        int width3 = this.getMeasuredWidth();
        if (width1 > 0) {
            return width1;
        } else if (width3 > 0) {
            return width3;
        } else if (width2 > 0) {
            return width2;
        } else {
            return 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Shrinks the text size until the text fits the specified width
     */
    public void resizeText(int width, CharSequence text) {

        // The 2dp margin is taken off before the checks, so a width of 2dp or less is rejected.
        // For example, 100px at density 2 becomes 96px.
        width -= Utils.dpToPx(2.0f, getContext());

        if (text == null) return;
        if (text.length() == 0) return;
        if (width <= 0) return;

        // Get the text view's paint object
        TextPaint textPaint = this.getPaint();

        Typeface font = textPaint.getTypeface();
        // Sizes are measured with the default bold typeface. The previous typeface is restored
        // after the loop.
        Typeface tFont = Typeface.defaultFromStyle(Typeface.BOLD);
        textPaint.setTypeface(tFont);

        // Store the current text size
        float targetTextSize = textPaint.getTextSize();

        // Get the required text width
        Rect bounds = new Rect();

        textPaint.setTextSize(targetTextSize);
        textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);

        // Until we either fit within our text view or we had reached our min
        // text size, incrementally try smaller sizes
        while (((bounds.width() >= (width))) && (targetTextSize >= 1)) {
            targetTextSize -= 1;
            textPaint.setTextSize(targetTextSize);
            textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);
        }

        textPaint.setTextSize(targetTextSize);
        textPaint.setTypeface(font);
        // Applied in px so the measured size is not scaled by density a second time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {
        super.setText(text, type);
    }
}
