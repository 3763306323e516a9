package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the stickers (png, svg, text) the user placed onto the image. Only the items persist; the
 * context is set again after deserialization.
 */
public class StickersAction extends BaseAction {
    transient private Context context;
    private List<StickerItem> items = new ArrayList<>();

    public StickersAction() {
    }

    public StickersAction(Context context, List<StickerItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap res) throws OutOfMemoryError {
        Canvas canvas = new Canvas(res);
        StickerItemDrawer drawer = new StickerItemDrawer(context);
        // Items are drawn in list order, so later stickers cover earlier ones.
        for (StickerItem item : items) {
            drawer.draw(canvas, res, item);
        }
        return res;
    }

    @Override
    public int getProgressWeight() {
        return 1;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * One placed sticker. points are the four corners of the sticker as fractions of the bitmap
     * it was placed on (top-left, top-right, bottom-right, bottom-left); initRect is the sticker's
     * own image rect that maps onto them.
     */
    public static class StickerItem {
        public enum Type {png, svg, text, pngWithMask}

        private Type type;
        private String name;
        private int color = -1;
        private PointF[] points;
        private RectF initRect;
        private TextModel textModel;
        private Integer rotation;
        private PointF pngItemSize;
        private String xfermodeString;
        private Float alpha;
        private String maskUrl;

        public Type getType() { return type; }
        public void setType(Type type) { this.type = type; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getColor() { return color; }
        public void setColor(int color) { this.color = color; }
        public PointF[] getPoints() { return points; }
        public void setPoints(PointF[] points) { this.points = points; }
        public RectF getInitRect() { return initRect; }
        public void setInitRect(RectF initRect) { this.initRect = initRect; }
        public TextModel getTextModel() { return textModel; }
        public void setTextModel(TextModel textModel) { this.textModel = textModel; }
        public Integer getRotation() { return rotation; }
        public void setRotation(Integer rotation) { this.rotation = rotation; }
        public PointF getPngItemSize() { return pngItemSize; }
        public void setPngItemSize(PointF pngItemSize) { this.pngItemSize = pngItemSize; }
        public String getXfermodeString() { return xfermodeString; }
        public void setXfermodeString(String xfermodeString) { this.xfermodeString = xfermodeString; }
        public Float getAlpha() { return alpha; }
        public void setAlpha(Float alpha) { this.alpha = alpha; }
        public String getMaskUrl() { return maskUrl; }
        public void setMaskUrl(String maskUrl) { this.maskUrl = maskUrl; }
    }
}
