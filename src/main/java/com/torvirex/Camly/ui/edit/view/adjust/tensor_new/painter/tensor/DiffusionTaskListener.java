/*
 * Callback that drawBrushes hands the partly painted bitmap to once every spendFramesCount points;
 * the count defaults to 150 and the setter keeps it at least 1.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import android.graphics.Bitmap;

public abstract class DiffusionTaskListener {

    public abstract void updateImage(Bitmap bitmap);

    private int spendFramesCount = 150;

    public int getSpendFramesCount() {
        return spendFramesCount;
    }

    public void setSpendFramesCount(int spendFramesCount) {
        this.spendFramesCount = Math.max(1, spendFramesCount);
    }
}
