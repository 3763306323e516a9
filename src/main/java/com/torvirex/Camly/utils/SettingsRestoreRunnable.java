/*
 * Wraps app.restoreData(history) so it can be passed to code that takes a Runnable; both objects
 * are fixed at construction.
 */
package com.torvirex.Camly.utils;

import com.torvirex.Camly.ui.edit.actions_history.History;

public final class SettingsRestoreRunnable implements Runnable {

    private final SettingsApp app;
    private final History history;

    public SettingsRestoreRunnable(SettingsApp app, History history) {
        this.app = app;
        this.history = history;
    }

    @Override
    public final void run() {
        app.restoreData(history);
    }
}
