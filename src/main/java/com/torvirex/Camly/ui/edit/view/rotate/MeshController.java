/*
 * Deforms an array of interleaved x, y mesh vertices in place around a point, moving only vertices
 * closer than a one-inch screen radius mapped into mesh coordinates. warpSingleTap moves them
 * along the line to the tap, away when arrow is positive and toward it when negative. warp shifts
 * them by part of the offset xStart, yStart. In both, the weight f runs from -1 at the point to 0
 * at the radius.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Matrix;
import androidx.annotation.FloatRange;
import android.util.FloatMath;
import android.util.TypedValue;

public class MeshController {
    private final float radius;
    private Context context;

    public MeshController(Context context) {
        this.context = context;

        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 1, context.getResources().getDisplayMetrics());
    }

    public void warpSingleTap(float[] mVerts, int xDest, int yDest, int meshHeigh,int width,int height, Matrix imageMatrix) {
        warpSingleTap(mVerts, xDest, yDest, meshHeigh, width, height, imageMatrix, 1f, radius);
    }

    public void warpSingleTap(float[] mVerts, int xDest, int yDest, int meshHeigh,int width,int height, Matrix imageMatrix, @FloatRange(from = -1, to = 1) float arrow, float radius) {
        if (imageMatrix==null || mVerts==null){
            return;
        }

        float sizef = (float) Math.min(width, height)/2;
        Matrix I = new Matrix();
        Matrix M = new Matrix(imageMatrix);
        M.invert(I);

        // Inverting imageMatrix turns the screen-pixel radius into the same distance in mesh
        // coordinates.
        float newr = I.mapRadius(radius);

        float[] verts = mVerts; // Mutate the array directly, for efficiency.
        for (int i = 0; i < meshHeigh * 2; i += 2) {
            // Reading the array as rows of 202 floats, these tests skip the first and last row and
            // the first and last vertex of each row, so the border never moves.
            if (i>=200 && i+2<=meshHeigh*2-200-2 && i%202!=0 && i%202!=200) {
                float vx = verts[i + 0];
                float vy = verts[i + 1];
                float fx = xDest - vx;
                float fy = yDest - vy;
                float hyp_sq = fx * fx + fy * fy;
                float hyp = FloatMath.sqrt(hyp_sq);

                if (hyp>newr){
                    continue;
                }

                // A vertex exactly at the tap has no direction and is skipped, avoiding division
                // by zero.
                if (hyp==0){
                    continue;
                }

                float f = -(newr - hyp) / newr;

                float div = 100;

                // With radius 320 and an identity matrix, a vertex 160 away gets f = -0.5 and
                // moves 320 / 100 * 0.5 = 1.6 pixels away from the tap when arrow is 1.
                float u[] = {(xDest - vx) * radius / hyp / div, (yDest - vy) * radius / hyp / div};

                verts[i + 0] = vx + u[0] * arrow * f;
                verts[i + 1] = vy + u[1] * arrow * f;
            }
        }
    }


   protected void warp(float[] mVerts, float xDest, float yDest, float xStart, float yStart, int meshHeigh,int width,int height, Matrix imageMatrix) {
        warp(mVerts, xDest, yDest, xStart, yStart, meshHeigh, width,height,imageMatrix,radius);
        return;
    }

    protected void warp(float[] mVerts, float xDest, float yDest, float xStart, float yStart, int meshHeigh,int width,int height, Matrix imageMatrix,float radius) {
        if (imageMatrix==null || mVerts==null){
            return;
        }

        float sizef = (float) Math.min(width, height)/2;
        Matrix I = new Matrix();
        Matrix M = new Matrix(imageMatrix);
        M.invert(I);

        float newr = I.mapRadius(radius);

        float[] verts = mVerts; // Mutate the array directly, for efficiency.
        for (int i = 0; i < meshHeigh * 2; i += 2) {
            if (i>=200 && i+2<=meshHeigh*2-200-2 && i%202!=0 && i%202!=200) {
                float vx = verts[i + 0];
                float vy = verts[i + 1];
                float fx = xDest - vx;
                float fy = yDest - vy;
                float hyp_sq = fx * fx + fy * fy;
                float hyp = FloatMath.sqrt(hyp_sq);

                if (hyp>newr){
                    continue;
                }

                float f = -(newr - hyp) / newr;

                float distAmount = 2f;
                // With offset (10, 0) and a vertex at half the radius, f = -0.5 and x shifts by
                // -2.5.
                float distShiftX = f * xStart / distAmount;
                float distShiftY = f * yStart / distAmount;
                verts[i + 0] = vx + distShiftX;
                verts[i + 1] = vy + distShiftY;
            }
        }
    }
}
