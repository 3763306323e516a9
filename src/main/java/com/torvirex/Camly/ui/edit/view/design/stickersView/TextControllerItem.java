/*
 * Lays out the model's text as lines, each LINE_HEIGHT tall in the sticker's own coordinates:
 * updateImageRect sizes imageRect from the widest line, and drawTextWithStroke draws each line
 * centred, with an optional outline under the fill. Both call preparePaint first, since width and
 * glyphs depend on the model's scale and font. draw applies the item matrix and then draws the
 * text. setTextModel swaps the model and resizes, then moves the sticker so its centre stays put.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;

import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel;

/**
 * A text sticker: each line of the model's text fills one line height of imageRect, stretched by
 * the model's scale and outlined by its border share, as the saved sticker is replayed.
 */
public class TextControllerItem extends ControllerItem {

    /**
     * Text size is 0.8 of this, 100, and 0.2 of it, 25, is added to the width as padding.
     */
    private static final float LINE_HEIGHT = 125;
    private TextModel textModel;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextControllerItem(TextModel textModel, Context context, View imageView) {
        super(context, imageView);
        this.textModel = textModel;
        drawable = new TextControllerItemDrawable(this);
        updateImageRect();
    }

    public TextModel getTextModel() {
        return textModel;
    }

    /** New text keeps the sticker's centre. */
    public void setTextModel(TextModel textModel) {
        PointF before = getCenter();
        this.textModel = textModel;
        updateImageRect();
        PointF after = getCenter();
        // Moves by the difference of the two centres, so a longer text grows equally to both
        // sides.
        translate(before.x - after.x, before.y - after.y);
    }

    @Override
    public int getColor() {
        // The colour lives in the model, not in the base class field.
        return textModel.getColor();
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        // -1 is kept out of the model, so the text keeps its colour.
        if (color != -1) textModel.setColor(color);
    }

    private String[] lines() {
        // Empty or null text becomes one space, so the rect is one line high; split drops trailing
        // empty lines, so "a\n\n" is one line.
        return TextUtils.isEmpty(textModel.getText()) ? new String[]{" "} : textModel.getText().split("\n");
    }

    private void preparePaint() {
        // Scale percent 0 gives normal width; 0.5 stretches glyphs to 1.5 times.
        paint.setTextScaleX(textModel.getScalePercent() + 1);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(LINE_HEIGHT * 0.8f);
        paint.setTypeface(Typeface.DEFAULT);
        // A font that fails to load leaves the default typeface set just above.
        if (!TextUtils.isEmpty(textModel.getFont())) {
            try {
                paint.setTypeface(Typeface.createFromAsset(context.getAssets(), textModel.getFont()));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updateImageRect() {
        preparePaint();
        // Starting at 1 keeps the width above zero even when every line measures 0.
        float width = 1;
        for (String line : lines()) width = Math.max(width, paint.measureText(line));
        // Example: two lines with the widest at 400 give a 425 by 250 rect.
        imageRect.set(0, 0, width + LINE_HEIGHT * 0.2f, LINE_HEIGHT * lines().length);
    }

    /** Draws the text into imageRect (canvas in the sticker's own coordinates). */
    public void drawTextWithStroke(Canvas canvas) {
        if (canvas == null) return;
        preparePaint();
        String[] lines = lines();
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < lines.length; i++) {
            // Centres the glyphs in line i's slot: with ascent -93 and descent 24, the baseline
            // sits (125+93-24)/2 = 97 below the slot's top.
            float baseline = imageRect.top + LINE_HEIGHT * i + (LINE_HEIGHT - metrics.ascent - metrics.descent) / 2;
            if (textModel.getBorderPercent() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                // A border share of 0.4 gives a stroke 0.4*25 = 10 wide.
                paint.setStrokeWidth(textModel.getBorderPercent() * LINE_HEIGHT * 0.2f);
                paint.setColor(textModel.getBorderColor());
                canvas.drawText(lines[i], imageRect.centerX(), baseline, paint);
            }
            // The fill is drawn after the outline, so it covers the stroke's inner half.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(textModel.getColor());
            // Alpha applies to the fill only, replacing the alpha that setColor took from the
            // model's colour.
            if (alpha != null) paint.setAlpha((int) (255 * alpha));
            canvas.drawText(lines[i], imageRect.centerX(), baseline, paint);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!visible) return;
        canvas.save();
        canvas.concat(matrix);
        drawTextWithStroke(canvas);
        canvas.restore();
    }
}
