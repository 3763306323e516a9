/*
 * Drag-only mesh controller: the seven-argument warpSingleTap does nothing. warp passes a
 * half-inch radius, so a drag shifts vertices in a circle half as wide as the one-inch default, by
 * part of the drag offset.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshControllerLinearSmall extends MeshController {
    private final float radius;
    private Context context;

    public MeshControllerLinearSmall(Context context) {
        super(context);

        this.context = context;

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.5f, context.getResources().getDisplayMetrics());
    }

    @Override
    public void warpSingleTap(float[] mVerts, int xDest, int yDest, int meshHeigh, int width, int height, Matrix imageMatrix) {

    }

    @Override
    protected void warp(float[] mVerts, float xDest, float yDest, float xStart, float yStart, int meshHeigh,int width,int height, Matrix imageMatrix) {
        warp(mVerts, xDest, yDest, xStart, yStart, meshHeigh, width,height,imageMatrix,radius);
    }
}
