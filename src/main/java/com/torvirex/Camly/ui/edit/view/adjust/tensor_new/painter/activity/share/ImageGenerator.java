/*
 * Renders a painted picture to a JPEG file. Three brush layers from the params are drawn, in
 * order, into a blank ARGB bitmap the size of the source. Paper is then drawn over the result, and
 * the bitmap is written at full quality to a path fixed when the object is built. A shared cancel
 * flag, set by cancel(), is checked after the layers, after the paper and after writing. A cancel
 * stops the later stages, but a file that was already written stays.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.share;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.PaperUtils;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrashParams;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionTask;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionTaskListener;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.SD;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageGenerator {

    private final Context context;
    /**
     * Built once from the current time, so every generate call on the same instance writes to the
     * same file and replaces the earlier picture.
     */
    private String resultPath;
    /**
     * Reset to 0 by each generate, then raised by the listener's spend-frames count on every image
     * update from drawBrushes.
     */
    private int progress;
    private DiffusionTaskListener processListener = new DiffusionTaskListener() {
        @Override
        public void updateImage(Bitmap result) {
            onProcessUpdate();
        }
    };
    private AtomicBoolean cancelSignalFinal = new AtomicBoolean();

    public ImageGenerator(Context context) {
        this.context = context;
        resultPath = SD.getDir("share", context) + "IMG_" + System.currentTimeMillis() + ".jpg";
    }

    private void onProcessUpdate() {
        progress += processListener.getSpendFramesCount();
    }

    public void cancel() {
        cancelSignalFinal.set(true);
    }

    public void generate(Bitmap bitmap, BrashParams brashParams) throws IOException, ExecutionException, InterruptedException {
        progress = 0;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        DiffusionTask.drawBrushes(result, brashParams.getBrush()[0].getBrush(), brashParams.getBrush()[0].getBrushTexture(), brashParams.getBrush()[0].getScaleBrush(), cancelSignalFinal, brashParams.getBrush()[0].getAlpha(), brashParams.getBrush()[0].getTensorPoints(), context, bitmap, processListener);
        DiffusionTask.drawBrushes(result, brashParams.getBrush()[1].getBrush(), brashParams.getBrush()[1].getBrushTexture(), brashParams.getBrush()[1].getScaleBrush(), cancelSignalFinal, brashParams.getBrush()[1].getAlpha(), brashParams.getBrush()[1].getTensorPoints(), context, bitmap, processListener);
        DiffusionTask.drawBrushes(result, brashParams.getBrush()[2].getBrush(), brashParams.getBrush()[2].getBrushTexture(), brashParams.getBrush()[2].getScaleBrush(), cancelSignalFinal, brashParams.getBrush()[2].getAlpha(), brashParams.getBrush()[2].getTensorPoints(), context, bitmap, processListener);

        // Returning here skips the recycle below, so after a cancel the source bitmap is left
        // unrecycled.
        if (cancelSignalFinal.get()) {
            return;
        }

        Utils.recycle(bitmap);

        PaperUtils.drawPapers(result, brashParams.getPaper(), context);
        if (cancelSignalFinal.get()) {
            return;
        }

        // The finally block closes the stream even when compress or flush throws; the IOException
        // then reaches the caller and the file may be partly written.
        FileOutputStream out = new FileOutputStream(resultPath);
        try {
            result.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } finally {
            out.close();
        }

        if (cancelSignalFinal.get()) {
            return;
        }

    }
}
