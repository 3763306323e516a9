/*
 * Wraps a ToolCollageController as a Runnable whose run calls the controller's
 * _lambda$updateLayappVisible$1$ToolCollageController method with no arguments.
 */
package com.torvirex.Camly.ui.edit.view.filter;

public final class ToolCollageControllerUpdateLayappRunnable implements Runnable
{
    private final ToolCollageController controller;
    public ToolCollageControllerUpdateLayappRunnable(final ToolCollageController controller) {
        this.controller = controller;
    }
    
    @Override
    public final void run() {
        this.controller._lambda$updateLayappVisible$1$ToolCollageController();
    }
}
