/*
 * Models a shop pack: a cover, a name, ribbon colours and a list of FilterPack entries, each a
 * named list of Effect settings. Effect keeps its crop and rotate flags as strings and turns them
 * into booleans on read.
 */
package com.torvirex.Camly.service.model;

import java.util.ArrayList;
import java.util.List;

public class ShopPack {

    private String coverUrl;
    private String name;

    private String ribbonColor;
    private String ribbonCornersColor;

    /**
     * Starts empty with no setter; getFilters and getPacks both return this same list.
     */
    private List<FilterPack> filters = new ArrayList<>();

    public String getCoverUrl() {
        return coverUrl;
    }

    public List<FilterPack> getFilters() {
        return filters;
    }

    public String getName() {
        return name;
    }

    /**
     * Same list as getFilters, under another name.
     */
    public List<FilterPack> getPacks() {
        return filters;
    }

    public String getRibbonColor() {
        return ribbonColor;
    }

    public String getRibbonCornersColor() {
        return ribbonCornersColor;
    }

    public static class Effect {

        private String type;
        private String cropable;
        private String rotatable;
        /**
         * Boxed, like value below, so either can be null when not provided.
         */
        private Float sensitivity;
        private String contentMode;

        private Double value;
        private String mode;
        private String acv;
        private String color;

        /**
         * Null until set. setHsl stores the given array and getHsl returns that same array, so
         * changes through either reach this Effect.
         */
        private float[] hsl = null;

        private String layer;

        public String getAcv() {
            return acv;
        }

        public String getColor() {
            return color;
        }

        public String getContentMode() {
            return contentMode;
        }

        /**
         * Case-insensitive "true" or "1" gives true. null, "0", "yes" or " 1" give false, since
         * there is no trimming.
         */
        public boolean getCropable() {
            if (cropable == null) {
                return false;
            }

            if (cropable.equalsIgnoreCase("true")) {
                return true;
            }
            if (cropable.equalsIgnoreCase("1")) {
                return true;
            }

            return false;
        }

        public float[] getHsl() {
            return hsl;
        }

        public String getLayer() {
            return layer;
        }

        public String getMode() {
            return mode;
        }

        /**
         * Uses the same string rule as getCropable.
         */
        public boolean getRotatable() {
            if (rotatable == null) {
                return false;
            }

            if (rotatable.equalsIgnoreCase("true")) {
                return true;
            }
            if (rotatable.equalsIgnoreCase("1")) {
                return true;
            }
            return false;
        }

        public Float getSensitivity() {
            return sensitivity;
        }

        public String getType() {
            return type;
        }

        public Double getValue() {
            return value;
        }

        public void setAcv(String acv) {
            this.acv = acv;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setContentMode(String contentMode) {
            this.contentMode = contentMode;
        }

        public void setCropable(String cropable) {
            this.cropable = cropable;
        }

        public void setHsl(float[] hsl) {
            this.hsl = hsl;
        }

        public void setLayer(String layer) {
            this.layer = layer;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public void setRotatable(String rotatable) {
            this.rotatable = rotatable;
        }

        public void setSensitivity(Float sensitivity) {
            this.sensitivity = sensitivity;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(Double value) {
            this.value = value;
        }
    }

    public static class FilterPack {
        /**
         * Starts empty, but setEffects can store null, which getEffects then returns.
         */
        private List<Effect> effects = new ArrayList<>();
        private String name;

        public List<Effect> getEffects() {
            return effects;
        }

        public String getName() {
            return name;
        }

        public void setEffects(List<Effect> effects) {
            this.effects = effects;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
