/*
 * Renders the painting of a picture as an MP4 on a worker thread and reports progress, finish and
 * errors through a Listener. start stores the params and a fresh cancel signal, then calls
 * generateStart, which launches a thread running generateAttempt. Each attempt shrinks the source
 * to even sides within MAX_IMAGE_SIZE divided by the attempt count, opens the encoder and draws
 * three brush layers. Every image update from drawBrushes encodes one frame, with paper drawn over
 * a copy. The finished picture is then held for four seconds, the encoder is closed and a JPEG of
 * the picture is stored as cover art; an OutOfMemoryError starts a smaller attempt.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.PaperUtils;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.unuseful.IVideoEncoder;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrashParams;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionTask;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionTaskListener;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.SD;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jcodec.containers.mp4.boxes.MetaValue;
import org.jcodec.movtool.MetadataEditor;

public class VideoGenerator {

    /**
     * Both flags are volatile because the worker thread writes them and other threads read them.
     * Loading blocks a second worker, and finished blocks any new run for the rest of this
     * instance's life.
     */
    private volatile boolean isProcessFinished = false;
    private volatile boolean isLoadingInProcess = false;
    private BrashParams brashParams;
    private Bitmap result;
    private int progress = 0;
    private String videoUrl;
    /**
     * Upper bound for the longer side on the first attempt; attempt n uses MAX_IMAGE_SIZE / n, for
     * example 320 on the second.
     */
    private int MAX_IMAGE_SIZE = 640;
    /**
     * Counts generateAttempt calls over the whole life of the instance and is never reset, so
     * retries from earlier start calls count toward the limit.
     */
    private int attempts = 0;
    private final Context context;
    /**
     * Each start swaps in a new instance. A worker keeps the one it captured, so setting an old
     * signal stops only the run that owns it.
     */
    private volatile AtomicBoolean cancelSignal = new AtomicBoolean(false);
    private Bitmap bitmapOrig;
    private int speedScale = 1;
    private int frameNumber = 0;


    /**
     * At 15 frames per second, POST_FRAMES_COUNT is 60 frames, or four seconds; the step constants
     * work out to 150, 90 and 60, the divisors for brush layers 0, 1 and 2.
     */
    private static final int FRAMES_RATE = 15;
    private static final int POST_FRAMES_COUNT = FRAMES_RATE * 4;
    private static final int FRAMES_FOR_STEP_1 = POST_FRAMES_COUNT * 2 + POST_FRAMES_COUNT / 2;
    private static final int FRAMES_FOR_STEP_2 = POST_FRAMES_COUNT * 1 + POST_FRAMES_COUNT / 2;
    private static final int FRAMES_FOR_STEP_3 = POST_FRAMES_COUNT * 1;

    private IVideoEncoder encoder;

    private static final String TAG = "TAG";
    private int maxProgress;

    private enum State {
        none,
        error,

        draw,
        video_orig,
        video_watermark,
        video_x2,
        video_x4,

        done
    }

    private State state = State.none;
    private DiffusionTaskListener processListener = new DiffusionTaskListener() {
        @Override
        public void updateImage(Bitmap result) {
            onProcessUpdate(result);
        }
    };
    private Listener listener = new Listener() {
        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
        }
    };

    public VideoGenerator(Context context) {
        this.context = context;
    }

    /**
     * Runs on whatever thread drawBrushes calls updateImage from, once per update: it encodes a
     * frame, advances progress by the layer's spend count, then posts a progress report.
     */
    private void onProcessUpdate(Bitmap result) {
        frameNumber++;
        saveCopyToSd(result, frameNumber);
        progress += processListener.getSpendFramesCount();
        updatePercentages();
    }

    /**
     * The copy keeps the paper overlay off result, which later updates keep painting into. The
     * copy is recycled right after encode, so the encoder must be done with it by then.
     */
    private void saveCopyToSd(Bitmap result, int frameNumber) {
        Bitmap bitmap = result.copy(Bitmap.Config.ARGB_8888, true);

        PaperUtils.drawPapers(bitmap, brashParams.getPaper(), context);

        encoder.encode(bitmap);
        bitmap.recycle();
    }

    private void onVideoGenerateProcess(int convertProgress) {
        updatePercentagesVideo(convertProgress);
    }

    private void updatePercentagesVideo(int percent) {
        updatePercentages();
    }

    /**
     * Posted to the main looper, so onProgress runs on the main thread and reads state and
     * progress as they are when the runnable runs. Stage weights are 10 for draw, 1 for orig and 0
     * for the rest, scaled to 0..6000. With progress 1500 of 3000 during draw, percent is 10 * 0.5
     * = 5 and the total is 6000 * 5 / 11 = 2727. A finished draw gives 5454, and done gives 6000.
     */
    private void updatePercentages() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                double drawWeight = 10;
                double origWeight = 1;
                double watermarkWeight = 0;
                double x2Weight = 0;
                double x4Weight = 0;

                double progress1 = 0;
                double progress2 = 0;
                double progress3 = 0;
                double progress4 = 0;
                double progress5 = 0;
                // The floor of 1 keeps the division below defined when the layers have no points.
                double maxProgress1 = Math.max(1, maxProgress);

                // progress of the current step, clamped to [0, 1]
                double stepProgress = Math.min(1, Math.max((progress * 1d / maxProgress1), 0));

                switch (state) {
                    case done:
                        progress1 = 1;
                        progress2 = 1;
                        progress3 = 1;
                        progress4 = 1;
                        progress5 = 1;
                        break;
                    case none:
                    case error:
                        progress1 = 0;
                        progress2 = 0;
                        progress3 = 0;
                        progress4 = 0;
                        progress5 = 0;
                        break;
                    case draw:
                        progress1 = stepProgress;

                        progress2 = 0;
                        progress3 = 0;
                        progress4 = 0;
                        progress5 = 0;
                        break;
                    case video_orig:
                        progress1 = 1;
                        progress2 = stepProgress;

                        progress3 = 0;
                        progress4 = 0;
                        progress5 = 0;
                        break;
                    case video_watermark:
                        progress1 = 1;
                        progress2 = 1;
                        progress3 = stepProgress;

                        progress4 = 0;
                        progress5 = 0;
                        break;
                    case video_x2:
                        progress1 = 1;
                        progress2 = 1;
                        progress3 = 1;
                        progress4 = stepProgress;

                        progress5 = 0;
                        break;
                    case video_x4:
                        progress1 = 1;
                        progress2 = 1;
                        progress3 = 1;
                        progress4 = 1;
                        progress5 = stepProgress;
                        break;
                }

                double percent = drawWeight * progress1 + origWeight * progress2 + watermarkWeight * progress3 + x2Weight * progress4 + x4Weight * progress5;
                // This local, not the field, sets the output scale of 0 to 6000.
                int maxProgress = 6000;

                int totalProgress = (int) (maxProgress * 1d * (percent) / (drawWeight + origWeight + watermarkWeight + x2Weight + x4Weight));

                listener.onProgress(totalProgress);
                Log.e(TAG, state.name() + " \t " + totalProgress);
            }
        });
    }

    /**
     * Only sets the current signal. The worker sees it at its next check, and no listener callback
     * follows a cancel.
     */
    public void cancelAll() {
        cancelSignal.set(true);
    }

    public Bitmap getResultBitmap() {
        return result;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * True only after a run reached onProcessFinish and while no run is loading.
     */
    public boolean isReadyForShare() {
        if (isLoadingInProcess) {
            return false;
        }

        if (!isProcessFinished) {
            return false;
        }

        return true;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Setting the old signal before replacing it stops any running worker. That worker finds a
     * different signal in the field and posts generateStart, so the new params render once the old
     * thread ends. If a run already finished, generateStart returns at once and the new params are
     * stored but not rendered.
     */
    public void start(BrashParams brashParams, Bitmap bitmapOrig) {
        this.brashParams = brashParams;
        this.bitmapOrig = bitmapOrig;
        maxProgress = brashParams.getBrush()[0].getTensorPoints().size() + brashParams.getBrush()[1].getTensorPoints().size() + brashParams.getBrush()[2].getTensorPoints().size();

        cancelSignal.set(true);
        cancelSignal = new AtomicBoolean(false);

        generateStart();
    }

    private void generateStart() {
        if (isProcessFinished) {
            return;
        }
        if (isLoadingInProcess) {
            return;
        }

        // Set before the thread starts, so later calls return until the worker clears it on cancel
        // or error, or onProcessFinish does.
        isLoadingInProcess = true;
        listener.onStart();

        new Thread() {
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // Captured once so the check below can tell a cancelAll (same signal, no restart)
                // from a start that replaced it (restart posted to the main thread).
                final AtomicBoolean cancelSignal = VideoGenerator.this.cancelSignal;
                try {
                    generateAttempt(cancelSignal);
                    if (cancelSignal.get()) {
                        // A cancel that returns before the encoder is closed leaves it open, so it
                        // is closed here; isProcessFinished stays false.
                        if (encoder != null) {
                            encoder.end();
                            encoder = null;
                        }
                        isLoadingInProcess = false;
                        if (cancelSignal != VideoGenerator.this.cancelSignal) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    generateStart();
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable, including the IOException after too many attempts, clears
                    // both flags and reports onError on the main thread.
                    isProcessFinished = false;
                    isLoadingInProcess = false;

                    e.printStackTrace();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onGenerateError();
                        }
                    });
                }
            }
        }.start();
    }

    private void generateAttempt(AtomicBoolean cancelSignal) throws IOException, ExecutionException, InterruptedException {
        state = State.draw;
        attempts++;

        // Since the count is never reset, the seventh call throws before any work, so at most six
        // attempts draw.
        if (attempts >= 7) {
            throw new IOException("share_error_not_enough_memory");
        }

        Bitmap bitmap = null;
        try {
            SD.clearDir("images", context);

            progress = 0;
            Matrix matrix = new Matrix();
            // The inner division is integer division. For a 1920x1080 source, k = 1920 / 640 = 3
            // on attempt 1 and 6 on attempt 2, and the image is scaled by 1 / k. The check below
            // still bounds the final size.
            float k = Math.max(Math.max(bitmapOrig.getWidth(), bitmapOrig.getHeight()) / MAX_IMAGE_SIZE, 1);
            k = (k) * attempts;
            matrix.postScale(1 / k, 1 / k);
            bitmap = Bitmap.createBitmap(bitmapOrig, 0, 0, bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);

            // For a 1000x700 source on attempt 1, k is 1000 / 640 = 1, so the bitmap stays
            // 1000x700. Then k1 = min(640/1000, 640/700) = 0.64, which gives 640x448. Odd sides
            // are rounded up by one, which can leave a side one pixel over an odd limit such as
            // 640 / 3 = 213.
            if (bitmap.getWidth() > MAX_IMAGE_SIZE / attempts || bitmap.getHeight() > MAX_IMAGE_SIZE / attempts || bitmap.getWidth() % 2 == 1 || bitmap.getHeight() % 2 == 1) {
                float k1 = Math.min(1, Math.min(MAX_IMAGE_SIZE * 1f / attempts / bitmap.getWidth(), MAX_IMAGE_SIZE * 1f / attempts / bitmap.getHeight()));
                int width = (int) (bitmap.getWidth() * k1);
                int height = (int) (k1 * bitmap.getHeight());

                // the encoder needs even dimensions
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width % 2 == 1 ? width + 1 : width, height % 2 == 1 ? height + 1 : height, true);

                // createScaledBitmap can return the same object when the size is unchanged, and
                // that object must not be recycled.
                if (scaledBitmap != bitmap) {
                    bitmap.recycle();
                }
                bitmap = scaledBitmap;
            }

            // Blank canvas the size of the scaled source. The encoder is opened at these
            // dimensions, so every frame copied from it matches.
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            String outFileName;

            SD.clearDir("mp4", context);

            String dir = SD.getDir("mp4", context);
            new File(dir).mkdirs();
            new File(dir).mkdir();
            outFileName = dir + "out" + System.currentTimeMillis() + ".mp4";
            encoder = IVideoEncoder.Companion.factory();
            encoder.start(result.getWidth(), result.getHeight(), FRAMES_RATE, new File(outFileName));


            // Integer division: 3000 points in layer 0 give a spend count of 3000 / 150 = 20 per
            // update. Fewer than 150 points give 0, so progress does not move during that layer.
            processListener.setSpendFramesCount(brashParams.getBrush()[0].getTensorPoints().size() / FRAMES_FOR_STEP_1);
            DiffusionTask.drawBrushes(result, brashParams.getBrush()[0].getBrush(), brashParams.getBrush()[0].getBrushTexture(), brashParams.getBrush()[0].getScaleBrush(), cancelSignal, brashParams.getBrush()[0].getAlpha(), brashParams.getBrush()[0].getTensorPoints(), context, bitmap, processListener);

            processListener.setSpendFramesCount(brashParams.getBrush()[1].getTensorPoints().size() / FRAMES_FOR_STEP_2);
            DiffusionTask.drawBrushes(result, brashParams.getBrush()[1].getBrush(), brashParams.getBrush()[1].getBrushTexture(), brashParams.getBrush()[1].getScaleBrush(), cancelSignal, brashParams.getBrush()[1].getAlpha(), brashParams.getBrush()[1].getTensorPoints(), context, bitmap, processListener);

            processListener.setSpendFramesCount(brashParams.getBrush()[2].getTensorPoints().size() / FRAMES_FOR_STEP_3);
            DiffusionTask.drawBrushes(result, brashParams.getBrush()[2].getBrush(), brashParams.getBrush()[2].getBrushTexture(), brashParams.getBrush()[2].getScaleBrush(), cancelSignal, brashParams.getBrush()[2].getAlpha(), brashParams.getBrush()[2].getTensorPoints(), context, bitmap, processListener);

            if (cancelSignal.get()) {
                return;
            }

            Utils.recycle(bitmap);

            PaperUtils.drawPapers(result, brashParams.getPaper(), context);
            if (cancelSignal.get()) {
                return;
            }

            // The finished picture is compressed into memory here for the cover art, which is
            // written only after the encoder closes.
            ByteArrayOutputStream ddd = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 100, ddd);

            if (cancelSignal.get()) {
                return;
            }

            // 60 frames at 15 frames per second add four seconds, each again with paper drawn over
            // a copy.
            for (int kkk = frameNumber; kkk < (frameNumber + POST_FRAMES_COUNT); kkk++) { // hold the finished picture at the end of the video
                saveCopyToSd(result, kkk);
            }

            if (cancelSignal.get()) {
                return;
            }
            // The encoder is closed and dropped before the metadata editor opens the file, so it
            // reads a finished MP4.
            if (encoder != null) {
                encoder.end();
                encoder = null;
            }

            MetadataEditor keyedMetadata = MetadataEditor.createFrom(new File(outFileName));
            MetaValue value = MetaValue.createOther(13, ddd.toByteArray());
            // "covr" atom: the finished picture as cover art
            keyedMetadata.getItunesMeta().put(0x636F7672, value);
            keyedMetadata.save(false);

            if (cancelSignal.get()) {
                return;
            }
            // state and videoUrl are set before onProcessFinish, so a listener reacting to
            // onFinish finds done and the path.
            state = State.done;
            videoUrl = outFileName;

            onProcessFinish();
        } catch (OutOfMemoryError e) {
            Utils.recycle(bitmap);
            Utils.recycle(result);
            System.gc();
            if (encoder != null) {
                encoder.end();
                encoder = null;
            }

            Log.e(TAG, "attempt = " + attempts + "  " + e.toString());
            generateAttempt(cancelSignal);
        }
    }

    /**
     * With speedScale 2, a videoUrl ending in out1.mp4 maps to out1_x2.mp4. At 1 the path is
     * returned unchanged, and null is returned before a run finishes.
     */
    private String getSpeededVideoPath() {
        if (videoUrl == null) {
            return null;
        }

        String s = videoUrl;
        if (speedScale > 1) {
            s = videoUrl.replace(".mp4", "_x" + speedScale + ".mp4");
        }
        return s;
    }

    private void onGenerateError() {
        listener.onError();
    }

    /**
     * The flags change on the worker thread before onFinish is posted, so isReadyForShare is
     * already true when onFinish runs.
     */
    private void onProcessFinish() {
        isProcessFinished = true;
        isLoadingInProcess = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish();
            }
        });

    }

    /**
     * onStart runs synchronously inside generateStart; onProgress, onError and onFinish are posted
     * to the main looper, and onProgress values run from 0 to 6000.
     */
    public interface Listener {
        void onProgress(int progress);

        void onError();

        void onStart();

        void onFinish();
    }
}
