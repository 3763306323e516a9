/*
 * Warps the mesh through the base MeshController, and adds a lock mask built from the shared
 * anchor list. Each drag first records the touch point in the mask generator, then runs the parent
 * warp with this class's radius. It then passes the grid from before and after the warp, along
 * with the generator's mask, to stabilifyByMask. A tap only clears the generator and leaves the
 * vertices untouched.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.TypedValue;

import com.torvirex.Camly.ui.edit.view.design.MeshController;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplier;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.triangulation.MashApplierKt;
import com.torvirex.Camly.ui.edit.view.design.mesh_movie.utils.MashLockMaskGenerator;

import java.util.List;

public class MeshControllerLinearWithAnchors extends MeshController {
    private Context context;
    /**
     * Influence radius in pixels passed to the parent warp, which subclasses reassign after
     * construction.
     */
    protected float radius;
    private List<PointF> anchors;
    private MashLockMaskGenerator lockMaskGenerator;

    public MeshControllerLinearWithAnchors(Context context, float pullForce, List<PointF> anchors) {
        super(context);
        this.context = context;
        radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_IN, 1, context.getResources().getDisplayMetrics());
        this.anchors = anchors;
        setPullForce(pullForce);
    }

    /**
     * Built once from the anchors and the first bitmap size seen, and later calls with another
     * size reuse it.
     */
    private void checkLockMaskGenerator(Point bitmapSize) {
        if (lockMaskGenerator == null) {
            lockMaskGenerator = new MashApplier().createMeshLockGenerator(this.anchors, bitmapSize);
        }
    }

    @Override
    public void warp(float[] quads, float x, float y, float dx, float dy, final int count, int w, int h, Matrix m1) {
        Point bitmapSize = new Point(w, h);
        checkLockMaskGenerator(bitmapSize);

        lockMaskGenerator.addPoint(new PointF(x, y), bitmapSize, this.anchors);

        // Copy of the grid from before the warp, which stabilifyByMask compares with the warped
        // grid.
        final float[] oldQuads = quads.clone();

        warp(quads, x, y, dx, dy, count, w, h, m1, radius);

        MashApplierKt.stabilifyByMask(oldQuads, quads, bitmapSize, lockMaskGenerator.getMask());
    }

    @Override
    public void warpSingleTap(float[] quads, int x, int y, int count, int w, int h, Matrix m1) {
        // the generator is created lazily on the first drag
        if (lockMaskGenerator != null) {
            lockMaskGenerator.clear();
        }
    }

}
