/*
 * Scores a filter by adding up one weight per effect. Each effect's type is matched
 * case-insensitively against known names. Most types weigh 1, a small group weighs 2, and any type
 * not listed, or a null type, also weighs 1.
 */
package com.torvirex.Camly.ui.share;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;

public class CountFilterWeight {

    /**
     * The checks run in order and the first match returns. Each comparison calls equalsIgnoreCase
     * on the constant, so a null type matches nothing and reaches the final default of 1.
     */
    private static int getEffectWeight(Effect effect) {
        if("saturation".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("grayscale".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("brightness".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("contrast".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("exposure".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("inversion".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("fade".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("curves".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        if("sharpness".equalsIgnoreCase(effect.getType())) {
            return 1;
        }
        // A blend effect returns 1 for each listed mode. For any other mode, or a null mode, it
        // matches none of the later type checks and still ends at the default 1, so every blend
        // weighs 1.
        if("blend".equalsIgnoreCase(effect.getType())) {
            if("screen".equalsIgnoreCase(effect.getMode())) return 1;
            if("multiply".equalsIgnoreCase(effect.getMode())) return 1;
            if("overlay".equalsIgnoreCase(effect.getMode())) return 1;
            if("darken".equalsIgnoreCase(effect.getMode())) return 1;
            if("lighten".equalsIgnoreCase(effect.getMode())) return 1;
            if("normal".equalsIgnoreCase(effect.getMode())) return 1;
            if("colorburn".equalsIgnoreCase(effect.getMode())) return 1;
            if("colordodge".equalsIgnoreCase(effect.getMode())) return 1;
            if("hardlight".equalsIgnoreCase(effect.getMode())) return 1;
            if("linearburn".equalsIgnoreCase(effect.getMode())) return 1;
        }
        if("vignette".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("noise".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("warmth".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("temperature".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        // 2
        if("clarity".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        // 2
        if("shadows".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        // 2
        if("color_shadows".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        // 2
        if("highlights".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        // 2
        if("color_highlights".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        // 2
        if("noisereduction".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        // 2
        if("hdr".equalsIgnoreCase(effect.getType())){
            return 2;
        }
        if("anaglyph".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("anaglyph".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("bulge".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("skewvertical".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        if("skewhorizontal".equalsIgnoreCase(effect.getType())){
            return 1;
        }
        // Fisheye is the only type outside the commented group that weighs 2.
        if("fisheye".equalsIgnoreCase(effect.getType())){
            return 2;
        }

        // This is the fallback for every type not named above. A new heavier effect needs its own
        // branch before this line, or it will quietly count as 1.
        return 1;
    }

    /**
     * Returns 0 for a null filter or a null effect list, and also for an empty list, since the
     * loop then adds nothing. Example: effects brightness, clarity and fisheye give 1 + 2 + 2 = 5.
     */
    public static int getFilterWeight(Filter filter) {
        if(filter == null) return 0;
        if(filter.getEffects() == null) return 0;

        int result = 0;
        for(Effect effect : filter.getEffects()) {
            result += getEffectWeight(effect);
        }

        return result;
    }
}
