/*
 * Turns each ValueAnimator update into a call to the mesh's _lambda$animatePaths$0$ImageViewMesh,
 * passing the animation type fixed at construction and the animator that fired.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.animation.ValueAnimator;

/**
 * A wrapper that listens to {@link ValueAnimator} updates.
 */
public final class ImageViewMeshAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

  private final ImageViewMesh mesh;
  private final ImageViewMesh.AnimationType type;

  public ImageViewMeshAnimatorUpdateListener(ImageViewMesh mesh, ImageViewMesh.AnimationType type) {
    this.mesh = mesh;
    this.type = type;
  }

  @Override
  public final void onAnimationUpdate(ValueAnimator valueAnimator) {
    mesh._lambda$animatePaths$0$ImageViewMesh(type, valueAnimator);
  }
}
