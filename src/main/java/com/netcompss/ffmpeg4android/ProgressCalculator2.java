package com.netcompss.ffmpeg4android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calculate progress bar value.
 * Sync view and data update.
 */
public class ProgressCalculator2 {
    /**
     * Adb logcat tag.
     */
    private static final String TAG = "ProgressCalculator2";

    private final String logDirPath;

    /**
     * Transcode frame value.
     */
    private String lastFrame;

    /**
     * Transcode end marker.
     */
    private String endMessage;

    private String dropFrame;

    /**
     * Progress view update delay in milliseconds.
     */
    private long delayMillis = 500;

    /**
     * Non-null while the view updater is running; set to true to stop it.
     */
    private AtomicBoolean cancelSignal = null;

    public ProgressCalculator2(String logDirPath) {
        super();
        this.logDirPath = logDirPath;
    }

    /**
     * Stop log polling.
     * Set view updating cancel flag.
     */
    public void cancel() {
        if (cancelSignal != null) {
            cancelSignal.set(true);
            // Clearing the field lets startUpdate run again.
            cancelSignal = null;
        }
    }

    public String getDropFrame() {
        return dropFrame;
    }
    public String getEndMessage() {
        return endMessage;
    }

    /**
     * Last parsed frame value.
     */
    public String getLastFrame() {
        return lastFrame;
    }

    public void reset() {
        this.lastFrame = null;
        this.endMessage = null;
        this.dropFrame = null;
    }

    /**
     * Start data update thread
     * and performs view update in main thread.
     */
    public void startUpdate() {
        if (cancelSignal != null) {
            Log.w(TAG, "Already running");
            return ;
        }
       // A new flag per run, so a later startUpdate never revives a thread that cancel already
       // stopped.
       cancelSignal = new AtomicBoolean(false);
       // local variable for thread
       final AtomicBoolean cancelSignalLocal = this.cancelSignal;
       // The thread reads only its local flag, since cancel nulls the field.
       new Thread() {
          @Override
          public void run() {
              while (!cancelSignalLocal.get()) {
                try {
                    updateData();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    // An interrupt does not end the loop; only the cancel flag does.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // UI update call
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Posts queued before cancel can still run; this check keeps updateView
                        // from firing after it.
                        if (cancelSignalLocal.get()) {
                            return;
                        }
                        updateView();
                    }
                });
            }
          }
       }.start();
    }

    /**
     * Reads the log file and extracts the last frame, drop and end values.
     * @throws IOException
     */
    public void updateData() throws IOException {
        new File(logDirPath).mkdirs();
        new File(logDirPath).mkdir();
        // The file name is appended directly, so logDirPath must end with a path separator.
        String filePath = logDirPath + "vk.log";
        // Creating an empty log first keeps the read-only open from failing before anything has
        // been written.
        new File(filePath).createNewFile();

        // read vk.log
        // frame value updating, with line contains
        // frame= .....
        // end marker is line contains
        // ffmpeg4android: ...
        String frameLine = null;
        String endLine = null;
        String dropLine = null;

        RandomAccessFile vklog = new RandomAccessFile(filePath, "r");
        String vkline;
        // read each line
        while ((vkline = vklog.readLine()) != null) {
            if (vkline.startsWith("frame= ")) {
                frameLine = vkline;
                // For "frame= 120 fps=30 q=2.0" this yields "120".
                frameLine = frameLine.replace("frame= ","").replaceAll("fps=.*", "").trim();
            }
            if (vkline.startsWith("ffmpeg4android: ")) {
                endLine = vkline;
                endLine = endLine.replace("ffmpeg4android: ", "").trim();
            }
            if (vkline.contains("drop=")) {
                dropLine = vkline;
                // Keeps everything after the last "drop=", e.g. "3 speed=1x" from "drop=3
                // speed=1x".
                dropLine = dropLine.replaceAll(".*drop=", "").trim();
            }
        }
        vklog.close();
        // Each poll rereads the whole file; fields take the last matching line, or null if none
        // matched.
        lastFrame = frameLine;
        endMessage = endLine;
        this.dropFrame = dropLine;

        Log.i(TAG, "frame=" + frameLine + " dropFrame=" + this.dropFrame +  " endMessage=" + endLine);
    }

    /**
     * Called on view update in main thread.
     */
    protected void updateView() {
    }
}
