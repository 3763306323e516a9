/*
 * Warps a bitmap along a stored grid of normalized vertices. meshRescale turns the 0..1 x,y pairs
 * into pixel positions for the given bitmap, and applyWithOOM draws the source through that grid
 * onto a copy of itself.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.util.Arrays;

public class MeshAction extends BaseAction {

    private float[] mesh01;

    public float[] getMesh01() {
        return mesh01;
    }

    public void setMesh01(float[] mesh01) {
        this.mesh01 = mesh01;
    }

    /**
     * Works on a copy so the stored normalized mesh stays reusable for other bitmap sizes; even
     * indexes scale by width and odd ones by height, so (0.5, 0.25) on 800x600 becomes (400, 150).
     * Null or fewer than two values give null.
     */
    private float[] meshRescale(float[] mesh01, int width, int height) {
        if (mesh01 == null) return null;
        if (mesh01 != null && (mesh01.length <= 1)) return null;
        float[] verts = Arrays.copyOf(mesh01, mesh01.length);
        for (int i = 0; i < verts.length; i += 2) {
            verts[i + 0] = verts[i + 0] * width;
            verts[i + 1] = verts[i + 1] * height;
        }
        return verts;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap src) throws OutOfMemoryError, IOException {

        float[] newMesh = meshRescale(mesh01, src.getWidth(), src.getHeight());

        // Mutable copy so a Canvas can draw on it; its pixels remain wherever the mesh does not
        // cover.
        Bitmap resultBitmap = src.copy(src.getConfig(), true);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(resultBitmap);
        // A 100 by 100 mesh needs 101 * 101 * 2 = 20402 floats in newMesh.
        canvas.drawBitmapMesh(src,
                100, 100, newMesh, 0,
                null, 0, paint);
        return resultBitmap;
    }

}
