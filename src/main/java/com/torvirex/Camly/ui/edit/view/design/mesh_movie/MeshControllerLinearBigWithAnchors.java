/*
 * Anchor-aware linear mesh controller whose influence radius is set to one inch in screen pixels,
 * the same value the parent constructor already assigns.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.content.Context;
import android.graphics.PointF;
import android.util.TypedValue;

import java.util.List;

public class MeshControllerLinearBigWithAnchors extends MeshControllerLinearWithAnchors {
    public MeshControllerLinearBigWithAnchors(Context context, float pullForce, List<PointF> anchors) {
        super(context, pullForce, anchors);
        radius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_IN, 1, context.getResources().getDisplayMetrics());
    }
}
