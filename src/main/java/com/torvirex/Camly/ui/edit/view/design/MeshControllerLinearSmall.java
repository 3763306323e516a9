/*
 * Drag-only mesh tool like the big variant, but with a radius of half an inch, so a drag bends a
 * smaller area; warpSingleTap is empty, so taps leave the mesh unchanged.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshControllerLinearSmall extends MeshController {
    private Context context;
    /**
     * Shadows the base class's radius; warp passes this half-inch value explicitly, so the base
     * one-inch default is not used.
     */
    private final float radius;

    public MeshControllerLinearSmall(Context context) {
        super(context);
        this.context = context;
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,0.5f,context.getResources().getDisplayMetrics());
    }

    public MeshControllerLinearSmall(Context context, float pullForce) {
        this(context);
        setPullForce(pullForce);
    }

    @Override
    public void warpSingleTap(float[] mesh, int X, int Y, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix){

    }

    @Override
    public void warp(float[] mesh, float X, float Y, float offsetX, float offsetY, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix){
        warp(mesh, X, Y, offsetX, offsetY, vertexCount, surfaceSizeX, surfaceSizeY, matrix, radius);
    }
}
