package com.weldetec;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.renderscript.RenderScript;

import com.example.android.rs.sample.ScriptC_find_region;
import com.example.android.rs.sample.ScriptC_healing;

/**
 * The outline drawn with the healing brush, as flat x,y pairs in bitmap pixels. findMatchOffset
 * looks for the place whose outline colours best match this outline's; heal copies that place
 * into the outline and blends the seam away (a membrane: the colour difference on the border,
 * spread smoothly inwards). The healing sample's kernels (ScriptC_find_region, ScriptC_healing)
 * are taken for the signature only: the work runs on the CPU.
 */
public class Region {
    /** The picture is searched at most this many pixels a side, then refined at full size. */
    private static final int SEARCH_SIZE = 160;
    private static final int MAX_SAMPLES = 96;

    private final float[] points;
    private final Rect bounds = new Rect();
    private PointF offset;

    public Region(float[] points, Bitmap image) {
        this.points = points;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < points.length; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        bounds.set((int) Math.floor(minX), (int) Math.floor(minY), (int) Math.ceil(maxX) + 1, (int) Math.ceil(maxY) + 1);
        if (image != null && !bounds.intersect(0, 0, image.getWidth(), image.getHeight())) {
            bounds.setEmpty();
        }
    }

    /**
     * The shift (dx, dy) from this outline to the best matching place that lies wholly inside the
     * image and clear of the outline's bounds. Throws IllegalStateException when there is no room.
     */
    public PointF findMatchOffset(ScriptC_find_region findRegion, RenderScript rs, Bitmap image) {
        if (points.length < 6 || bounds.isEmpty()) {
            throw new IllegalStateException("Region needs at least three points inside the image");
        }
        int w = image.getWidth();
        int h = image.getHeight();
        if (!bounds.intersect(0, 0, w, h)) {
            throw new IllegalStateException("Region lies outside the image");
        }
        float scale = Math.min(1f, SEARCH_SIZE / (float) Math.max(w, h));
        int sw = Math.max(1, Math.round(w * scale));
        int sh = Math.max(1, Math.round(h * scale));
        Bitmap small = scale < 1f ? Bitmap.createScaledBitmap(image, sw, sh, true) : image;
        int[] pixels = new int[sw * sh];
        small.getPixels(pixels, 0, sw, 0, 0, sw, sh);
        if (small != image) {
            small.recycle();
        }

        int n = points.length / 2;
        int stride = Math.max(1, n / MAX_SAMPLES);
        int count = (n + stride - 1) / stride;
        int[] sx = new int[count];
        int[] sy = new int[count];
        int[] fx = new int[count];
        int[] fy = new int[count];
        for (int i = 0, s = 0; s < count; i += stride, s++) {
            fx[s] = clamp(Math.round(points[i * 2]), 0, w - 1);
            fy[s] = clamp(Math.round(points[i * 2 + 1]), 0, h - 1);
            sx[s] = clamp(Math.round(fx[s] * scale), 0, sw - 1);
            sy[s] = clamp(Math.round(fy[s] * scale), 0, sh - 1);
        }

        // coarse search over the reduced picture
        int left = sw, top = sh, right = 0, bottom = 0;
        for (int s = 0; s < count; s++) {
            left = Math.min(left, sx[s]);
            top = Math.min(top, sy[s]);
            right = Math.max(right, sx[s] + 1);
            bottom = Math.max(bottom, sy[s] + 1);
        }
        long best = Long.MAX_VALUE;
        int bestDx = 0, bestDy = 0;
        for (int dy = -top; dy + bottom <= sh; dy++) {
            for (int dx = -left; dx + right <= sw; dx++) {
                if (dx + right > left && dx + left < right && dy + bottom > top && dy + top < bottom) {
                    continue;
                }
                long score = 0;
                for (int s = 0; s < count && score < best; s++) {
                    score += distance(pixels[sy[s] * sw + sx[s]], pixels[(sy[s] + dy) * sw + sx[s] + dx]);
                }
                if (score < best) {
                    best = score;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        if (best == Long.MAX_VALUE) {
            throw new IllegalStateException("No room for a match in the image");
        }

        // refine around the coarse match at full size
        int cx = Math.round(bestDx / scale), cy = Math.round(bestDy / scale);
        int reach = (int) Math.ceil(1f / scale);
        best = Long.MAX_VALUE;
        int ox = cx, oy = cy;
        for (int dy = cy - reach; dy <= cy + reach; dy++) {
            for (int dx = cx - reach; dx <= cx + reach; dx++) {
                Rect moved = new Rect(bounds);
                moved.offset(dx, dy);
                if (moved.left < 0 || moved.top < 0 || moved.right > w || moved.bottom > h || Rect.intersects(moved, bounds)) {
                    continue;
                }
                long score = 0;
                for (int s = 0; s < count && score < best; s++) {
                    score += distance(image.getPixel(fx[s], fy[s]), image.getPixel(fx[s] + dx, fy[s] + dy));
                }
                if (score < best) {
                    best = score;
                    ox = dx;
                    oy = dy;
                }
            }
        }
        if (best == Long.MAX_VALUE) {
            throw new IllegalStateException("No room for a match in the image");
        }
        offset = new PointF(ox, oy);
        return new PointF(ox, oy);
    }

    /**
     * Finds the match (see findMatchOffset) and returns its outline, for showing over the image.
     */
    public Drawable findMatch(ScriptC_find_region findRegion, RenderScript rs, Bitmap image) {
        PointF shift = findMatchOffset(findRegion, rs, image);
        Path path = new Path();
        for (int i = 0; i + 1 < points.length; i += 2) {
            if (i == 0) {
                path.moveTo(points[0] + shift.x, points[1] + shift.y);
            } else {
                path.lineTo(points[i] + shift.x, points[i + 1] + shift.y);
            }
        }
        path.close();
        ShapeDrawable drawable = new ShapeDrawable(new PathShape(path, image.getWidth(), image.getHeight()));
        drawable.setBounds(0, 0, image.getWidth(), image.getHeight());
        drawable.getPaint().setStyle(Paint.Style.STROKE);
        drawable.getPaint().setColor(Color.GREEN);
        return drawable;
    }

    /**
     * Fills the inside of the outline in dest with the matched place of src (found first if
     * findMatch has not run), corrected so its border meets the surrounding colours. src and dest
     * may be the same bitmap.
     */
    public void heal(ScriptC_healing healing, RenderScript rs, Bitmap src, Bitmap dest) {
        if (offset == null) {
            findMatchOffset(null, rs, src);
        }
        int dx = Math.round(offset.x), dy = Math.round(offset.y);
        // the working box: the outline's bounds plus a one-pixel ring that holds the border values
        Rect box = new Rect(bounds);
        box.inset(-1, -1);
        box.intersect(0, 0, src.getWidth(), src.getHeight());
        Rect patchBox = new Rect(box);
        patchBox.offset(dx, dy);
        patchBox.intersect(0, 0, src.getWidth(), src.getHeight());
        int bw = box.width(), bh = box.height();
        int[] target = new int[bw * bh];
        src.getPixels(target, 0, bw, box.left, box.top, bw, bh);
        // where the ring of the moved box leaves the image the patch keeps the target's colour
        int[] patch = target.clone();
        src.getPixels(patch, (patchBox.top - box.top - dy) * bw + (patchBox.left - box.left - dx), bw,
                patchBox.left, patchBox.top, patchBox.width(), patchBox.height());

        boolean[] inside = insideMask(box);
        // correction = target - patch: fixed outside the outline, smoothed (Laplace) inside
        float[][] diff = new float[3][bw * bh];
        for (int c = 0; c < 3; c++) {
            float sum = 0;
            int ring = 0;
            for (int i = 0; i < bw * bh; i++) {
                if (!inside[i]) {
                    diff[c][i] = channel(target[i], c) - channel(patch[i], c);
                    sum += diff[c][i];
                    ring++;
                }
            }
            float mean = ring > 0 ? sum / ring : 0;
            for (int i = 0; i < bw * bh; i++) {
                if (inside[i]) {
                    diff[c][i] = mean;
                }
            }
            relax(diff[c], inside, bw, bh);
        }
        int[] out = target;
        if (dest != src) {
            out = new int[bw * bh];
            dest.getPixels(out, 0, bw, box.left, box.top, bw, bh);
        }
        for (int i = 0; i < bw * bh; i++) {
            if (inside[i]) {
                out[i] = Color.argb(Color.alpha(target[i]),
                        clamp(Math.round(channel(patch[i], 0) + diff[0][i]), 0, 255),
                        clamp(Math.round(channel(patch[i], 1) + diff[1][i]), 0, 255),
                        clamp(Math.round(channel(patch[i], 2) + diff[2][i]), 0, 255));
            }
        }
        dest.setPixels(out, 0, bw, box.left, box.top, bw, bh);
    }

    /** Pixels of box whose centre lies inside the outline (even-odd rule, one scanline per row). */
    private boolean[] insideMask(Rect box) {
        int bw = box.width(), bh = box.height();
        boolean[] inside = new boolean[bw * bh];
        int n = points.length / 2;
        float[] xs = new float[n];
        for (int row = 0; row < bh; row++) {
            float y = box.top + row + 0.5f;
            int k = 0;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float yi = points[i * 2 + 1], yj = points[j * 2 + 1];
                if ((yi > y) != (yj > y)) {
                    xs[k++] = points[i * 2] + (y - yi) / (yj - yi) * (points[j * 2] - points[i * 2]);
                }
            }
            java.util.Arrays.sort(xs, 0, k);
            for (int e = 0; e + 1 < k; e += 2) {
                int from = Math.max(0, (int) Math.ceil(xs[e] - 0.5f - box.left));
                int to = Math.min(bw - 1, (int) Math.floor(xs[e + 1] - 0.5f - box.left));
                for (int col = from; col <= to; col++) {
                    // the outer ring of the box stays outside: it carries the border values
                    if (col > 0 && col < bw - 1 && row > 0 && row < bh - 1) {
                        inside[row * bw + col] = true;
                    }
                }
            }
        }
        return inside;
    }

    /** Successive over-relaxation of Laplace's equation on the inside pixels. */
    private static void relax(float[] v, boolean[] inside, int bw, int bh) {
        int iterations = Math.min(400, 2 * Math.max(bw, bh) + 20);
        for (int it = 0; it < iterations; it++) {
            for (int row = 1; row < bh - 1; row++) {
                for (int col = 1; col < bw - 1; col++) {
                    int i = row * bw + col;
                    if (inside[i]) {
                        float avg = (v[i - 1] + v[i + 1] + v[i - bw] + v[i + bw]) * 0.25f;
                        v[i] += 1.8f * (avg - v[i]);
                    }
                }
            }
        }
    }

    private static int channel(int color, int c) {
        return c == 0 ? Color.red(color) : c == 1 ? Color.green(color) : Color.blue(color);
    }

    private static long distance(int a, int b) {
        int r = Color.red(a) - Color.red(b);
        int g = Color.green(a) - Color.green(b);
        int bl = Color.blue(a) - Color.blue(b);
        return r * r + g * g + bl * bl;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
