/*
 * A text view that loads a typeface from an asset path given in XML and shrinks its text size so
 * one line fits a width also given in XML. Every setText and every layout change reruns the fit.
 * Each fit starts from the size captured at the first fit, so text can grow back after shorter
 * content. Without a positive width attribute the size is never changed.
 */
package com.torvirex.Camly.ui.pro_baner;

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

    //載入自訂義字型

    private int widthStretchMax;
    /**
     * Captured once on the first fit pass; below zero means not yet captured.
     */
    private float initTextSize = -1F;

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

    private int getAutoWidthValue() {
        int width = this.getWidth();
        int suggest = this.getSuggestedMinimumWidth();
        int measuredW = this.getMeasuredWidth();


        int result = 0;

        // Width source in order: the XML maximum, then the suggested minimum width, the current
        // width, the measured width, else 0.
        if (widthStretchMax > 0)
            return widthStretchMax;

        if (suggest > 0)
            return suggest;

        if (width > 0)
            return width;

        if (measuredW > 0)
            return measuredW;

        return result;
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.TextViewPlus);
        String fontPath = a.getString(0);
        // Attribute index 1; -1 when absent, which disables resizing.
        widthStretchMax = a.getDimensionPixelSize(1, -1);

        this.setCustomFont(context, fontPath);

        a.recycle();

        this.resizeText(getAutoWidthValue(), this.getText());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // Re-applying the same text reruns the fit against the new size.
            setText(getText());
        }
    }

    public void resizeText(int viewWidth, CharSequence text) {
        // Example: 300 px with 2 dp at density 2 gives 296, and paddings of 10 and 10 leave 276 px
        // for text.
        viewWidth = (int) (viewWidth - Utils.dpToPx(2F, getContext()));

        int textAreaWidth = viewWidth - this.getPaddingRight() - this.getCompoundPaddingLeft();

        if (text == null || text.length() == 0 || textAreaWidth <= 0 || widthStretchMax <= 0) return;

        TextPaint textPan;// default paint object for the text view

        textPan = getPaint(); // get current paint

        if (initTextSize <= 0) {
            initTextSize = textPan.getTextSize();
        }

        float textSizeInPx = initTextSize;

        // set default pixel rect for the text
        Rect bounds = new Rect();
        textPan.setTextSize(textSizeInPx); // Use default text size defined in Edit XML
        textPan.getTextBounds(text.toString(), 0, text.length(), bounds);

        // Shrinks 1 px per pass until the single-line text bounds are strictly narrower than the
        // area, or until the size falls below 1 px.
        while (bounds.width() >= textAreaWidth && textSizeInPx >= 1) {// Do while text width is greater than available view width
            textSizeInPx -= 1; // decrease text size by 1 px
            textPan.setTextSize(textSizeInPx);
            textPan.getTextBounds(text.toString(), 0, text.length(), bounds);
        }

        textPan.setTextSize(textSizeInPx);
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInPx);
    }

    public boolean setCustomFont(Context context, String asset) {

        // true: font set. false: font not set
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }
        this.setTypeface(tf);
        return true;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Also runs during construction, where widthStretchMax is still 0 until the attributes are
        // read, so those early calls leave the size alone.
        resizeText(getAutoWidthValue(), text);
        super.setText(text, type);
    }
}
