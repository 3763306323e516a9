/*
 * Chooses one background drawable from up to three optional sources, with color first, then
 * texture, then blur. If none is set, the result is opaque white. Only the blur source can hold an
 * undo file, so removeFiles forwards to it alone.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class BackgroundDrawableData {
    private TextureDrawableData textureDrawableData;
    private BlurDrawableData blurDrawableData;
    private ColorDrawableData colorDrawableData;


    public Drawable getDrawable(Context context, Bitmap bitmap){
        Drawable backgroundDrawable = new ColorDrawable(0xffffffff);

        // A set color wins even if texture or blur data are also present.
        if(colorDrawableData != null) {
            backgroundDrawable = colorDrawableData.getDrawable();
        }else {
            if (textureDrawableData != null) {
                backgroundDrawable = textureDrawableData.getDrawable(context);
            }else {
                if(blurDrawableData != null){
                    // The bitmap is passed on and is blurred only when the blur data has no uri of
                    // its own.
                    backgroundDrawable = blurDrawableData.getDrawable(context, bitmap);
                }
            }
        }

        return backgroundDrawable;
    }

    public void removeFiles() {
        if(blurDrawableData != null){
            blurDrawableData.removeFiles();
        }
    }

    public void setBlurDrawableData(BlurDrawableData blurDrawableData) {
        this.blurDrawableData = blurDrawableData;
    }

    public void setColorDrawableData(ColorDrawableData colorDrawableData) {
        this.colorDrawableData = colorDrawableData;
    }

    public void setTextureDrawableData(TextureDrawableData textureDrawableData) {
        this.textureDrawableData = textureDrawableData;
    }
}
