/*
 * Draws the text twice when the model has an outline: first as a stroke in the border colour, then
 * the normal fill over it. resizeText derives a text size from the size the view had when
 * constructed, so the widest line fits the content width. setModel supplies the outline settings.
 * invalidate is held back while onDraw swaps colours mid-draw.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text editor's field: shows the model's outline under the text and shrinks the text so the
 * widest line fits.
 */
public class EditTextCustom extends AppCompatEditText {
    private TextModel model;
    /**
     * Text size captured in each constructor; resizeText never sets a size above it.
     */
    private float maxTextSize;
    /**
     * True only during onDraw's stroke pass.
     */
    private boolean drawingOutline = false;

    public EditTextCustom(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    public EditTextCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public EditTextCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSize = getTextSize();
    }

    public void setModel(TextModel model) {
        this.model = model;
        invalidate();
    }

    public void resizeText(CharSequence text) {
        // Content width is zero before layout, so nothing is resized until the view has been
        // measured.
        int available = getWidth() - getPaddingLeft() - getPaddingRight();
        if (text == null || available <= 0) return;
        // Measures with a copy so the view's own paint keeps its current size.
        Paint paint = new Paint(getPaint());
        paint.setTextSize(maxTextSize);
        // Starting at 1 keeps empty text or blank lines from dividing by zero; the min below then
        // caps the size at maxTextSize.
        float widest = 1;
        for (String line : text.toString().split("\n")) widest = Math.max(widest, paint.measureText(line));
        // Example: maxTextSize 60, available 300, widest 600 gives 30; widest 200 gives 90, capped
        // to 60.
        float size = Math.min(maxTextSize, maxTextSize * available / widest);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void invalidate() {
        // setTextColor invalidates, so without this the colour swaps in onDraw would schedule
        // another redraw on every frame.
        if (!drawingOutline) super.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (model != null && model.getBorderPercent() > 0) {
            drawingOutline = true;
            int fill = getCurrentTextColor();
            setTextColor(model.getBorderColor());
            getPaint().setStyle(Paint.Style.STROKE);
            // Example: borderPercent 0.4 and text size 40 px give a 4 px stroke.
            getPaint().setStrokeWidth(model.getBorderPercent() * getTextSize() * 0.25f);
            super.onDraw(canvas);
            // Restores the fill style and colour before the second pass, which paints the fill
            // over the stroke.
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(fill);
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
