/*
 * Routes a view long click to the moovie's _lambda$init$0$MeshDistortionMoovie; its boolean
 * becomes the return value that tells Android whether the click was consumed.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.view.View;

/**
 * A wrapper that listens to {@link MeshDistortionMoovie} long clicks.
 */
public final class MeshDistortionMoovieLongClickListener implements View.OnLongClickListener {

  private final MeshDistortionMoovie moovie;

  public MeshDistortionMoovieLongClickListener(MeshDistortionMoovie moovie) {
    this.moovie = moovie;
  }

  @Override public final boolean onLongClick(View view) {
    return moovie._lambda$init$0$MeshDistortionMoovie(view);
  }
}
