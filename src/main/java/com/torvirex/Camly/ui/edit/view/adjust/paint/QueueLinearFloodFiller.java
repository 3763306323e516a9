package com.torvirex.Camly.ui.edit.view.adjust.paint;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * Scan-line flood fill (the magic wand): from a seed pixel, paints the fill colour over every 4-connected pixel
 * whose red, green and blue each differ from the seed's colour by at most the tolerance. Works on its own copy of
 * the pixels, so the source may be recycled after construction; getImage returns the result.
 */
public class QueueLinearFloodFiller {
    private final int width;
    private final int height;
    private final int[] pixels;
    private int fillColor = 0;
    private int tolerance = 0;

    public QueueLinearFloodFiller(Bitmap img) {
        width = img.getWidth();
        height = img.getHeight();
        pixels = new int[width * height];
        img.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setTolerance(int tolerance) {
        this.tolerance = tolerance;
    }

    public Bitmap getImage() {
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        image.setPixels(pixels, 0, width, 0, 0, width, height);
        return image;
    }

    public void floodFill(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        int startColor = pixels[y * width + x];
        boolean[] checked = new boolean[width * height];
        // Each entry is a run [left, right] on row y already filled; rows above and below are scanned from it
        ArrayDeque<int[]> ranges = new ArrayDeque<>();
        ranges.add(fillLine(x, y, startColor, checked));
        while (!ranges.isEmpty()) {
            int[] range = ranges.poll();
            for (int row = range[2] - 1; row <= range[2] + 1; row += 2) {
                if (row < 0 || row >= height) continue;
                for (int i = range[0]; i <= range[1]; i++) {
                    int idx = row * width + i;
                    if (!checked[idx] && matches(pixels[idx], startColor)) {
                        int[] next = fillLine(i, row, startColor, checked);
                        ranges.add(next);
                        i = next[1];
                    }
                }
            }
        }
    }

    /** Fills left and right from (x, y) and returns {left, right, y}. */
    private int[] fillLine(int x, int y, int startColor, boolean[] checked) {
        int row = y * width;
        int left = x;
        while (left >= 0 && !checked[row + left] && matches(pixels[row + left], startColor)) {
            pixels[row + left] = fillColor;
            checked[row + left] = true;
            left--;
        }
        int right = x + 1;
        while (right < width && !checked[row + right] && matches(pixels[row + right], startColor)) {
            pixels[row + right] = fillColor;
            checked[row + right] = true;
            right++;
        }
        return new int[]{left + 1, right - 1, y};
    }

    private boolean matches(int color, int startColor) {
        return Math.abs(((color >> 16) & 0xff) - ((startColor >> 16) & 0xff)) <= tolerance
                && Math.abs(((color >> 8) & 0xff) - ((startColor >> 8) & 0xff)) <= tolerance
                && Math.abs((color & 0xff) - (startColor & 0xff)) <= tolerance;
    }
}
