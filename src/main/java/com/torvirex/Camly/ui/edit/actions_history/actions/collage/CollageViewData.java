/*
 * Holds one collage cell: its layout rect, the image placement as fractions of the cell, the image
 * uri, and whether the user changed it. CollageActionData reads these fields to draw the cell and
 * overwrites the uri of unchanged main cells.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.collage;

import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.view.collage.ViewRect;
import com.torvirex.Camly.utils.Utils;

public class CollageViewData {
    private ViewRect viewRect;
    private RectF drawRect01;
    private String uri;

    /**
     * While false, a main cell takes the main image's uri.
     */
    private boolean isChanged = false;

    public RectF getDrawRect01() {
        return drawRect01;
    }

    public String getUri() {
        return uri;
    }

    public ViewRect getViewRect() {
        return viewRect;
    }

    public boolean isChanged() {
        return isChanged;
    }

    /**
     * Deletes the undo file named by this cell's uri.
     */
    public void removeFiles() {
        Utils.removeFileFromUndo(uri);
    }

    public void setChanged(boolean changed) {
        isChanged = changed;
    }

    public void setDrawRect01(RectF drawRect01) {
        this.drawRect01 = drawRect01;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setViewRect(ViewRect viewRect) {
        this.viewRect = viewRect;
    }
}
