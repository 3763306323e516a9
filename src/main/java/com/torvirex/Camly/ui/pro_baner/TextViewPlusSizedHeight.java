/*
 * Shrinks the font size of a text view until its text fits the view's available width and height,
 * and can apply a typeface loaded from assets. The attribute constructors apply the font and then
 * size the text. Each setText call resizes before handing the text to the superclass. onLayout
 * sets the text again when the bounds change, so sizing reruns with real dimensions. initTextSize
 * keeps the first size seen, so every resize starts from the original size rather than the last
 * shrunk one.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlycore.R;

public class TextViewPlusSizedHeight extends AppCompatTextView {
    // Attributes
    private static final String TAG = "TextView";

    // Creator
    public TextViewPlusSizedHeight(Context context) {
        super(context);
    }


    public TextViewPlusSizedHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }


    public TextViewPlusSizedHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    /**
     * Takes the first positive value among suggested minimum, current and measured height. Before
     * layout with no minimum set this yields 0, which makes resizeText return early.
     */
    private int getAutoHeightValue() {
        int height = getHeight();
        int suggest = getSuggestedMinimumHeight();
        int measured = getMeasuredHeight();

        if (suggest > 0) return suggest;
        else if (height > 0) return height;
        else if (measured > 0) return measured;

        return 0;
    }

    private int getAutoWidthValue() {
        int width = getWidth();
        int suggest = getSuggestedMinimumWidth();
        int measured = getMeasuredWidth();

        if (suggest > 0) return suggest;
        else if (width > 0) return width;
        else if (measured > 0) return measured;

        return 0;
    }
    // Getter
    private Point getTextWidth(int width){
        return getTextWidth(width, getText());
    }

    /**
     * If the text fits on one line, returns its natural bounds. Otherwise it wraps the text with a
     * StaticLayout at the given width and narrows that width one pixel at a time.
     */
    private Point getTextWidth(int width, CharSequence source){
        if(source.length()==0) return new Point(0, 0);

        Paint paint = new Paint();
        Rect bounds = new Rect();
        paint.setTextSize(getTextSize());
        if(getTypeface() != null)paint.setTypeface(getTypeface());
        String text = source.toString();
        paint.getTextBounds(text, 0, text.length(), bounds);
        StaticLayout static_layout;

        if(bounds.width() > width){
            TextPaint text_paint = new TextPaint();
            text_paint.setTextSize(getTextSize());
            if(getTypeface() != null)text_paint.setTypeface(getTypeface());
            static_layout = new StaticLayout(source, text_paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // Narrow the layout until the line count changes
            int oldHeight = (int) Math.ceil(static_layout.getHeight()/bounds.height());
            // The loop stops once the ratio of layout height to single-line height differs from
            // its starting value, or the width reaches 1. The result's x is the width just before
            // that change (width + 1), and its y is the wrapped layout height.
            while( (int) Math.ceil(static_layout.getHeight()/bounds.height()) == oldHeight && width > 1){
                width--;
                static_layout = new StaticLayout(source, text_paint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            }
            return new Point(width + 1, static_layout.getHeight());
        }
        return new Point(bounds.width(), bounds.height());
    }

    private void setCustomFont(Context context, AttributeSet attrs) {
        if(isInEditMode()) return;

        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.TextViewPlus);

        // Index 0 of the TextViewPlus styleable is read as the asset path of the font.
        String customFont = attributeArray.getString(0);
        setCustomFont(context, customFont);
        attributeArray.recycle();

        // Sizing runs here with whatever dimensions exist at construction; onLayout repeats it
        // once real bounds are known.
        int maxWidth = getAutoWidthValue();
        int maxHeight = getAutoHeightValue();
        resizeText(maxWidth, maxHeight, getText());
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The overridden setText recomputes the size against the new layout dimensions.
        if(changed) setText(getText());
    }



    /**
     * A value of -1 or 0 means no original size has been captured yet.
     */
    private float initTextSize = -1;
    public void resizeText(int maxWidth, int maxHeight, CharSequence text) {
        // Removes a 2dp margin and the compound paddings. For example, maxWidth 200px at density 2
        // loses 4px, and left and right paddings of 8px each leave a targetWidth of 180.
        int targetWidth = (int) (maxWidth - Utils.dpToPx(2.f, getContext())) - getCompoundPaddingRight() - getCompoundPaddingLeft();
        int targetHeight = (int) (maxHeight - Utils.dpToPx(2.f, getContext())) - getCompoundPaddingTop() - getCompoundPaddingBottom();

        if (text == null || text.length() == 0 || targetWidth <= 0 || targetHeight <= 0)  return;

        TextPaint textPaint = getPaint();
        if (initTextSize <= 0) {
            initTextSize = textPaint.getTextSize();
        }

        float fontSize = initTextSize;

        Rect bounds = new Rect();
        textPaint.setTextSize(fontSize);
        textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);
        // Drops one pixel per pass. From the first pass on, bounds hold the wrapped size from
        // getTextWidth, so text that wraps within targetWidth is judged by its wrapped height. The
        // fontSize >= 1 guard lets the size end at 0.
        while ((bounds.width() >= targetWidth || bounds.height() >= targetHeight) && fontSize >= 1) {
            textPaint.setTextSize(--fontSize);
            textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);
            Point point = getTextWidth(targetWidth, text);
            bounds.left = 0;
            bounds.right = point.x;
            bounds.top = 0;
            bounds.bottom = point.y;
        }

        textPaint.setTextSize(fontSize);
        // Applying the size in pixels matches the pixel units read from the paint.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }



    public boolean setCustomFont(Context context, String font) {
        Typeface tf;
        try {
            // If loading fails, the error is logged and false is returned, so the current typeface
            // stays in place.
            tf = Typeface.createFromAsset(context.getAssets(), font);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: "+e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {
        int maxWidth = getAutoWidthValue();
        int maxHeight = getAutoHeightValue();
        // Resizing happens before super.setText so the new text is shown at the already adjusted
        // size.
        resizeText(maxWidth, maxHeight, text);
        super.setText(text, type);
    }
}
