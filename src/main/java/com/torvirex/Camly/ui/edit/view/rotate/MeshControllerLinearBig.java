/*
 * Drag-only mesh controller: the seven-argument warpSingleTap does nothing. warp passes its own
 * one-inch radius, computed as in the parent, so a drag shifts vertices within an inch of the
 * destination point by part of the drag offset.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshControllerLinearBig extends MeshController {
    private final float radius;
    private Context context;

    public MeshControllerLinearBig(Context context) {
        super(context);

        this.context = context;

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, context.getResources().getDisplayMetrics());
    }

    @Override
    public void warpSingleTap(float[] mVerts, int xDest, int yDest, int meshHeigh, int width, int height, Matrix imageMatrix) {

    }

    @Override
    protected void warp(float[] mVerts, float xDest, float yDest, float xStart, float yStart, int meshHeigh,int width,int height, Matrix imageMatrix) {
        warp(mVerts, xDest, yDest, xStart, yStart, meshHeigh, width,height,imageMatrix,radius);
    }
}
