/*
 * Renders a curve editor onto a Canvas: vertical section lines with a dashed diagonal, a border,
 * centred section labels and the curve polyline from a CurveModel. draw reads the canvas size,
 * then calls drawGrid, drawBorder, drawTexts and drawCurve in that order, so the curve is painted
 * on top. All geometry lives in the unit square and is mapped to pixels by convertX01ToScreen and
 * convertY01ToScreen, which depend on the view size and paddings set before drawing. One Paint is
 * shared and restyled by every step, so each step sets its own style, width and colour.
 */
package com.torvirex.Camly.ui.edit.view.adjust.curves2.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torvirex.Camly.R;
import com.torvirex.Camly.utils.Utils;

import java.util.List;

public class CurveDrawer {

    private static final int COLOR_LINE = 0xFFFFFFFF;
    /**
     * Dashed line
     */
    public static final int DASH_STROKE = 12;
    public static final int DASH_SPACE = 6;
    protected static final int COLOR_POINT = Color.WHITE;
    protected static final int COLOR_POINT_SELECTED = Color.WHITE;

    protected Paint paint;
    private CurveModel model;
    /**
     * Start at 1 and are overwritten from the canvas size in draw; the setters write the same
     * fields.
     */
    private float viewWidth = 1;
    private float viewHeight = 1;
    private boolean isShadowEnable = true;
    private int lineColor = Color.parseColor("#ffffffff");
    private float aspectRation;
    /**
     * Set from a dp value in the constructor, but drawTexts recomputes it as one thirtieth of the
     * plot width each frame, so only that value reaches the labels.
     */
    private float maxTextSize = 100;
    /**
     * Reused between frames; drawCurve resets it before rebuilding, so old segments never pile up.
     */
    private Path curvePath = new Path();

    private static final float PADDING_BASE = (0);
    /**
     * Pixel insets around the plot area; the constructor converts the zero base from dp, and
     * CurveEditorView overwrites them with its own paddings before each draw.
     */
    private float paddingLeft = PADDING_BASE;
    private float paddingRight = PADDING_BASE;
    private float paddingTop = PADDING_BASE;
    private float paddingBottom = PADDING_BASE;

    private static final float BORDER_SHADOW_WIDTH = 6;

    private static final int COLOR_GRID = Color.parseColor("#7fffffff");
    private static final float GRID_WIDTH = 1f;

    private static final int COLOR_TEXT = Color.parseColor("#ffffffff");
    private static final float TEXT_PADDING_SIZE = 5;

    private static final int COLOR_SHADOW = Color.parseColor("#63000000");
    private static final int COLOR_SHADOW_BORDER = Color.parseColor("#63000000");
    private static final int COLOR_BORDER = 0xFFFFFFFF;
    private static final float BORDER_WIDTH = 2f;
    private static final float STROKE_WIDTH = 3f;
    private static final float POINT_WIDTH = 11f;
    private static final float POINT_WIDTH_SELECTED = 18f;
    private static final float MAX_TEXT_SIZE = 13f;


    /**
     * Pixel sizes derived once in the constructor from the dp constants, so they follow the screen
     * density of the given context.
     */
    private final float strokeWidth;
    protected final float pointWidth;
    protected final float pointWidthSelected;
    private final float borderWidth;
    private final float borderShadowWidth;
    private final float gridWidth;
    private final float dashStroke;
    private final float dashSpace;
    private final float textPaddings;
    /**
     * Alternates dashStroke drawn and dashSpace blank, used for the diagonal reference line;
     * subclasses reuse it.
     */
    protected PathEffect dashEffect;

    /**
     * Builds one anti-aliased Paint with round joins and caps, converts every dp constant to
     * pixels and loads the five section labels from string resources.
     */
    public CurveDrawer(CurveModel model, Context context) {
        this.model = model;
        this.paint = new Paint();
        paint.setAntiAlias(true);

        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        strokeWidth = Utils.dpToPx(STROKE_WIDTH, context);
        pointWidth = Utils.dpToPx(POINT_WIDTH, context);
        pointWidthSelected = Utils.dpToPx(POINT_WIDTH_SELECTED, context);
        borderWidth = Utils.dpToPx(BORDER_WIDTH, context);
        borderShadowWidth = Utils.dpToPx(BORDER_SHADOW_WIDTH, context);
        gridWidth = Utils.dpToPx(GRID_WIDTH, context);

        paddingBottom = Utils.dpToPx(PADDING_BASE, context);
        paddingLeft = Utils.dpToPx(PADDING_BASE, context);
        paddingRight = Utils.dpToPx(PADDING_BASE, context);
        paddingTop = Utils.dpToPx(PADDING_BASE, context);

        //dashed line width
        dashStroke = Utils.dpToPx(DASH_STROKE, context);
        dashSpace = Utils.dpToPx(DASH_SPACE, context);
        maxTextSize = Utils.dpToPx(MAX_TEXT_SIZE, context);
        textPaddings = Utils.dpToPx(TEXT_PADDING_SIZE, context);

        // Phase 0 starts the pattern with a dash at the start of the path.
        dashEffect = new DashPathEffect(new float[]{dashStroke, dashSpace}, 0);

        Resources res = context.getResources();

        // Replaces the field's default label array; drawTexts uses this order for sections left to
        // right, indexed by section number.
        texts = new String[]{
                res.getString(R.string.edit_tool_lights_curves_shadows),
                res.getString(R.string.edit_tool_lights_curves_darks),
                res.getString(R.string.edit_tool_lights_curves_midtones),
                res.getString(R.string.edit_tool_lights_curves_lights),
                res.getString(R.string.edit_tool_lights_curves_highlights)
        };
    }

    /**
     * Strokes the outline of the unit square mapped to screen; because y is flipped, y 1 gives the
     * top edge and y 0 the bottom.
     */
    private void drawBorder(Canvas canvas, int color, float borderWidth) {
        if (paint == null)
            return;
        
        if (canvas == null)
            return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);


        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float bottom = convertY01ToScreen(0);
        float top = convertY01ToScreen(1);
        canvas.drawRect(left, top, right, bottom, paint);

    }

    /**
     * Fills one circle per control point with radius half the given width, switching to the
     * selected colour and width for points whose isSelected flag is set; returns early when there
     * are no points.
     */
    protected void drawPoints(Canvas canvas, int color, int colorSelected, float pointWidth, float pointWidthSelected) {
        if (paint == null)
            return;

        if (model == null)
            return;

        if (canvas == null)
            return;

        if (model.getPoints() == null)
            return;

        if (model.getPoints().size() <= 0)
            return;

        // Width 0 with FILL makes each circle a solid disc of exactly the requested radius.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        List<CurvePoint> points = model.getPoints();
        for (int i = 0; i < points.size(); i++) {
            int finalColor;
            float finalPointWidth;

            CurvePoint point = points.get(i);
            boolean isSelected = point.isSelected;

            float x = convertX01ToScreen(point.x);
            float y = convertY01ToScreen(point.y);

            finalColor = color;
            finalPointWidth = pointWidth;
            if (isSelected) {
                finalPointWidth = pointWidthSelected;
                finalColor = colorSelected;
            }

            paint.setColor(finalColor);
            canvas.drawCircle(x, y, finalPointWidth / 2, paint);
        }



    }

    /**
     * Rebuilds curvePath as a polyline through the model's curve line points in list order, mapped
     * to screen, and strokes it; the points are not re-sorted here.
     */
    private void drawCurve(Canvas canvas, int color, float strokeWidth) {
        if (paint == null)
            return;
        if (curvePath == null)
            return;
        if (model == null)
            return;
        if (canvas == null)
            return;
        if (model.getCurveLinePoints() == null)
            return;

        if (model.getCurveLinePoints().size() <= 0)
            return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);

        PointF point;
        float x;
        float y;

        List<PointF> points = model.getCurveLinePoints();

        // The first point anchors the path with moveTo; without it the first lineTo would start
        // from the path origin at 0,0.
        point = points.get(0);

        curvePath.reset();
        x = convertX01ToScreen(point.x);
        y = convertY01ToScreen(point.y);
        curvePath.moveTo(x, y);

        for(int i = 0; i < points.size(); i++) {
            point = points.get(i);
            x = convertX01ToScreen(point.x);
            y = convertY01ToScreen(point.y);
            curvePath.lineTo(x, y);
        }

        canvas.drawPath(curvePath, paint);
    }

    /**
     * Number of vertical sections for grid and labels; while 0, neither grid lines nor labels are
     * drawn.
     */
    private int sectionCount = 0;
    private String[] texts = new String[]{
            "Darks",
            "Shadows",
            "Midtones",
            "Highlights",
            "Lights"
    };

    /**
     * Lowers the text size one unit at a time until the text bounds fit strictly inside localRect
     * or the size drops below 1, then draws it centred. Example: a label 100 px wide at size 20 in
     * a 90 px rect steps down through 19, 18 and so on until its measured width falls below 90.
     */
    private void drawTextAtCenter(String text, RectF localRect, float textSize, Paint p, Canvas canvas) {

        p.setStyle(Paint.Style.FILL);
        final Rect bounds = new Rect();
        p.setTextSize(textSize);
        p.getTextBounds(text, 0, text.length(), bounds);

        while (bounds.width() >= localRect.width() || bounds.height() >= localRect.height()) {
            if (textSize < 1)
                break;

            textSize = textSize - 1;
            p.setTextSize(textSize);
            p.getTextBounds(text.toString(), 0, text.length(), bounds);
        }

        // bounds.top is negative above the baseline, so this baseline formula centres the part of
        // the text above the baseline vertically; both coordinates are truncated to whole pixels.
        float tx = (int) (localRect.left + (localRect.width() - bounds.width()) / 2f);
        float ty = (int) (localRect.top + (localRect.height() + bounds.top) / 2f - bounds.top);
        canvas.drawText(text, tx, ty, p);
    }

    /**
     * Splits the plot width into sectionCount equal columns and centres texts[i] in column i,
     * inset by textPaddings on each side, within the band from y 0.1 down to y 0, the bottom tenth
     * of the plot. Example: width 300, left 0, 5 sections and padding 5 give column 1 from 65 to
     * 115.
     */
    protected void drawTexts(Canvas canvas, int color, float width) {
        if (paint == null)
            return;

        if (canvas == null)
            return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gridWidth);
        paint.setColor(color);

        int gridCount = 1;

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);

        final float totalWidth = (right - left);
        // Labels start at one thirtieth of the plot width, e.g. 10 px for a 300 px plot, and
        // drawTextAtCenter only shrinks from there.
        maxTextSize = totalWidth / 30;

        float top = convertY01ToScreen(0);

        float textTop = convertY01ToScreen(0.1f);

        for (int i = 0; i < sectionCount; i++) {
            float textLeft = (((i - 0f) * totalWidth / sectionCount) + left) + textPaddings;
            float textRight = (((i + gridCount - 0f) * totalWidth / sectionCount) + left) - textPaddings;

            RectF localRect = new RectF(textLeft, textTop, textRight, top);

            drawTextAtCenter(texts[i], localRect, maxTextSize, paint, canvas);
        }
    }

    /**
     * Draws sectionCount minus one evenly spaced vertical lines inside the plot, then a dashed
     * diagonal at twice the grid width from bottom-left to top-right, which traces y equal to x.
     */
    protected void drawGrid(Canvas canvas, int color, float borderWidth) {
        if (paint == null)
            return;

        if (canvas == null)
            return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(color);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float bottom = convertY01ToScreen(1);
        float top = convertY01ToScreen(0);

        // bottom holds the screen y of unit y 1, the smaller value, so it serves as the rect's top
        // edge.
        RectF localRect = new RectF(left, bottom, right, top);

        for (int i = 1; i < sectionCount; i++) {
            float lineRight = localRect.width() * i / sectionCount;
            canvas.drawLine(localRect.left + lineRight, localRect.top, localRect.left + lineRight, localRect.bottom, paint);
        }

        // The dash effect and doubled width come after the vertical lines so only the diagonal is
        // dashed; clearing the effect afterwards keeps later steps on the shared Paint solid.
        paint.setPathEffect(dashEffect);
        paint.setStrokeWidth(paint.getStrokeWidth() * 2);
        Path path = new Path();
        path.moveTo(localRect.left, localRect.bottom);
        path.lineTo(localRect.right, localRect.top);
        canvas.drawPath(path, paint);
        paint.setPathEffect(null);
    }

    /**
     * Takes the size from the canvas itself, replacing any width and height set earlier, then
     * paints back to front so the curve sits over grid, border and labels.
     */
    public void draw(Canvas canvas) {
        if (paint == null)
            return;

        if (canvas == null)
            return;

        viewHeight = canvas.getHeight();
        viewWidth = canvas.getWidth();

        drawGrid(canvas, COLOR_GRID, gridWidth);
        drawBorder(canvas, COLOR_GRID, gridWidth);
        drawTexts(canvas, COLOR_TEXT, gridWidth);

        drawCurve(canvas, lineColor, strokeWidth);
    }

    /**
     * Maps 0..1 onto the padded horizontal span: width 300 with paddings of 10 sends x 0.5 to 280
     * times 0.5 plus 10, which is 150.
     */
    protected float convertX01ToScreen(float x) {
        return (viewWidth - paddingLeft - paddingRight) * x + paddingLeft;
    }

    /**
     * Flips y because screen y grows downward: with height 200 and no padding, y 0 maps to 200 and
     * y 1 to 0.
     */
    protected float convertY01ToScreen(float y) {
        return (viewHeight - paddingTop - paddingBottom) * (1 - y) + paddingTop;
    }

    public float getAspectRation() {
        return aspectRation;
    }

    public void setAspectRation(float aspectRation) {
        this.aspectRation = aspectRation;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
    }

    public void setModel(CurveModel model) {
        this.model = model;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(float viewWidth) {
        this.viewWidth = viewWidth;
    }
}
