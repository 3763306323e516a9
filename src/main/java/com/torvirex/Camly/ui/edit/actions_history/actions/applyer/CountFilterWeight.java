/*
 * Estimates how costly a filter is to run by adding up a fixed weight for each effect, looked up
 * from the effect's type name. Types are compared case-insensitively. Most types weigh 1, a few
 * heavier local adjustments weigh 2 or 3, and any type not listed also weighs 1, so the sum is
 * never below the number of effects.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;

/**
 * Counts the processing weight of a filter as the sum of its effects' weights.
 * <p/>
 * Weight 0 - no filter or no effects
 */

public class CountFilterWeight {

    /**
     * The literal is the receiver of equalsIgnoreCase, so a null type matches nothing and falls
     * through to the default weight of 1.
     */
    private static int getEffectWeight(Effect effect){
        if ("saturation".equalsIgnoreCase(effect.getType())) return 1;
        if ("grayscale".equalsIgnoreCase(effect.getType())) return 1;
        if ("brightness".equalsIgnoreCase(effect.getType())) return 1;
        if ("contrast".equalsIgnoreCase(effect.getType())) return 1;
        if ("exposure".equalsIgnoreCase(effect.getType())) return 1;
        if ("inversion".equalsIgnoreCase(effect.getType())) return 1;
        if ("fade".equalsIgnoreCase(effect.getType())) return 1;
        if ("curves".equalsIgnoreCase(effect.getType())) return 1;
        if ("sharpness".equalsIgnoreCase(effect.getType())) return 1;
        // A blend weighs 1 whatever its mode: an unlisted mode leaves this block, matches none of
        // the later type names and reaches the final return 1.
        if ("blend".equalsIgnoreCase(effect.getType())) {
            if ("screen".equalsIgnoreCase(effect.getMode())) return 1;
            if ("multiply".equalsIgnoreCase(effect.getMode())) return 1;
            if ("overlay".equalsIgnoreCase(effect.getMode())) return 1;
            if ("darken".equalsIgnoreCase(effect.getMode())) return 1;
            if ("lighten".equalsIgnoreCase(effect.getMode())) return 1;
            if ("normal".equalsIgnoreCase(effect.getMode())) return 1;
            if ("colorburn".equalsIgnoreCase(effect.getMode())) return 1;
            if ("colordodge".equalsIgnoreCase(effect.getMode())) return 1;
            if ("hardlight".equalsIgnoreCase(effect.getMode())) return 1;
            if ("linearburn".equalsIgnoreCase(effect.getMode())) return 1;
        }
        if ("vignette".equalsIgnoreCase(effect.getType())) return 1;
        if ("noise".equalsIgnoreCase(effect.getType())) return 1;
        if ("warmth".equalsIgnoreCase(effect.getType())) return 1;
        if ("temperature".equalsIgnoreCase(effect.getType())) return 1;



        // From here the local-tone types cost more: clarity and noisereduction add 2, and the
        // shadow/highlight family and hdr add 3.
        if ("clarity".equalsIgnoreCase(effect.getType())) return 2;
        if ("shadows".equalsIgnoreCase(effect.getType())) return 3;
        if ("color_shadows".equalsIgnoreCase(effect.getType())) return 3;
        if ("highlights".equalsIgnoreCase(effect.getType())) return 3;
        if ("color_highlights".equalsIgnoreCase(effect.getType())) return 3;
        if ("noisereduction".equalsIgnoreCase(effect.getType())) return 2;
        if ("hdr".equalsIgnoreCase(effect.getType())) return 3;

        if ("anaglyph".equalsIgnoreCase(effect.getType())) return 1;

        if ("anaglyph".equalsIgnoreCase(effect.getType())) return 1;
        if ("bulge".equalsIgnoreCase(effect.getType())) return 1;
        if ("skewvertical".equalsIgnoreCase(effect.getType())) return 1;
        if ("skewhorizontal".equalsIgnoreCase(effect.getType())) return 1;

        if ("fisheye".equalsIgnoreCase(effect.getType())) return 2;

        return 1;
    }

    /**
     * Returns 0 for a null filter or a null effect list, otherwise the sum over every entry; for
     * example brightness, clarity and hdr give 1 + 2 + 3 = 6, and an empty list gives 0.
     */
    public static int getFilterWeight(Filter filter){

        if (filter == null) return 0;
        if (filter.getEffects() == null) return 0;
        int weight = 0;
        for (Effect e : filter.getEffects()){
            weight += getEffectWeight(e);
        }
        return weight;
    }

}
