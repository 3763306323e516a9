/*
 * Settings for one brush layer: brush drawables with their texture drawables, alpha, scale, stroke
 * count and sensitivity, plus the tensor points computed for that layer.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import java.util.List;

public class BrushParamsItem {
    /**
     * Stored as given; DiffusionProcess passes brush.length to sortTensorPoints and gives its
     * first layer two brushes with two textures.
     */
    private final int[] brush;
    private final int[] brushTexture;

    private float alpha;
    private float scaleBrush;
    /**
     * Used by DiffusionProcess as the maximum tensor point count for this layer's task.
     */
    private int strokeCount;
    private float sensitivity;

    /**
     * Null until DiffusionProcess sets it after sorting; while it is null or empty, getTotalPoints
     * counts strokeCount instead.
     */
    private List<TensorPoint> tensorPoints;

    public BrushParamsItem(int[] brush, int[] brushTexture, float alpha, float scaleBrush, int strokeCount, float sensitivity) {
        this.brush = brush;
        this.brushTexture = brushTexture;
        this.alpha = alpha;
        this.scaleBrush = scaleBrush;
        this.strokeCount = strokeCount;
        this.sensitivity = sensitivity;
    }

    public float getAlpha() {
        return alpha;
    }

    public int[] getBrush() {
        return brush;
    }

    public int[] getBrushTexture() {
        return brushTexture;
    }

    public float getScaleBrush() {
        return scaleBrush;
    }

    public float getSensitivity() {
        return sensitivity;
    }

    public int getStrokeCount() {
        return strokeCount;
    }

    public List<TensorPoint> getTensorPoints() {
        return tensorPoints;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setScaleBrush(float scaleBrush) {
        this.scaleBrush = scaleBrush;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public void setStrokeCount(int strokeCount) {
        this.strokeCount = strokeCount;
    }

    public void setTensorPoints(List<TensorPoint> tensorPoints) {
        this.tensorPoints = tensorPoints;
    }
}
