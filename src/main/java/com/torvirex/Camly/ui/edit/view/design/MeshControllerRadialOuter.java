/*
 * Tap-only mesh tool with a one-inch radius: drags are ignored because warp is empty, and
 * warpSingleTap uses direction 1, which pushes vertices within the radius away from the tap point,
 * most strongly near it.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshControllerRadialOuter extends MeshController {
    private Context context;
    private final float radius;

    public MeshControllerRadialOuter(Context context) {
        super(context);
        this.context = context;
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,1,context.getResources().getDisplayMetrics());
    }

    @Override
    public void warp(float[] mesh, float X, float Y, float offsetX, float offsetY, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix){
    }

    @Override
    public void warpSingleTap(float[] mesh, int X, int Y, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix){
        warpSingleTap(mesh, X, Y, vertexCount, surfaceSizeX, surfaceSizeY, matrix, 1, radius);
    }
}
