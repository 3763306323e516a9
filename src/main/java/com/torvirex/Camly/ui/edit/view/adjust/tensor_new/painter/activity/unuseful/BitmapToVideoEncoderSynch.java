/*
 * startEncoding opens a VideoEncoderCore sized to even dimensions, with a bit rate of 4 × width ×
 * height. Each encode draws one bitmap and drains the encoder with that frame's time, and
 * stopEncoding ends the stream and releases the core. Calls to encode or stopEncoding made without
 * a started core do nothing.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.unuseful;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * Bitmaps to an mp4, on the caller's thread: each encode draws the bitmap scaled onto the encoder's surface.
 */
public class BitmapToVideoEncoderSynch {
    private VideoEncoderCore core;
    private int width, height, frameRate;
    private long frame = 0;

    public void startEncoding(int width, int height, int frameRate, File file) throws IOException {
        // the encoder needs even sizes
        this.width = width - width % 2;
        // An odd size drops its last column or row: 1081 x 721 becomes 1080 x 720.
        this.height = height - height % 2;
        this.frameRate = frameRate;
        frame = 0;
        core = new VideoEncoderCore(this.width, this.height, 4 * this.width * this.height, frameRate, file);
    }

    public void encode(Bitmap bitmap) {
        if (core == null) return;
        Canvas canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? core.getInputSurface().lockHardwareCanvas()
                : core.getInputSurface().lockCanvas(null);
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), null);
        core.getInputSurface().unlockCanvasAndPost(canvas);
        // Frame n is stamped n × 1,000,000 / frameRate µs; at 30 fps the fourth frame gets 100000.
        core.drainEncoder(false, frame++ * 1000000L / frameRate);
    }

    public void stopEncoding() {
        if (core == null) return;
        core.drainEncoder(true, frame * 1000000L / frameRate);
        core.release();
        core = null;
    }
}
