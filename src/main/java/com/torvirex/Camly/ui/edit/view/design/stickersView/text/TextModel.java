package com.torvirex.Camly.ui.edit.view.design.stickersView.text;

import android.graphics.Color;

/**
 * What a text sticker shows: the text, its font (an asset path), colours, the outline's share of
 * the line height and the horizontal stretch. Passed between screens as Gson JSON.
 */
public class TextModel {
    private String text = "";
    private String font;
    private int color = Color.WHITE;
    private int borderColor = Color.BLACK;
    private float borderPercent = 0;
    private float scalePercent = 0;

    public TextModel() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    /** White from the colour dialog (ColorPaletteDialog reports it as 0x00FFFFFF) is read as white, as SizeViewFragment reads it. */
    public int getColor() {
        return color == 0x00FFFFFF ? Color.WHITE : color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBorderColor() {
        return borderColor == 0x00FFFFFF ? Color.WHITE : borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorderPercent() {
        return borderPercent;
    }

    public void setBorderPercent(float borderPercent) {
        this.borderPercent = borderPercent;
    }

    public float getScalePercent() {
        return scalePercent;
    }

    public void setScalePercent(float scalePercent) {
        this.scalePercent = scalePercent;
    }
}
