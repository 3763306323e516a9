/*
 * Contract for one edit step kept in History: apply turns a bitmap into the next one,
 * applyTransform maps crop points, and the stored URIs and transform let steps chain and be
 * restored.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.IOException;

public interface Action {

    Bitmap apply(Bitmap bitmap) throws IOException;
    int getProgressWeight();
    PointF[] applyTransform(PointF[] pointFS);

    String getTitle();
    String getPreviewUri();
    String getOriginalUri();
    String getIcon();
    PointF[] getTransform();

    void removeFiles();

    void setOriginalUri(String url);
    void setPreviewUri(String uri);
    void setTransform(PointF[] pointFS);
}
