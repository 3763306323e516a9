package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.torvirex.Camly.utils.Utils;

/**
 * Variant that subtracts padding and retries on the main thread when it cannot size the text yet.
 */
public class AutoResizeTextViewPostValidate extends AppCompatTextView {
    public AutoResizeTextViewPostValidate(Context context) {
        this(context, null);
    }

    public AutoResizeTextViewPostValidate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextViewPostValidate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the laid-out width is used. It is 0 before layout, which sends resizeText into a posted
     * retry.
     */
    private int getAutoWidthValue() {
        int width1 = this.getWidth();

        if (width1 > 0) {
            return width1;
        }

        return 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setText(getText());
        }
    }

    /**
     * Shrinks the text size until the text fits the specified width minus the padding;
     * retries on the main thread when it can't be done yet
     */
    public void resizeText(int width, CharSequence text) {

        width -= Utils.dpToPx(2.0f, getContext());

        // Padding is removed so the text fits the content area. For example, 200px minus 4px (2dp
        // at density 2) minus 8px on each side leaves 180px.
        width-=getPaddingLeft();
        width-=getPaddingRight();

        if (text == null || width <= 0 || text.length() == 0) {
            //post validate
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    resizeText(getAutoWidthValue(), getText());
                }
            });
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = this.getPaint();

        Typeface font = textPaint.getTypeface();
        // Starts from the current size, so text shrunk once does not grow back here.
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

        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
    }

    /**
     * Override the set text to reset the text size
     */
    @Override
    public void setText(final CharSequence text, BufferType type) {
        // Resizing comes before super.setText so the new size applies to this text.
        resizeText(getAutoWidthValue(), text);
        super.setText(text, type);
    }
}
