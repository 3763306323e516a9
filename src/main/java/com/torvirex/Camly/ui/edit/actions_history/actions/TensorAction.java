/*
 * Renders a painterly version of a bitmap from brush and paper parameters. The parameters are
 * either held in memory or, after save, written to a JSON file whose path is kept in url.
 * applyWithOOM reloads them through load when only url is set. Rendering draws three brush layers
 * from the source onto a blank bitmap of the same size, then a paper layer over them.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main.PaperUtils;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrashParams;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.DiffusionTask;
import com.torvirex.Camly.utils.Utils;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class TensorAction extends BaseAction {
    /**
     * Transient; set it with setContext before applying, since the brush and paper drawing receive
     * it.
     */
    private transient Context context;
    private BrashParams brashParams;
    private String url;

    public TensorAction() {
    }

    public TensorAction(BrashParams brashParams) {
        this.brashParams = brashParams;
    }

    /**
     * Does nothing if parameters are already present or no file path exists; a read failure is
     * only printed and leaves brashParams null.
     */
    private void load() {
        if (brashParams != null) {
            return;
        }
        if (url == null) {
            return;
        }
        InputStream is = null;
        try {
            String text = Utils.readStreamToString(url);
            brashParams = new Gson().fromJson(text, BrashParams.class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Utils.closeStream(is);
        }
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap src) throws OutOfMemoryError, IOException {
        // A null result after loading becomes an IOException that names the file that failed.
        if (brashParams == null && url != null) {
            load();
            if (brashParams == null) {
                throw new IOException("Unable to read brush params from " + url);
            }
        }

        // A fresh flag, false, that this method never sets.
        AtomicBoolean cancel = new AtomicBoolean();

        Bitmap resultBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        // Brush entries 0 to 2 are drawn in order, so the brush array needs at least three
        // entries.
        DiffusionTask.drawBrushes(resultBitmap, brashParams.getBrush()[0].getBrush(), brashParams.getBrush()[0].getBrushTexture(), brashParams.getBrush()[0].getScaleBrush(), cancel, brashParams.getBrush()[0].getAlpha(), brashParams.getBrush()[0].getTensorPoints(), context, src, null);
        DiffusionTask.drawBrushes(resultBitmap, brashParams.getBrush()[1].getBrush(), brashParams.getBrush()[1].getBrushTexture(), brashParams.getBrush()[1].getScaleBrush(), cancel, brashParams.getBrush()[1].getAlpha(), brashParams.getBrush()[1].getTensorPoints(), context, src, null);
        DiffusionTask.drawBrushes(resultBitmap, brashParams.getBrush()[2].getBrush(), brashParams.getBrush()[2].getBrushTexture(), brashParams.getBrush()[2].getScaleBrush(), cancel, brashParams.getBrush()[2].getAlpha(), brashParams.getBrush()[2].getTensorPoints(), context, src, null);

        // Paper goes last, over all brush layers.
        PaperUtils.drawPapers(resultBitmap, brashParams.getPaper(), context);

        return resultBitmap;
    }

    public void save() throws IOException {
        if (brashParams == null) {
            throw new NullPointerException("brashParams is null");
        }
        String json = new Gson().toJson(brashParams);
        BaseApplication app = BaseApplication.getInstance();
        // The random 0..999 suffix separates saves made in the same millisecond.
        String filename = "temp+" + System.currentTimeMillis() + (int) (Math.random() * 1000);
        File file = Utils.getOutputMediaFileHashForUndo(filename, app);


        FileOutputStream os = null;
        try {
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
            os.write(json.getBytes());
            os.flush();

            // url changes only after a full write; if writing throws, the previous path stays.
            url = file.getAbsolutePath();
        } finally {
            Utils.closeStream(os);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBrashParams(BrashParams brashParams) {
        this.brashParams = brashParams;
    }
}
