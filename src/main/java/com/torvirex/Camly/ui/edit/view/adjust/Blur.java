package com.torvirex.Camly.ui.edit.view.adjust;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * CPU blur on the bitmap's pixels: three box passes per axis, which together approach a Gaussian.
 * Used where RenderScript is absent or failed, and for the small blurred copies the GPU filters read.
 */
public class Blur {

    /** Share of the shorter side that the blur tool's preview uses; AdjustBlurAction saves the same default. */
    public static final double PREVIEW_PERCENT = 0.0175;

    private static final int PASSES = 3;

    /**
     * Blurs with the given radius in pixels. Returns a new mutable ARGB_8888 bitmap, or the input itself when
     * the radius is below 1 or the input is null / recycled.
     */
    public static Bitmap blur(Bitmap src, int radius) {
        if (src == null || src.isRecycled() || radius < 1) return src;
        return blurPixels(src, radius);
    }

    /**
     * Blurs with a radius given as a share of the shorter side (0.02 of 1000 px = 20 px). Always returns a new
     * bitmap, and catches nothing: an OutOfMemoryError reaches the caller.
     */
    public static Bitmap blurUnSafePercent(Bitmap src, double percent) {
        int radius = (int) Math.round(percent * Math.min(src.getWidth(), src.getHeight()));
        return blurPixels(src, Math.max(1, radius));
    }

    private static Bitmap blurPixels(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);

        // Three passes of a box of radius b have the variance of a Gaussian with sigma = sqrt(b(b+1)),
        // about the radius asked for.
        int box = Math.max(1, (int) Math.round((Math.sqrt(1 + 4.0 * radius * radius) - 1) / 2));
        int[] tmp = new int[w * h];
        for (int i = 0; i < PASSES; i++) {
            boxPass(pixels, tmp, w, h, box, 1, w);   // rows
            boxPass(tmp, pixels, h, w, box, w, 1);   // columns
        }

        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One sliding-window box pass along lines of length len; step is the index distance between neighbours on a
     * line, lineStep between the first pixels of two lines. Pixels past the edge repeat the edge pixel.
     */
    private static void boxPass(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, red = 0, g = 0, b = 0;
            for (int k = -r; k <= r; k++) {
                int p = in[base + clamp(k, len) * step];
                a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            for (int i = 0; i < len; i++) {
                out[base + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[base + clamp(i - r, len) * step];
                int pIn = in[base + clamp(i + r + 1, len) * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }

    /** Blurs params[0] off the main thread with the preview share; subclasses take the result in onPostExecute. */
    public static class BlurTask extends AsyncTask<Bitmap, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            if (params[0] == null || params[0].isRecycled() || isCancelled()) return null;
            return blurUnSafePercent(params[0], PREVIEW_PERCENT);
        }
    }
}
