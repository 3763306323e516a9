/*
 * One sampled tensor pixel: its color, its position as fractions of tensor width and height, its
 * force and its angle in degrees. sortTensorPoints fills brushIndex and forcePercent after
 * construction, and drawBrushes reads them to choose the brush, rotation and size.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

public class TensorPoint {

    private int color;
    private double x;
    private double y;
    private float force;
    private int brushIndex;
    private float angleDegrees;
    /**
     * Force divided by the tensor's peak force; drawBrushes draws points with a higher value
     * smaller.
     */
    private float forcePercent;

    public float getForce() {
        return force;
    }

    public float getAngleDegrees() {
        return angleDegrees;
    }

    public int getBrushIndex() {
        return brushIndex;
    }

    public void setBrushIndex(int brushIndex) {
        this.brushIndex = brushIndex;
    }

    public TensorPoint(int color, double x, double y, float force, float angleDegrees) {
        this.color = color;
        this.x = x;
        this.y = y;
        this.force = force;
        this.angleDegrees = angleDegrees;
    }

    public int getColor() {
        return color;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setForcePercent(float forcePercent) {
        this.forcePercent = forcePercent;
    }

    public float getForcePercent() {
        return forcePercent;
    }
}
