/*
 * Provides one shared Function1 whose invoke hands the AtomicBoolean to the static
 * MeshDistortionMoovie._lambda$onCancel$1 and returns its Unit result.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A function invoked when {@link MeshDistortionMoovie} is canceled.
 */
public final class MeshDistortionMoovieCancelFunction implements Function1<AtomicBoolean, Unit> {

  public static final MeshDistortionMoovieCancelFunction INSTANCE = new MeshDistortionMoovieCancelFunction();

  /**
   * The private constructor keeps INSTANCE the only instance.
   */
  private MeshDistortionMoovieCancelFunction() {}

  @Override public final Unit invoke(AtomicBoolean sender) {
    return MeshDistortionMoovie._lambda$onCancel$1(sender);
  }
}
