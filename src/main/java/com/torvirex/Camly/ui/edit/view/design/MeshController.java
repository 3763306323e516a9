/*
 * Moves vertices of a flat x,y mesh array in place around a touch point, with a falloff that is
 * strongest at the point and zero at the edge of the radius. warp shifts vertices along a drag
 * offset scaled by pullForce, while warpSingleTap moves them along the line to the tap, with
 * direction setting the sign. Both convert the screen-space radius into mesh units through the
 * inverse of the supplied matrix and leave the outer ring of the grid untouched. Subclasses choose
 * the radius and which of the two entry points has any effect.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.content.Context;
import android.graphics.Matrix;
import android.util.TypedValue;

public class MeshController {
	private Context context;
	private float pullForce = 0.5f;
	private final float radius;
	public MeshController(Context context){
		this.context = context;
		// Default radius is one inch in pixels for the current display metrics.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN,1,context.getResources().getDisplayMetrics());
	}
    public void setPullForce(float pullForce){
        this.pullForce = pullForce;
    }
	public void warp(float[] mesh, float X, float Y, float offsetX, float offsetY, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix){
		warp(mesh, X, Y, offsetX, offsetY, vertexCount, surfaceSizeX, surfaceSizeY, matrix, radius);
	}
	public void warp(float[] mesh, float X, float Y, float offsetX, float offsetY, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix, float radius){
		float x, y;
		float deltaX;
		float deltaY;
		float len;
		float pullForce = this.pullForce;
		Matrix mInvertMatrix;

		if(matrix == null) return;
		if(mesh == null) return;

		int surfaceMin = Math.min(surfaceSizeX, surfaceSizeY) / 2;

		mInvertMatrix = new Matrix();

		Matrix tmpMatrix = new Matrix(matrix);
		tmpMatrix.invert(mInvertMatrix);

		float[] invert = null;
		float vector = 0;
		float[] unVector = null;

		// mapRadius on the inverse turns the screen radius into mesh units; if matrix cannot be
		// inverted, mInvertMatrix stays identity and the radius is used unchanged. Only the radius
		// goes through the matrix, so X, Y and the mesh must already share coordinates.
		radius = mInvertMatrix.mapRadius(radius);

		for(int i = 0; i < vertexCount * 2; i+=2){

			// border vertices of the grid (rows of 202 floats) stay fixed
			if(i <= 200) continue;
			if(i >= (vertexCount*2 - 200 - 2)) continue;
			// Example: i = 202 is column 0 of the second row and is skipped, so i = 204 is the
			// first vertex that can move.
			if(i % 202 == 0) continue;
			if(i % 202 == 200) continue;

			x = mesh[i + 0];
			y = mesh[i + 1];

			deltaX = X - x;
			deltaY = Y - y;

			len = (float) Math.sqrt((deltaX*deltaX) + (deltaY*deltaY));

			if(len > radius){
			   continue;
			}

			// Falloff runs from -1 at the touch point to 0 at the radius: with radius 100, len 25,
			// offset (10, 0) and pullForce 0.5, x changes by -0.75 * 10 * 0.5 = -3.75.
			vector = -  (radius - len)/ radius;

            invert = new float[]{offsetX, offsetY};

			unVector = new float[]{vector * invert[0], vector * invert[1]};
			mesh[i + 0] += unVector[0]*pullForce;
			mesh[i + 1] += unVector[1]*pullForce;
		}
	}

	public void warpSingleTap(float[] mesh, int X, int Y, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix){
		warpSingleTap(mesh, X, Y, vertexCount, surfaceSizeX, surfaceSizeY, matrix, 1, radius);
	}
	public void warpSingleTap(float[] mesh, int X, int Y, int vertexCount, int surfaceSizeX, int surfaceSizeY, Matrix matrix, float direction, float radius){
        float pX, pY;
        float deltaX;
        float deltaY;
        float len;
        Matrix mInvertMatrix;

        if(matrix == null) return;
        if(mesh == null) return;

        int surfaceMin = Math.min(surfaceSizeX, surfaceSizeY) / 2;

        mInvertMatrix = new Matrix();

        Matrix tmpMatrix = new Matrix(matrix);
        tmpMatrix.invert(mInvertMatrix);

        float vector = 0;
        float[] unVector = null;

        radius = mInvertMatrix.mapRadius(radius);

        for(int i = 0; i < vertexCount * 2; i+=2){

            // border vertices of the grid (rows of 202 floats) stay fixed
            if(i <= 200) continue;
            if(i >= (vertexCount*2 - 200 - 2)) continue;
            if(i % 202 == 0) continue;
            if(i % 202 == 200) continue;

            pX = mesh[i + 0];
            pY = mesh[i + 1];

            deltaX = X - pX;
            deltaY = Y - pY;

            len = (float) Math.sqrt((deltaX*deltaX) + (deltaY*deltaY));

            if(len > radius){
                continue;
            }

            // Skipping len 0 avoids dividing by zero when a vertex sits exactly on the tap.
            if (len==0) continue;
            vector = -  (radius - len)/ radius;
            // Direction from the vertex toward the tap, scaled to length radius/100; pullForce
            // plays no part in this routine.
            unVector = new float[]{deltaX * radius/len/100, deltaY * radius/len/100};

            // With radius 100, a vertex 50 to the left of the tap gets (1, 0) times -0.5, so
            // direction 1 moves it 0.5 away from the tap and -1 moves it 0.5 toward it.
            mesh[i + 0] += (unVector[0]*direction*vector);
            mesh[i + 1] += (unVector[1]*direction*vector);
        }
	}

}
