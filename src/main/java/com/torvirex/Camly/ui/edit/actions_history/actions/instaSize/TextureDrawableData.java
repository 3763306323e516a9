/*
 * Builds a tiled texture background. A uri ending in svg is read from the app assets and rendered
 * to a Picture, and any other uri is loaded as a bitmap through the image loader. The result is
 * wrapped in a TextureDrawable repeated repeat times on both axes.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.torvirex.Camly.ui.edit.view.design.instasize.SvgDrawable;
import com.torvirex.Camly.ui.edit.view.design.instasize.TextureDrawable;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class TextureDrawableData {
    private String uri = "";
    private int repeat = 4;

    private transient DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(false)
            .extraForDownloader("initialLoadCollage")
            .build();

    public TextureDrawable getDrawable(Context context){
        int repeatX = 4;
        int repeatY = 4;
        Drawable textureDrawable = new ColorDrawable(0xffffffff);

        // Any uri ending in svg takes this branch.
        if(uri.endsWith("svg")) {
            String uri = this.uri.replace("assets://", "");

            try {
                SVG svg = SVG.getFromAsset(context.getAssets(), uri);
                Picture pic = svg.renderToPicture();
                textureDrawable = new SvgDrawable(pic, svg.getDocumentWidth(), svg.getDocumentHeight());
            } catch (SVGParseException e) {
                // On a parse or read failure, the opaque white ColorDrawable stays and is tiled
                // instead.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri, options);
            textureDrawable = new BitmapDrawable(context.getResources(), bitmap);
        }

        // The same repeat count is used for both axes; it defaults to 4.
        return new TextureDrawable(repeat, repeat, textureDrawable);
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
