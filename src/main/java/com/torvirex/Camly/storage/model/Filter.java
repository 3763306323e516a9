/*
 * Groups an ordered list of effects under a name and applies orientation changes across them.
 * Rotation and flipping touch only effects whose rotatable flag is set, while resetting touches
 * every non-null effect. A filter may point back to the pack that holds it. That pack supplies a
 * fallback name and takes part in equality by its id alone.
 */
package com.torvirex.Camly.storage.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;

public class Filter {
    public long lastApplyDate;
    public boolean isFavorite;

    private String name = "no name";
    public String actionsJson;
    private List<Effect> effects = new ArrayList<>();

    /**
     * Transient, so serialization that honours the modifier skips this back reference.
     */
    public transient FilterPack filterPack;

    public transient boolean isSelected;

    public Filter() {

    }

    public Filter(String name) {
        this.name = name;
    }

    public Filter(String name, List<Effect> effects) {
        this.name = name;
        // Copies the given items into the filter's own list, whereas setEffects stores the
        // caller's list itself.
        this.effects.addAll(effects);
    }

    /**
     * Steps a quarter turn backwards around the cycle NORMAL, 270, 180, 90, NORMAL, so ROTATION_90
     * gives NORMAL. Any other input, including null, gives null.
     */
    private Rotation getNextRotateable(Rotation layerRotation) {
        if (layerRotation == Rotation.NORMAL) return Rotation.ROTATION_270;
        if (layerRotation == Rotation.ROTATION_90) return Rotation.NORMAL;
        if (layerRotation == Rotation.ROTATION_180) return Rotation.ROTATION_90;
        if (layerRotation == Rotation.ROTATION_270) return Rotation.ROTATION_180;
        return null;
    }

    /**
     * Two filters match when their names and effect lists are equal and either both lack a pack or
     * both have packs with equal ids, where two null ids also match. Comparing the pack by id
     * rather than with FilterPack.equals keeps the test from walking back into the pack's filter
     * list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Filter filter = (Filter) o;

        if (name != null ? !name.equals(filter.name) : filter.name != null) return false;
        if (effects != null ? !effects.equals(filter.effects) : filter.effects != null)
            return false;
        if (this.filterPack == null && filter.filterPack != null) return false;
        if (this.filterPack != null && filter.filterPack == null) return false;
        if (this.filterPack != null) {
            if (this.filterPack.getId() != null) {
                return this.filterPack.getId().equals(filter.filterPack.getId());
            } else if (filter.filterPack.getId() != null) return false;
        } else if (this.filterPack != null || filter.filterPack != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the name, the effects and the pack id, the same parts that equals tests, so equal
        // filters hash alike.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (effects != null ? effects.hashCode() : 0);
        result = 31 * result + (this.filterPack != null && this.filterPack.getId() != null
                ? this.filterPack.getId().hashCode() : 0);
        return result;
    }

    /**
     * Toggles one flip flag on each rotatable effect. With isHorizontal true, an effect at NORMAL
     * has its horizontal flag toggled, while one at ROTATION_90 has its vertical flag toggled
     * instead.
     */
    public void flipLayers(boolean isHorizontal) {

        if (effects == null) return;
        for (Effect effect : effects) {
            if (effect == null) continue;
            if (!effect.getRotatableValue()) continue;

            // a layer turned by 90 or 270 degrees swaps its flip axes
            boolean flip = isHorizontal;
            if (effect.getLayerRotation() == Rotation.ROTATION_90 ||
                    effect.getLayerRotation() == Rotation.ROTATION_270) {
                flip = !flip;
            }

            if (flip) {
                effect.setLayerFlipHorizontal(!effect.isLayerFlipHorizontal());
            } else {
                effect.setLayerFlipVertical(!effect.isLayerFlipVertical());
            }
        }
    }

    public List<Effect> getEffects() {
        return effects;
    }

    public CharSequence getName() {
        // Uses the stored name when it is not empty. Otherwise, if the pack has a name and its
        // list contains this filter by equals, it builds the capitalised first letter of the pack
        // name plus the filter's index, so pack vintage at index 2 gives V2. In every other case
        // it returns null.
        if (!TextUtils.isEmpty(name)) return name;
        if (filterPack != null
                && !TextUtils.isEmpty(filterPack.getName())
                && filterPack.getFilters() != null && filterPack.getFilters().indexOf(this) >= 0) {
            return filterPack.getName().substring(0, 1).toUpperCase() + filterPack.getFilters().indexOf(this);
        }
        return null;
    }

    /**
     * Returns true as soon as any effect is rotatable, and false for a null or all-fixed list.
     */
    public boolean isRotatable() {
        if (effects == null) return false;
        for (Effect effect : effects) {
            if (effect == null) continue;
            if (effect.getRotatableValue()) return true;

        }
        return false;
    }

    public void rotateLayers() {
        if (effects == null) return;
        for (Effect effect : effects) {
            if (effect == null) continue;
            if (effect.getRotatableValue()) {
                effect.setLayerRotation(getNextRotateable(effect.getLayerRotation()));
            }
        }
    }

    public void setDefaultRotation() {
        if (effects == null) return;
        for (Effect effect : effects) {
            if (effect == null) continue;
            effect.setDefaultRotation();
        }
    }

    public void setEffects(List<Effect> effects) {
        this.effects = effects;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Builds the name and a colon, then appends each effect's toString after a space.
        String out = getName() + ":";
        for (Effect effect : effects) {
            out += " " + effect.toString();
        }
        return out;
    }
}
