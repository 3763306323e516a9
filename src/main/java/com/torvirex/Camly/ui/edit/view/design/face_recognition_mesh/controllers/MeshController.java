/*
 * Reshapes a mesh held as interleaved x,y floats, with rows of WIDTH+1 points, by moving points
 * that lie near a touch. Both warp methods walk every point but leave the outer rows and columns
 * fixed, and change the array in place. The apply hook does nothing here, so subclasses supply
 * their own.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.controllers;

import android.graphics.Matrix;
import android.graphics.Rect;

import com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.MeshPresenter;
import com.google.android.gms.vision.face.Face;

public abstract class MeshController implements IMeshController {

    @Override
    public void apply(float[] mMeshPoints, int bitmapWidth, int bitmapHeight, float percent, Face face, Rect rect) { }

    /**
     * Drags nearby points by a share of (dx, dy) that shrinks to nothing at radius progress. For
     * example, progress 100, distance 50 and dx 20 give factor -0.5, so x moves by -5.
     */
    public void warp(float[] mMeshPoints, float x, float y, float dx, float dy, int r, int n, Matrix persMat, float progress) {
        if (mMeshPoints == null)
            return;

        // The mesh is scanned in steps of two floats, one point per step.
        for(int i = 0; i < MeshPresenter.Companion.getCOUNT() * 2; i = i + 2) {
            // This skips the first and last row of points, so the mesh edges stay put.
            if (i > MeshPresenter.Companion.getWIDTH() * 2 && i < MeshPresenter.Companion.getCOUNT() * 2 - MeshPresenter.Companion.getWIDTH() * 2 - 2) {
                // The row stride is (WIDTH+1)*2 floats. A remainder of 0 marks the first column
                // and WIDTH*2 the last; with WIDTH 4 these are remainders 0 and 8.
                if ((i % ((MeshPresenter.Companion.getWIDTH() + 1) * 2) == 0) || (i % ((MeshPresenter.Companion.getWIDTH() + 1) * 2) == MeshPresenter.Companion.getWIDTH() * 2)) {
                    continue;
                }

                float x0 = mMeshPoints[i + 0];
                float y0 = mMeshPoints[i + 1];

                float toTouchX = x - x0;
                float toTouchY = y - y0;

                float distance = (float) Math.sqrt(toTouchX * toTouchX + toTouchY * toTouchY);

                if (distance > progress) {
                    continue;
                }

                // The factor runs from -1 at the touch point to 0 at the radius, so the shift
                // fades out with distance.
                float factor = -(progress - distance) / progress;

                mMeshPoints[i + 0] =  x0 + dx * factor / 2;
                mMeshPoints[i + 1] =  y0 + dy * factor / 2;
            }
        }
    }

    /**
     * Pushes points within radius progress away from the tap along the line joining them, scaled
     * by dx*factor/dy. For example, progress 100, distance 50, toTouchX 50, dy 10, dx 2 and factor
     * 1 give direction 10, strength 2 and factorRev -0.5, so x moves by -10.
     */
    public void warpSingleTap(float[] mMeshPoints, int x, int y, int bitmapWidth, int bitmapHeight, float factor, float dx, float dy,  float progress) {
        if (mMeshPoints == null)
            return;

        for(int i = 0; i < MeshPresenter.Companion.getCOUNT() * 2; i = i + 2) {

            if (i > MeshPresenter.Companion.getWIDTH() * 2 && i < MeshPresenter.Companion.getCOUNT() * 2 - MeshPresenter.Companion.getWIDTH() * 2 - 2) { // 0 or last row

                if ((i % ((MeshPresenter.Companion.getWIDTH() + 1) * 2) == 0) || (i % ((MeshPresenter.Companion.getWIDTH() + 1) * 2) == MeshPresenter.Companion.getWIDTH() * 2)) {
                    continue;
                }

                float x0 = mMeshPoints[i + 0];
                float y0 = mMeshPoints[i + 1];

                float toTouchX = x - x0;
                float toTouchY = y - y0;

                float distance = (float) Math.sqrt(toTouchX * toTouchX + toTouchY * toTouchY);

                // A distance of zero is skipped because the direction below divides by it.
                if (distance > progress || distance == 0) {
                    continue;
                }

                float factorRev = -(progress - distance) / progress;

                float[] direction = new float[2];

                direction[0] = (toTouchX * progress) / distance / dy;
                direction[1] = (toTouchY * progress) / distance / dy;

                float strength = dx * factor;

                mMeshPoints[i + 0] =  x0 + 1 * direction[0] * strength * factorRev;
                mMeshPoints[i + 1] =  y0 + 1 * strength * direction[1] * factorRev;
            }
        }
    }
}
