/*
 * Drag-only mesh tool with a one-inch radius: warp delegates to the base routine with this class's
 * own radius field, and warpSingleTap is overridden with an empty body, so taps leave the mesh
 * unchanged.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshControllerLinearBig extends MeshController {
	private Context context;
	private final float radius;

	public MeshControllerLinearBig(Context context) {
		super(context);
		this.context = context;
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,1,context.getResources().getDisplayMetrics());
	}

    /**
     * Also sets the pull strength used by every later warp call.
     */
    public MeshControllerLinearBig(Context context, float pullForce) {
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
