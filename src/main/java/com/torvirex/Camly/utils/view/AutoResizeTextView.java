package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlycore.R;

/**
 * TextView that loads a font asset named in its attributes and fits its text to its width on every
 * setText.
 */
public class AutoResizeTextView extends AppCompatTextView {
    /**
     * Each resize starts from this size, so text can grow back after an earlier shrink. The value
     * is -1 until the constructor sets it.
     */
    private float startFontSize = -1f;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        setCustomFont(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
        // Captured after super and the font setup, so it holds the size from the layout or style.
        this.startFontSize = this.getPaint().getTextSize();
    }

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

    // applies the custom font named in the layout attributes
    private void setCustomFont(Context context, AttributeSet attrs) {
        // The first TextViewPlus attribute is used as the asset path. The array is recycled once
        // read.
        TypedArray sets = context.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        String customFont = sets.getString(0);
        setCustomFont(context, customFont);
        sets.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-setting the same text after a layout change refits it to the new width, because
        // setText calls resizeText.
        if (changed) {
            setText(getText());
        }
    }

    /**
     * Shrinks the text size, starting from the initial font size, until the text fits the specified width
     */
    public void resizeText(int width, CharSequence text) {

        width -= Utils.dpToPx(2.0f, getContext());

        if (text == null) return;
        if (text.length() == 0) return;
        if (width <= 0) return;

        // Get the text view's paint object
        TextPaint textPaint = this.getPaint();

        Typeface font = textPaint.getTypeface();
        float targetTextSize = textPaint.getTextSize();
        // While the super constructor runs, the field initializer has not run yet and this is 0.
        // It fails the check, so the current size is used.
        if (this.startFontSize > 0) targetTextSize = this.startFontSize;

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
     * Set typeface for current object
     *
     * @param context context for the assets
     * @param asset   - typeface file in assets
     * @return - successfully
     */
    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }

    /**
     * Override the set text to reset the text size
     */
    @Override
    public void setText(final CharSequence text, BufferType type) {
        // Resizing comes before super.setText so the new size applies to this text. Before layout
        // the width is usually 0, and resizing is skipped.
        resizeText(getAutoWidthValue(), text);
        super.setText(text, type);
    }

    private String TAG = "AutoResizeTextView";
}
