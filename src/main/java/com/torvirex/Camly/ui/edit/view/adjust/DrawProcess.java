/*
 * Builds a painterly copy of a bitmap from many filled circles, drawn onto a separate ARGB_8888
 * canvas bitmap. Each of 10000 steps picks a random pixel and walks a short path through
 * neighbours of similar colour, stamping circles in that pixel's colour. The circle radius shrinks
 * as the steps advance. Subclasses override updateImage to receive the canvas every tenth step,
 * and cancel stops exec and recycles the canvas bitmap.
 */
package com.torvirex.Camly.ui.edit.view.adjust;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class DrawProcess {

    public static final int MAX_ITERATIONS = 10000;


    private Canvas canvas;
    private Bitmap bitmapCanvas;
    private Bitmap bitmapOrig;
    private Paint paint = new Paint();

    private boolean isCanceled = false;

    public DrawProcess(Bitmap bitmap) {
        this.bitmapOrig = bitmap;
        this.bitmapCanvas = Bitmap.createBitmap(bitmapOrig.getWidth(), bitmapOrig.getHeight(), Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmapCanvas);
    }

    /**
     * A weighted RGB distance in which the red and blue weights depend on the mean red value. For
     * example, black against pure red gives rmean 127 and r -255, so sqrt((639*65025)>>8) ≈ 402.9.
     */
    public static double colourDistance(int c1, int c2) {
        long rmean = ((long) Color.red(c1) + Color.red(c2)) / 2;
        long r = Color.red(c1) - Color.red(c2);
        long g = Color.green(c1) - Color.green(c2);
        long b = Color.blue(c1) - Color.blue(c2);
        return Math.sqrt((((512 + rmean) * r * r) >> 8) + 4 * g * g + (((767 - rmean) * b * b) >> 8));
    }


    private void doStep(int i) {
        // p = 1 - (i/10000)^(1/8), so the radius falls fast early on. For a 1000 px image, step 0
        // gives radius 100 and step 5000 gives p ≈ 0.083 and radius 8.
        double p = i * 1d /  MAX_ITERATIONS;
        p = (1 - Math.sqrt(Math.sqrt(Math.sqrt(p))));

        int size = Math.max(bitmapOrig.getWidth(), bitmapOrig.getHeight());

        int x = (int) (Math.random() * bitmapOrig.getWidth());
        int y = (int) (Math.random() * bitmapOrig.getHeight());

        int colorTarget = bitmapOrig.getPixel(x, y);
        paint.setColor(colorTarget);

        Point p1 = new Point(x, y);

        List<Point> point = new ArrayList<>();
        // The number of circles per step is the longer side divided by 40, for example 25 at 1000
        // px; images under 40 px get 0 and draw nothing.
        int maxPoints = size / 40;
        int radius = (int) Math.max(1,(size / 10) * p);

        for (int j = 0; j < maxPoints; j++) {


            // Each visited point is stored so getNextPoint never steps back onto the path.
            point.add(p1);

            canvas.drawCircle(x, y, radius, paint);

            p1 = getNextPoint(x, y, point, colorTarget);
            x = p1.x;
            y = p1.y;
        }
    }

    /**
     * Checks only neighbours in the same row and the row below (k is 0 or 1), skipping the point
     * itself, visited points and anything off the bitmap. It picks the neighbour closest in colour
     * to the target; if none qualifies, it returns the current point unchanged.
     */
    private Point getNextPoint(int x, int y, List<Point> point, int colorTarget) {
        int c = bitmapOrig.getPixel(x, y);

        double dMin = Double.MAX_VALUE;
        int dataX = x;
        int dataY = y;

        for (int j = -1; j <= 1; j++) {
            for (int k = 0; k <= 1; k++) {
                if (j == 0 && k == 0) continue;
                int x1 = x + j;
                int y1 = y + k;

                if (x1 >= 0 && y1 >= 0 && x1 < bitmapOrig.getWidth() && y1 < bitmapOrig.getHeight() && !isContains(point,x1,y1)) {
                    int px = bitmapOrig.getPixel(x1, y1);
                    double d = colourDistance(px, colorTarget);
                    if (d < dMin) {
                        dMin = d;
                        dataX = x1;
                        dataY = y1;
                    }
                }
            }
        }

        return new Point(dataX,dataY);
    }

    /**
     * Linear scan that tolerates a null list and null entries.
     */
    public static boolean isContains(List<Point> point, int x1, int y1) {
        if (point == null) return false;
        if (point.size() <= 0) return false;

        for (Point pointLocal : point){
            if(pointLocal==null) continue;
            if(pointLocal.x == x1 & pointLocal.y == y1) return true;
        }

        return false;
    }


    private void recycleAll() {
        if(bitmapCanvas!=null)
            bitmapCanvas.recycle();
    }

    /**
     * Only sets the flag; exec checks it before each step, so the stop takes effect at the next
     * iteration.
     */
    public void cancel() {
        this.isCanceled = true;

    }

    public void exec() {
        for (int i = 0; i < MAX_ITERATIONS; i++) {
            if (isCanceled) {
                recycleAll();
                return;
            }
            doStep(i);
            // Fires when i is a multiple of 10, giving 1000 callbacks in all, the first one after
            // step 0.
            if(i%10==0) {
                updateImage(bitmapCanvas);
            }
        }
    }

    public Bitmap getResult(){
        return bitmapCanvas;
    }

    public void updateImage(Bitmap bitmap) {
        // can be implemented
    }
}
