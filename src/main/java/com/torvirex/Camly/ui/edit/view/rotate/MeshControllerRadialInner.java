/*
 * Tap-only mesh controller: warp does nothing. warpSingleTap calls the parent with arrow -1 and a
 * one-inch radius, so vertices within that radius are pulled toward the tapped point, most
 * strongly nearest it.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshControllerRadialInner extends MeshController {
    private final float radius;
    private Context context;

    public MeshControllerRadialInner(Context context) {
        super(context);

        this.context = context;

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1f, context.getResources().getDisplayMetrics());
    }

    @Override
    public void warpSingleTap(float[] mVerts, int xDest, int yDest, int meshHeigh, int width, int height, Matrix imageMatrix) {
        warpSingleTap(mVerts, xDest, yDest, meshHeigh, width, height, imageMatrix, -1f, radius);
    }

    @Override
    protected void warp(float[] mVerts, float xDest, float yDest, float xStart, float yStart, int meshHeigh,int width,int height, Matrix imageMatrix) {

    }
}
