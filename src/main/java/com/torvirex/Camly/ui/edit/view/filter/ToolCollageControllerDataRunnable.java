/*
 * Captures a ToolCollageController, a ProBannerData value and a boolean at construction time. When
 * run, it passes the captured data and flag, in that order, to the controller's
 * _lambda$null$0$ToolCollageController method.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import com.torvirex.Camly.ui.pro_baner.ProBannerData;

public final class ToolCollageControllerDataRunnable implements Runnable
{
    private final ToolCollageController controller;
    private final ProBannerData data;
    private final boolean flag;
    
    public ToolCollageControllerDataRunnable(final ToolCollageController controller, final ProBannerData data, final boolean flag) {
        this.controller = controller;
        this.data = data;
        this.flag = flag;
    }
    
    @Override
    public final void run() {
        this.controller._lambda$null$0$ToolCollageController(this.data, this.flag);
    }
}
