/*
 * Renders a mesh-distortion animation of a bitmap into a video file on a background thread. For
 * each frame it interpolates vertex positions, draws the warped bitmap onto the encoder's input
 * surface, restores frozen areas through a mask, and hands the frame to VideoEncoderCore. The
 * ImageViewMesh overload gathers the inputs from the view and chooses a loop count, then calls the
 * full startGenerate. Every listener callback is posted to the main looper. Once the returned
 * CancellationSignal is canceled, all later callbacks except the cancel pair are suppressed.
 */
package com.torvirex.Camly.ui.edit.view.design.mesh_movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.os.CancellationSignal;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.unuseful.VideoEncoderCore;
import com.torvirex.Camly.utils.Utils;

import java.io.File;

public class VideoGeneratorForMeshMovie {

    /**
     * Read inside each posted runnable when it runs, so a listener set after starting still
     * receives later callbacks; null silences them all.
     */
    private VideoGeneratorForMeshMovie.Listener listener = null;

    public VideoGeneratorForMeshMovie() {
    }

    public VideoGeneratorForMeshMovie(VideoGeneratorForMeshMovie.Listener listener) {
        this.listener = listener;
    }

    public void setListener(VideoGeneratorForMeshMovie.Listener listener) {
        this.listener = listener;
    }

    /**
     * Frames are spaced 1,000,000/frameRate apart plus a fixed 132 offset, multiplying before
     * dividing so rounding does not accumulate: frame 1 at 30 fps gives 132 + 33333 = 33465.
     */
    private long computePresentationTime(long frameIndex, int frameRate) {
        return 132 + frameIndex * 1000000 / frameRate;
    }

    /**
     * Returns at once with the cancel handle while a new thread does the work; the vertex arrays
     * must hold at least (100+1)*(100+1)*2 = 20402 floats for drawBitmapMesh, and mOrigOriginal
     * must be at least as long as mVertsOriginal.
     */
    public CancellationSignal startGenerate(long duration, final float[] mOrigOriginal, final float[] mVertsOriginal, final Bitmap bitmap, final Bitmap freezMask, ImageViewMesh.AnimationType type, final File output, int loopCount) {
        final CancellationSignal cancellationSignal = new CancellationSignal();
        // Cancellation is reported only from here: the worker just returns, which skips its own
        // onEnd post. Canceling even after completion still posts onCancel and onEnd.
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener != null) {
                        listener.onCancel();
                        listener.onEnd();
                    }
                });
            }
        });

        // Posted before the thread starts, so it is queued ahead of every progress or result post
        // from the worker.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cancellationSignal.isCanceled()) return;
            if (listener != null) listener.onStart();
        });

        Thread thread = new Thread() {
            @Override
            public void run() {

                VideoEncoderCore encoderCore = null;
                try {
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    if (cancellationSignal.isCanceled()) return;
                    // Downscales to fit 1920x1080 and never upscales: 3840x1600 gives max(2.0,
                    // 1.48) = 2.0, so 1920x800, while 1280x720 keeps scale 1.0.
                    final float scale = Math.max(1.0f, Math.max(1.0f * bitmap.getWidth() / 1920, 1.0f * bitmap.getHeight() / 1080));
                    int _w = (int) (1.0f * bitmap.getWidth() / scale);
                    int _h = (int) (1.0f * bitmap.getHeight() / scale);
                    // the encoder needs even dimensions
                    final int width = _w % 2 == 0 ? _w : _w - 1;
                    final int height = _h % 2 == 0 ? _h : _h - 1;

                    final int bitrate = 16000000;
                    final int framesPerSecond = 30;

                    encoderCore = new VideoEncoderCore(width, height, bitrate, framesPerSecond, output);

                    Matrix transform = new Matrix();

                    // Maps bitmap coordinates onto the even-sized frame, so mesh vertices and mask
                    // rectangles can stay in bitmap units; FILL scales each axis independently.
                    transform.setRectToRect(new RectF(0.0f, 0.0f, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.FILL);

                    Paint p = new Paint();

                    Paint maskPaint = new Paint();

                    p.setAntiAlias(true);
                    p.setFilterBitmap(true);
                    p.setDither(true);

                    // Working copy, so per-frame writes never touch the caller's array.
                    float[] mVerts = mVertsOriginal.clone();
                    float[] mVerts2 = null;

                    // mVerts2 is allocated only in blend mode, and its being non-null is what
                    // enables the second mesh draw below.
                    if (type == ImageViewMesh.AnimationType.blend)
                        mVerts2 = mVertsOriginal.clone();

                    final long durationMls = duration;


                    // Integer arithmetic: a 2000 ms duration with loopCount 4 gives 60 * 4 = 240
                    // frames. Under 34 ms, or a loopCount of 0, yields zero frames, so the loop is
                    // skipped and the encoder is finished at once.
                    final long frames = framesPerSecond * durationMls / 1000 * loopCount;

                    for (long i = 0L; i < frames; i++) {

                        float alpha = 255;
                        // Position inside the current loop, from 0 up to but not including 1: with
                        // 60 frames per loop, i = 90 gives 1.5 % 1 = 0.5.
                        float rangeFactor = 1.0f * i / (frames / loopCount) % 1.0f;

                        // Reverse mode runs odd-numbered loops backward, ping-ponging: with 60
                        // frames per loop, i = 75 gives 0.25, which becomes 0.75.
                        if (type == ImageViewMesh.AnimationType.reverse && (i / (frames / loopCount)) % 2 == 1)
                            rangeFactor = 1.0f - rangeFactor;

                        // Checked once per frame; returning still runs the finally block, which
                        // releases the encoder.
                        if (cancellationSignal.isCanceled()) return;

                        for (int j = 0; j < mVerts.length; j++) {
                            // Blend mode stretches the factor from 0..1 to -1..1 before passing it
                            // to Utils.range; other types pass it unchanged.
                            mVerts[j] = (Utils.range(type == ImageViewMesh.AnimationType.blend ? rangeFactor * 2.0f - 1.0f : rangeFactor, mOrigOriginal[j], mVertsOriginal[j]));
                            if (type == ImageViewMesh.AnimationType.blend && mVerts2 != null) {
                                // The second mesh runs half a cycle ahead and wraps: 0.7 becomes
                                // 1.2, then 0.2, then 2 * 0.2 - 1 = -0.6.
                                float rf = rangeFactor + 0.5f;
                                if (rf > 1) rf--;
                                if (type == ImageViewMesh.AnimationType.blend)
                                    rf = 2.0f * rf - 1.0f;
                                mVerts2[j] = (Utils.range(rf, mOrigOriginal[j], mVertsOriginal[j]));
                            }
                        }

                        int meshWidth = 100;
                        int meshHeight = 100;

                        Canvas canvas;

                        // API 23 and up use a hardware canvas; older versions lock a software
                        // canvas whose dirty rect covers the whole frame.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            canvas = encoderCore.getInputSurface().lockHardwareCanvas();
                        } else {
                            canvas = encoderCore.getInputSurface().lockCanvas(new Rect(0, 0, width, height));
                        }

                        canvas.concat(transform);

                        p.setAlpha((int) alpha);

                        // The first mesh is drawn with no paint, so it is fully opaque.
                        canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, mVerts, 0, null, 0, null);

                        // blend mode: overlay a second mesh, half a cycle ahead, with a fading alpha
                        if (mVerts2 != null) {
                            final double a = 0.5;
                            rangeFactor += 0.5f;
                            if (rangeFactor > 1) rangeFactor--;

                            // Triangle fade on the shifted factor: 0.5 gives alpha 255, while 0 or
                            // 1 gives 0. So the overlay is solid when the first mesh starts its
                            // cycle and invisible at its midpoint.
                            p.setAlpha((int) (255.0 * ((a - Math.abs(rangeFactor - a)) * 2.0)));
                            canvas.drawBitmapMesh(bitmap, meshWidth, meshHeight, mVerts2, 0, null, 0, p);
                        }

                        maskPaint.setFilterBitmap(true);
                        maskPaint.setDither(true);
                        maskPaint.setAlpha(255);

                        // cut out the frozen areas and fill them with the untouched bitmap
                        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        canvas.drawBitmap(freezMask, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), maskPaint);

                        // DST_OVER paints the bitmap underneath the frame, so it shows only
                        // through pixels left transparent, including those just cut out by
                        // DST_OUT.
                        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                        canvas.drawBitmap(bitmap, null, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), maskPaint);

                        encoderCore.getInputSurface().unlockCanvasAndPost(canvas);
                        // Each posted frame is drained at once with its own timestamp.
                        encoderCore.drainEncoder(false, computePresentationTime(i, framesPerSecond));

                        // Reports the 0-based index of the frame just encoded, so the last report
                        // is frames - 1, not frames.
                        final long finalI = i;
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (cancellationSignal.isCanceled()) return;
                            if (listener != null) listener.onProgress((int) finalI, frames);
                        });
                    }

                    // Canceled after the last frame, the encoder is released without the
                    // end-of-stream drain.
                    if (cancellationSignal.isCanceled()) return;

                    // The end-of-stream drain is stamped one frame past the last; nulling
                    // encoderCore afterwards stops the finally block from releasing it a second
                    // time.
                    encoderCore.drainEncoder(true, computePresentationTime(frames, framesPerSecond));
                    encoderCore.release();
                    encoderCore = null;

                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (cancellationSignal.isCanceled()) return;
                        if (listener != null) listener.onSuccess(output);
                    });
                } catch (Throwable t) {
                    // Any failure, including encoder construction or bitmap errors, becomes
                    // onFail; onEnd is still posted afterwards unless canceled.
                    t.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (cancellationSignal.isCanceled()) return;
                        if (listener != null) listener.onFail();
                    });
                } finally {
                    // Release errors here are printed and swallowed so they cannot mask the
                    // outcome already reported.
                    if (encoderCore != null) {
                        try {
                            encoderCore.release();
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }

                // Reached after success or failure only; a cancel return skips this line.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (cancellationSignal.isCanceled()) return;
                    if (listener != null) listener.onEnd();
                });
            }
        };
        thread.start();

        return cancellationSignal;
    }

    public CancellationSignal startGenerate(final ImageViewMesh imageViewMesh) {
        float[] mOrigOriginal = imageViewMesh.getmOrigLink();
        float[] mVertsOriginal = imageViewMesh.getmVertsLink();
        long duration = imageViewMesh.getAnimationDuration();
        Bitmap bitmap = imageViewMesh.getBitmap();
        Bitmap freezMask = imageViewMesh.getFreezMask();
        ImageViewMesh.AnimationType type = imageViewMesh.getAnimationType();
        Context context = imageViewMesh.getContext();
        // The output name includes the current time.
        File output = Utils.getOutputMediaFileHash("video_mesh_" + System.currentTimeMillis(), context);

        // API 23 and up renders four loops instead of two: a 2 s duration gives 240 frames rather
        // than 120.
        int loopCount = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            loopCount = 4;

        return startGenerate(duration, mOrigOriginal, mVertsOriginal, bitmap, freezMask, type, output, loopCount);
    }

    /**
     * All callbacks arrive on the main thread in this order: onStart, onProgress per frame, then
     * onSuccess or onFail, then onEnd. A cancel replaces the rest with onCancel then onEnd, and
     * onStart is skipped if the cancel comes first.
     */
    public interface Listener {
        void onStart();

        void onSuccess(File output);

        void onFail();

        void onCancel();

        void onEnd();

        void onProgress(int frame, long allFrame);
    }

}
