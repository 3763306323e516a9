/*
 * Runnable wrapper that, when run, calls doPreinstallFilters on the PreinstallManager given to its
 * constructor.
 */
package com.torvirex.Camly.service.managers;

public final class PreinstallRunnable implements Runnable {
  private final PreinstallManager manager;

  public PreinstallRunnable(PreinstallManager manager) {
    this.manager = manager;
  }

  @Override
  public final void run() {
    this.manager.doPreinstallFilters();
  }
}
