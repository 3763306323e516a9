/*
 * Lays out the cells inside the largest square that fits the view, centred in it, and paints that
 * square in the background colour behind them. onMeasure sizes each cell from its ViewRect
 * fractions times the square's side, onLayout places it at the same fractions offset by the
 * centring margins, and applyBorders then gives every cell the colour, corner radius and border
 * inset. Each setter stores its value and reruns applyBorders, so the cells follow a change at
 * once. applay renders the square to a bitmap, and createAction records the settings and each
 * cell's state for the history.
 */
package com.torvirex.Camly.ui.edit.view.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.ui.edit.actions_history.actions.CollageAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.collage.CollageActionData;
import com.torvirex.Camly.ui.edit.actions_history.actions.collage.CollageViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * A square of collage cells (one ImageViewTouchCollage per ViewRect, placed by its fractions of
 * the side) on the background colour. Cells are set apart by the border proportion and rounded by
 * the corners share, with the same measures CollageActionData uses to build the saved collage.
 * The main cells show the editor's picture.
 */
public abstract class CollageView extends FrameLayout {

    /**
     * Cells in the order addCell received them; measuring, layout, border updates and createAction
     * all walk this list in that order.
     */
    protected final List<ImageViewTouchCollage> cells = new ArrayList<>();
    private int bgColor = Color.WHITE;
    private double borderProportion = 0.5;
    private double corners = 0;
    /**
     * Only stored and returned here; this class never changes it on its own.
     */
    private boolean dirty = false;
    private final Paint bgPaint = new Paint();

    public CollageView(Context context) {
        super(context);
        // A FrameLayout skips onDraw unless this flag is cleared, and onDraw is what paints the
        // background square.
        setWillNotDraw(false);
    }

    /**
     * The new cell takes the current background colour; its border and corners follow at the next
     * layout, when applyBorders runs.
     */
    protected void addCell(ViewRect viewRect) {
        ImageViewTouchCollage cell = new ImageViewTouchCollage(getContext());
        cell.setViewRect(viewRect);
        cell.setColor(bgColor);
        cells.add(cell);
        addView(cell);
    }

    /** Side of the square: the view's shorter side. */
    protected int side() {
        return Math.min(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes the sizes it is offered as they are, whatever the spec mode; only the
        // square inside uses the smaller one.
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        int side = Math.min(w, h);
        for (ImageViewTouchCollage cell : cells) {
            android.graphics.RectF r = cell.getViewRect().getRect();
            // Example: with a side of 1000, a rect 0.5 wide is measured at exactly 500 px.
            cell.measure(MeasureSpec.makeMeasureSpec(Math.round(r.width() * side), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(r.height() * side), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int side = side();
        // Margins that centre the square: a 1080 x 1400 view gives side 1080, x0 0 and y0 160.
        int x0 = (getWidth() - side) / 2, y0 = (getHeight() - side) / 2;
        for (ImageViewTouchCollage cell : cells) {
            android.graphics.RectF r = cell.getViewRect().getRect();
            cell.layout(x0 + Math.round(r.left * side), y0 + Math.round(r.top * side),
                    x0 + Math.round(r.right * side), y0 + Math.round(r.bottom * side));
        }
        // Borders and corners depend on the side, which is only settled once the view has its
        // size, so they are redone after every layout.
        applyBorders();
    }

    private void applyBorders() {
        int side = side();
        // Half the gap between cells, truncated to whole pixels: the default 0.5 on a side of 900
        // gives 0.5 * 900 * 30 / 450 / 2 = 15, so neighbouring cells sit 30 px apart.
        int half = (int) (borderProportion * side * 30 / 450 / 2);
        for (ImageViewTouchCollage cell : cells) {
            cell.setColor(bgColor);
            // Corner radius scales with the side: corners 1 on a side of 1200 gives a radius of
            // 100.
            cell.setCorners(corners * side / 12);
            cell.setBorder(half, half, half, half);
            cell.invalidate();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int side = side();
        int x0 = (getWidth() - side) / 2, y0 = (getHeight() - side) / 2;
        bgPaint.setColor(bgColor);
        // Only the centred square is painted; the margins beside it are left unpainted.
        canvas.drawRect(x0, y0, x0 + side, y0 + side, bgPaint);
    }

    @Override
    public void setBackgroundColor(int color) {
        // The colour is not passed to the superclass, so the view's own background is left
        // unchanged; it goes to the square's paint and to the cells.
        bgColor = color;
        applyBorders();
    }

    public void setBorderProportion(double proportion) {
        borderProportion = proportion;
        applyBorders();
    }

    public void setCorners(double corners) {
        this.corners = corners;
        applyBorders();
    }

    /** The picture goes to the main cells. */
    public void setBitmap(Bitmap bitmap) {
        for (ImageViewTouchCollage cell : cells) {
            // Cells that are not main keep their own pictures.
            if (cell.getViewRect().isMain()) cell.setBitmap(bitmap);
        }
    }

    /**
     * An empty cell list counts as loaded.
     */
    public boolean isAllViewsLoaded() {
        for (ImageViewTouchCollage cell : cells) {
            if (!cell.isImageLoaded()) return false;
        }
        return true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void clearImages() {
        for (ImageViewTouchCollage cell : cells) cell.setBitmap(null);
    }

    /** The collage as it looks on the screen, the size of the square. */
    public Bitmap applay() {
        int side = side();
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Shifts the drawing so the square's top-left lands at the bitmap's origin; for a 1080 x
        // 1400 view everything moves up by 160.
        canvas.translate(-(getWidth() - side) / 2f, -(getHeight() - side) / 2f);
        // Draws the background square and then the cells, so the bitmap matches the screen.
        draw(canvas);
        return bitmap;
    }

    public CollageAction createAction() {
        CollageActionData data = new CollageActionData();
        data.setBgColor(bgColor);
        data.setCorners(corners);
        // The padding receives the border proportion itself, not the pixel gap worked out in
        // applyBorders.
        data.setPadding(borderProportion);
        List<CollageViewData> views = new ArrayList<>();
        // One record per cell, in list order: its rect, selected URL, drawn rect and whether its
        // URI changed.
        for (ImageViewTouchCollage cell : cells) {
            CollageViewData view = new CollageViewData();
            view.setViewRect(cell.getViewRect());
            view.setUri(cell.getSelectedUrl());
            view.setDrawRect01(cell.getDrawRect01());
            view.setChanged(cell.isUriChanged());
            views.add(view);
        }
        data.setViews(views);
        CollageAction action = new CollageAction();
        action.setCollageActionData(data);
        return action;
    }
}
