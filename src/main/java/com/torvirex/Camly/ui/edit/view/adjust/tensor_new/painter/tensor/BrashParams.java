/*
 * Groups the brush layers for a painting pass with a paper value, which defaults to 1 with no
 * brushes; DiffusionProcess sets three layers and paper 4.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

public class BrashParams {

    private BrushParamsItem[] brush = new BrushParamsItem[]{};
    private int paper = 1;

    public BrashParams() {

    }

    public BrashParams(BrushParamsItem[] brush, int paper) {
        this.brush = brush;
        this.paper = paper;
    }

    public BrushParamsItem[] getBrush() {
        return brush;
    }

    public int getPaper() {
        return paper;
    }

    public void setPaper(int paper) {
        this.paper = paper;
    }
}
