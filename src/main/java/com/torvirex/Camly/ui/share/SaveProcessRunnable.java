/*
 * Runs one attempt at producing the edited image. It waits for the source file, decodes it within
 * size limits derived from the crop, and replays every history action on the bitmap. It then
 * optionally scales to a fixed result size, saves to the gallery and reports the path and size.
 * Cancellation is a volatile flag checked between stages. Any throwable outside the save step asks
 * the activity to start a new attempt with attempt + 1 until attempt reaches 100, then fails with
 * ERROR_ATTEMPTS_END. A failed save reports ERROR_NO_SPACE_ON_DEVICE without retrying.
 */
package com.torvirex.Camly.ui.share;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;

import java.io.File;

public class SaveProcessRunnable implements Runnable{
    /**
     * Error codes passed to shareActivity.onFail.
     */
    public static final int ERROR_ATTEMPTS_END = 0;
    public static final int ERROR_NO_SPACE_ON_DEVICE = 1;

    private final int attempt;
    private final String url;
    private final ShareActivityBase shareActivity;
    private final ProgressCounter progressCounter;
    private final int maxResultWidth;
    private final int maxResultHeight;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    private final History history;
    /**
     * Decode limits, -1 unless the constructor derives them from a positive result size and a
     * history. They are also forwarded to startSave on retry.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;
    private final String resultFileName;

    /**
     * Volatile, so a cancel from another thread is seen by the worker's next check.
     */
    private volatile boolean isCanceled;

    public SaveProcessRunnable(int attempt, String url, ProgressCounter progressCounter, ShareActivityBase shareActivity, History history, int maxResultWidth, int maxResultHeight, Bitmap.CompressFormat compressFormat, int quality, String resultFileName) {
        this.attempt = attempt;
        this.url = url;
        this.shareActivity = shareActivity;
        this.progressCounter = progressCounter;
        this.history = history;
        this.maxResultWidth = maxResultWidth;
        this.maxResultHeight = maxResultHeight;
        this.compressFormat = compressFormat;
        this.quality = quality;
        this.resultFileName = resultFileName;
        if (maxResultWidth > 0 && maxResultHeight > 0 && history != null){
            RectF rectF = countSizeFromResult(new Rect(0, 0, maxResultWidth, maxResultHeight));
            if (rectF != null) {
                maxWidth = (int) rectF.width();
                maxHeight = (int) rectF.height();
            }
        }
    }

    /**
     * Keeps crop corner 0 and the directions of the 0-1 and 0-3 edges, rescales those edges to the
     * requested result size and rebuilds corner 2 as a parallelogram. The poly-to-poly matrix
     * between the two quads then maps UtilsRect.createStartRect10, and the lengths of the mapped
     * first edges become the returned size. Example: a 400x300 crop with a 800x600 result gives
     * coefH = coefV = 2.
     */
    private RectF countSizeFromResult(Rect resultSize){
        if (history == null) return null;if (resultSize == null) return null;

        PointF[] sourcePoints = history.getLastCropData();
        PointF[] resultPoints = UtilsRect.clonePoints(sourcePoints);
        PointF[] originalPoints = UtilsRect.clonePoints(sourcePoints);

        double sourceWidth = UtilsRect.distance(originalPoints[0], originalPoints[1]);
        double sourceHeight = UtilsRect.distance(originalPoints[0], originalPoints[3]);
        //target / source
        double coefH = resultSize.width() / sourceWidth;
        double coefV = resultSize.height() / sourceHeight;

        resultPoints[1].x = (float) (originalPoints[0].x + (originalPoints[1].x - originalPoints[0].x) * coefH);
        resultPoints[1].y = (float) (originalPoints[0].y + (originalPoints[1].y - originalPoints[0].y) * coefH);
        resultPoints[3].x = (float) (originalPoints[0].x + (originalPoints[3].x - originalPoints[0].x) * coefV);
        resultPoints[3].y = (float) (originalPoints[0].y + (originalPoints[3].y - originalPoints[0].y) * coefV);
        // Corner 2 = p0 + (p1 - p0) + (p3 - p0), the fourth corner of the parallelogram spanned by
        // the rescaled edges.
        resultPoints[2].x = resultPoints[0].x + ((resultPoints[1].x - resultPoints[0].x) + (resultPoints[3].x - resultPoints[0].x));
        resultPoints[2].y = resultPoints[0].y + ((resultPoints[1].y - resultPoints[0].y) + (resultPoints[3].y - resultPoints[0].y));

        Matrix matrix = UtilsRect.getMatrixPolyToPoly(originalPoints, resultPoints);
        PointF[] before = UtilsRect.createStartRect10();
        PointF[] result = UtilsRect.applayMatrixToPoints(before, matrix);

        double rsWidth = UtilsRect.distance(result[0], result[1]);
        double rsHeight = UtilsRect.distance(result[0], result[3]);

        return new RectF(0 , 0 , (float) rsWidth , (float) rsHeight);
    }

    public void cancel(){
        isCanceled = true;
    }

    @Override
    public void run() {
        try{
            if (isCanceled){
                shareActivity.onCancelProcess(this);
                return;
            }
            shareActivity.updateProgressAutoincrement();
            progressCounter.onStart(attempt);

            // wait until the source file appears
            while(true){
                if (TextUtils.isEmpty(url)) {
                    Thread.sleep(500);
                    if (isCanceled) {
                        shareActivity.onCancelProcess(this);
                        return;
                    }
                    continue;
                }
                String path = url.replaceAll("file://", "");
                File file = new File(path);
                if (!file.exists()){
                    Thread.sleep(500);
                    if (isCanceled) {
                        shareActivity.onCancelProcess(this);
                        return;
                    }
                }else {
                    break;
                }
            }

            shareActivity.clearMem();
            // Memory is released and a 300 ms pause taken before the full decode.
            Thread.sleep(300);

            if (isCanceled){
                shareActivity.onCancelProcess(this);
                return;
            }

            // The source dimensions are read here only for the progress log.
            Rect bitmapSize = ImageDecoderUtils.getBitmapSize(url, shareActivity);

            progressCounter.onBitmapRectRead(bitmapSize);

            progressCounter.onBitmapLoadStart();

            Bitmap resultbitmap = ImageDecoderUtils.getBitmapParticle(attempt, url, shareActivity, maxWidth, maxHeight);

            if (resultbitmap == null || resultbitmap.isRecycled()){
                // A failed decode is raised as OutOfMemoryError so the outer catch takes the retry
                // path. The attempt number is also passed to the decoder.
                throw new OutOfMemoryError("Bitmap not loaded.");
            }

            progressCounter.onBitmapLoaded(resultbitmap);

            if (isCanceled){
                // The decoded bitmap is recycled before reporting the cancel, so its memory is
                // released.
                resultbitmap.recycle();
                shareActivity.onCancelProcess(this);
                return;
            }

            progressCounter.onRenderStart(history.getActions());

            for (Action action : history.getActions()){
                if (isCanceled){
                    resultbitmap.recycle();
                    shareActivity.onCancelProcess(this);
                    return;
                }

                progressCounter.onRenderActionStart(action);
                Bitmap newBitmap = action.apply(resultbitmap);

                if (newBitmap == null || newBitmap.isRecycled()){
                    // A missing action result also goes through the retry path.
                    throw new OutOfMemoryError("No memory for processing bitmap.");
                }

                progressCounter.onRenderActionEnd(action, newBitmap);

                resultbitmap = newBitmap;
            }

            progressCounter.onRenderEnd(resultbitmap);

            if (isCanceled){
                resultbitmap.recycle();
                shareActivity.onCancelProcess(this);
                return;
            }

            try {
                if (maxResultWidth > 0 && maxResultHeight > 0){
                    Bitmap resizedBitmapTmp = Bitmap.createScaledBitmap(resultbitmap, maxResultWidth, maxResultHeight, true);
                    // The previous bitmap is recycled only when scaling returned a distinct,
                    // usable bitmap. Any scaling exception is swallowed, and the unscaled bitmap
                    // is saved.
                    if (resizedBitmapTmp != null && !resizedBitmapTmp.isRecycled() && resizedBitmapTmp != resultbitmap) resultbitmap.recycle();
                    resultbitmap = resizedBitmapTmp;
                }
            }catch(Throwable e){
                e.printStackTrace();
            }

            progressCounter.onSaveStart(resultbitmap);

            File outputFile;
            String absoluteFilePath;
            try {
                outputFile = Utils.saveImageToGalleryUnsafe(resultFileName, resultbitmap, shareActivity, compressFormat, quality);
                // A null file and any save exception both report no space and return without
                // retrying.
                if (outputFile == null){
                    shareActivity.onFail(ERROR_NO_SPACE_ON_DEVICE, null);
                    return;
                }
                absoluteFilePath = outputFile.getAbsolutePath();
            }catch(Throwable e){
                e.printStackTrace();
                shareActivity.onFail(ERROR_NO_SPACE_ON_DEVICE, e);
                return;
            }

            progressCounter.onSaveEnd(resultbitmap, absoluteFilePath);

            // The size is taken before the bitmap is recycled.
            Rect resultSize = new Rect(0 , 0 , resultbitmap.getWidth(), resultbitmap.getHeight());
            resultbitmap.recycle();

            // A cancel arriving after the file was written still reports a cancel instead of
            // success.
            if (isCanceled){
                shareActivity.onCancelProcess(this);
                return;
            }

            shareActivity.onSuccess(absoluteFilePath, resultSize);
        }catch (Throwable e){
            if (progressCounter != null) progressCounter.onFail(e);

            if (isCanceled){
                shareActivity.onCancelProcess(this);
                return;
            }

            // Retries while attempt is below 100. Example: attempt 99 fails and requests attempt
            // 100; if that fails too, it ends with ERROR_ATTEMPTS_END.
            if (attempt < 100) {
                shareActivity.startSave(attempt + 1, url, shareActivity, maxWidth, maxHeight, history, compressFormat, quality);
                e.printStackTrace();
            }else {
                shareActivity.onFail(ERROR_ATTEMPTS_END, e);
            }
        }
    }

}
