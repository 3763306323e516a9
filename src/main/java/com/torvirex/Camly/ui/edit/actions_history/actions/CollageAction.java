/*
 * Builds a collage by delegating to CollageActionData.createCollage, which receives the incoming
 * bitmap and the context; both must be set through the setters before applying. The result
 * replaces the image, so applyTransform restarts from the start rect.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.torvirex.Camly.ui.edit.actions_history.actions.collage.CollageActionData;
import com.torvirex.Camly.utils.UtilsRect;

import java.io.IOException;

public class CollageAction extends BaseAction {
    private CollageActionData collageActionData;
    transient private Context context;

    @Override
    public PointF[] applyTransform(PointF[] rect) {
        return UtilsRect.createStartRect10();
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap res) throws OutOfMemoryError, IOException {
        return collageActionData.createCollage(res, context);
    }

    @Override
    public int getProgressWeight(){
        // Counts as three default actions when progress is weighted.
        return 3;
    }

    @Override
    public void removeFiles() {
        // Removes the base preview and original files first, then any files the collage data
        // holds.
        super.removeFiles();
        if (collageActionData!=null){
            collageActionData.removeFiles();
        }
    }

    public void setCollageActionData(CollageActionData collageActionData) {
        this.collageActionData = collageActionData;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
