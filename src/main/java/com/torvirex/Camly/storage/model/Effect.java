/*
 * Holds the settings of one effect step, mostly as nullable boxed fields so that an unset value
 * can be told apart from a set one. The primitive getters turn null into a fixed default. Filter
 * keeps a list of these objects and changes their layer rotation and flip fields through the
 * setters here. Filter's equality test compares those lists, so it relies on the equals method
 * below.
 */
package com.torvirex.Camly.storage.model;

import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.view.adjust.lowpoly.TriangleLowPoly;

import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class Effect {
    public static final String CONTENT_MODE_FILL = "fill";
    public static final String CONTENT_MODE_ASPECT_FILL = "aspect_fill";
    public static final String CONTENT_MODE_TILING = "tiling";
    /**
     * Public and left out of equals and hashCode, as are contentMode, layerRotation and both flip
     * flags, so two effects that differ only in these fields compare equal.
     */
    public List<TriangleLowPoly> lowPolyTriangles;
    private String type;
    private String color;
    /**
     * Null until set; equals compares it by content through Arrays.equals, so two distinct arrays
     * holding the same numbers match.
     */
    private float[] hsl = null;
    private Double value;
    private Float sensitivity;
    private String layer;
    private String contentMode;
    private String mode;
    private Boolean rotatable;
    private Rotation layerRotation;
    private Boolean isLayerFlipHorizontal;
    private Boolean isLayerFlipVertical;
    private Boolean cropable;
    private String acv;

    public Effect() {
    }

    public Effect(String type) {
        this.type = type;
    }

    public Effect(String type, Double value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Compares ten fields with a null-safe check each: two nulls match, while a null and a
     * non-null do not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Effect effect = (Effect) o;

        if (type != null ? !type.equals(effect.type) : effect.type != null) return false;
        if (sensitivity != null ? !sensitivity.equals(effect.sensitivity) : effect.sensitivity != null)
            return false;
        if (color != null ? !color.equals(effect.color) : effect.color != null) return false;
        if (acv != null ? !acv.equals(effect.acv) : effect.acv != null) return false;
        if (layer != null ? !layer.equals(effect.layer) : effect.layer != null) return false;
        if (mode != null ? !mode.equals(effect.mode) : effect.mode != null) return false;
        if (value != null ? !value.equals(effect.value) : effect.value != null) return false;
        if (!Arrays.equals(hsl, effect.hsl)) return false;

        if (rotatable != null ? !rotatable.equals(effect.rotatable) : effect.rotatable != null)
            return false;
        return cropable != null ? cropable.equals(effect.cropable) : effect.cropable == null;

    }

    /**
     * Folds the same ten fields as equals, in the same order, using the 31 multiplier and 0 for
     * null, so equal effects give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (sensitivity != null ? sensitivity.hashCode() : 0);
        result = 31 * result + (color != null ? color.hashCode() : 0);
        result = 31 * result + (acv != null ? acv.hashCode() : 0);
        result = 31 * result + (layer != null ? layer.hashCode() : 0);
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(hsl);
        result = 31 * result + (rotatable != null ? rotatable.hashCode() : 0);
        result = 31 * result + (cropable != null ? cropable.hashCode() : 0);
        return result;
    }

    public boolean isCropable() {
        // An unset flag counts as false.
        return cropable == null ? false : cropable;
    }

    public String getAcv() {
        return acv;
    }

    public void setAcv(String acv) {
        this.acv = acv;
    }

    public void setCropable(Boolean cropable) {
        this.cropable = cropable;
    }

    public boolean isLayerFlipHorizontal() {
        return isLayerFlipHorizontal == null ? false : isLayerFlipHorizontal;
    }

    public void setLayerFlipHorizontal(boolean layerFlipHorizontal) {
        this.isLayerFlipHorizontal = layerFlipHorizontal;
    }

    public boolean isLayerFlipVertical() {
        // Unlike the horizontal flag, an unset vertical flag reads as true, which is the value
        // setDefaultRotation writes.
        return isLayerFlipVertical == null ? true : isLayerFlipVertical;
    }

    public void setLayerFlipVertical(boolean layerFlipVertical) {
        this.isLayerFlipVertical = layerFlipVertical;
    }

    public float[] getHsl() {
        return hsl;
    }

    public void setHsl(float[] hsl) {
        this.hsl = hsl;
    }

    public Rotation getLayerRotation() {
        // Null reads as NORMAL, so Filter's rotation step always receives a defined angle from
        // here.
        return layerRotation == null ? Rotation.NORMAL : layerRotation;
    }

    public void setLayerRotation(Rotation layerRotation) {
        this.layerRotation = layerRotation;
    }

    /**
     * Returns the raw flag, which may be null; getRotatableValue below maps null to false.
     */
    public Boolean getRotatable() {
        return rotatable;
    }

    public boolean getRotatableValue() {
        return rotatable == null ? false : rotatable;
    }

    public void setRotatable(Boolean rotatable) {
        this.rotatable = rotatable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getValueFloat() {
        // Null gives 0f; a set value is narrowed from double to float.
        return value == null ? 0f : value.floatValue();
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public Float getSensitivity() {
        return this.sensitivity;
    }

    /**
     * Takes a boxed value so a caller can clear the sensitivity with null, whereas the primitive
     * overload below always stores a number.
     */
    public void setSensitivityFloat(Float sensitivityFloat) {
        this.sensitivity = sensitivityFloat;
    }

    public void setSensitivity(float sensitivityFloat) {
        this.sensitivity = sensitivityFloat;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getLayer() {
        return layer;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    public String getContentMode() {
        return contentMode;
    }

    public void setContentMode(String contentMode) {
        this.contentMode = contentMode;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Resets orientation to no rotation, no horizontal flip and vertical flip on;
     * Filter.setDefaultRotation calls this for each effect.
     */
    public void setDefaultRotation() {

        this.layerRotation = Rotation.NORMAL;
        this.isLayerFlipHorizontal = false;
        this.isLayerFlipVertical = true;
    }

    @Override
    public String toString() {
        // Gives the type followed by the mode in parentheses, so type grain with mode soft gives
        // grain(soft). An empty or null mode adds nothing, and a null type prints as null.
        return "" + getType() +
                ((TextUtils.isEmpty(getMode())) ? "" : "(" + getMode() + ")");
    }
}
