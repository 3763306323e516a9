/*
 * Anchor-aware linear mesh controller that overrides the parent's one-inch default after its
 * constructor runs, giving a half-inch influence radius.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.content.Context;
import android.graphics.PointF;
import android.util.TypedValue;

import java.util.List;

public class MeshControllerLinearSmallWithAnchors extends MeshControllerLinearWithAnchors {
    public MeshControllerLinearSmallWithAnchors(Context context, float pullForce, List<PointF> anchors) {
        super(context, pullForce, anchors);
        radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_IN, 0.5f, context.getResources().getDisplayMetrics());
    }

}
