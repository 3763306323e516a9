/*
 * Runs two RenderScript kernels over a bitmap, first rgb2lab and then a tensor filter whose radius
 * scales with the image, and copies the result back into that same bitmap.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.valneria.android.filters.scripts.ScriptC_rgb2lab;
import com.valneria.android.filters.scripts.ScriptC_tensorFilter_sub;

public class Applier {

    public static Bitmap apply(double radiusMultiplier, Bitmap bitmap, Context context) {

        try {
            final RenderScript rs = RenderScript.create(context);

            Allocation ain = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation aout = Allocation.createTyped(rs, ain.getType());

            ScriptC_rgb2lab rgb2labScript = new ScriptC_rgb2lab(rs);
            rgb2labScript.invoke_filter(rgb2labScript, ain, aout);

            ScriptC_tensorFilter_sub pixelFilterScript = new ScriptC_tensorFilter_sub(rs);

            pixelFilterScript.set_inTexture(ain);

            int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // The radius is a fraction of the longer side: 0.02 on a 1200x800 image gives 24, and
            // results under 1 are raised to 1.
            int radius = (int) (radiusMultiplier * maxSide);
            if (radius <= 0) {
                radius = 1;
            }

            pixelFilterScript.set_radius(radius);

            pixelFilterScript.invoke_filter(pixelFilterScript, ain, aout);

            // The input bitmap is overwritten and returned; if any step throws, the same bitmap
            // object comes back in whatever state it reached.
            aout.copyTo(bitmap);

            ain.destroy();
            aout.destroy();
            pixelFilterScript.destroy();
            rgb2labScript.destroy();

        } catch (Throwable e) {
            e.printStackTrace();
            return bitmap;
        }

        return bitmap;
    }

}
