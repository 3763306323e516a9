/*
 * Shows a full-screen modal progress dialog while a VideoGenerator builds a video from a bitmap
 * and brush parameters, then shares the result. startSave starts generation, and the generator
 * reports back through saveListener, which posts its error and progress callbacks to the main
 * thread. Closing by the close view, by Back or on an error goes through closeDialog, which runs
 * the cancel listener and cancels all generation. Success goes through onFinish, which runs the
 * success listener and passes the path and result bitmap to VideoShareHelper.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.share.VideoGenerator;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.share.VideoShareHelper;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor.BrashParams;

public class SaveVideoDialog extends Dialog implements View.OnClickListener {

    private AppCompatActivity activity;
    private VideoGenerator videoGenerator;
    private ProgressBar progressView;
    private View closeView;
    private Runnable onSuccessVideoGeneratedListener = null;
    private Runnable onCancelVideoGeneratedListener = null;
    private boolean isCanceledForce = false;

    private Object baseView;

    public SaveVideoDialog(AppCompatActivity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar);
        this.activity = activity;
        videoGenerator = new VideoGenerator(activity);
        // saveListener is assigned by its field initializer, and field initializers run before the
        // constructor body, so it is already set here.
        videoGenerator.setListener(saveListener);
    }

    /**
     * The cancel listener runs before generation is cancelled. Any Throwable from dismiss is
     * printed and swallowed.
     */
    private void closeDialog() {
        if (onCancelVideoGeneratedListener != null) {
            onCancelVideoGeneratedListener.run();
        }
        isCanceledForce = true;
        videoGenerator.cancelAll();
        try {
            dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * This dismisses the dialog without running the cancel listener or cancelling generation,
     * then runs the success listener before sharing.
     */
    private void onFinish(String path) {
        try {
            dismiss();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (onSuccessVideoGeneratedListener != null) {
            onSuccessVideoGeneratedListener.run();
        }
        new VideoShareHelper(path, videoGenerator.getResultBitmap(), activity).share();
    }

    private void setPercent(double percent) {
        // Maps a 0..1 fraction onto the bar's range and clamps it. With a max of 100, 0.5 gives
        // 50, 1.2 is clamped to 100 and -0.1 to 0.
        int progress = Math.max(0, (int) (progressView.getMax() * percent));
        progress = Math.min(progressView.getMax(), progress);
        progressView.setProgress(progress);
    }

    @Override
    public void hide() {
        // Like show and the dismiss calls, any Throwable from the window is printed rather than
        // propagated.
        try {
            super.hide();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        if (closeView == view) {
            closeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Back and outside taps don't cancel the dialog directly. Back reaches closeDialog through
        // onKeyDown instead.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Dims the screen behind the content with a translucent black backdrop.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#cc000000")));
        setContentView(R.layout.view_edit_tensor_video_save_dialog);
        // The layout must provide views with ids close and progress. The close view is the only
        // click source that onClick handles.
        closeView = findViewById(R.id.close);
        progressView = (ProgressBar) findViewById(R.id.progress);
        closeView.setOnClickListener(this);
        progressView.setProgress(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on both key down and key up, but only key down runs closeDialog, so
        // one press runs the cancel listener once.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            closeDialog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    public void setOnCancelVideoGeneratedListener(Runnable onCancelVideoGeneratedListener) {
        this.onCancelVideoGeneratedListener = onCancelVideoGeneratedListener;
    }

    public void setOnSuccessVideoGeneratedListener(Runnable onSuccessVideoGeneratedListener) {
        this.onSuccessVideoGeneratedListener = onSuccessVideoGeneratedListener;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Call this after show, so that onCreate has already created the progress bar that the
     * progress callbacks update.
     */
    public void startSave(Bitmap bitmap, BrashParams brashParams) {
        videoGenerator.start(brashParams, bitmap);
    }

    private VideoGenerator.Listener saveListener = new VideoGenerator.Listener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onError() {
            // Posting to the main looper keeps the dismiss and the Toast on the UI thread,
            // whatever thread invokes onError.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    closeDialog();
                    Toast.makeText(activity, R.string.edit_tensor_video_save_error, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onFinish() {
            // Unlike onError and onProgress, this call is not posted, so onFinish runs on
            // whichever thread invokes the listener.
            SaveVideoDialog.this.onFinish(videoGenerator.getVideoUrl());
        }

        @Override
        public void onProgress(final int progress) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Progress is treated as a count out of 6000. For example, 1500 gives 0.25,
                    // which setPercent then scales to the bar's max.
                    setPercent(1.0 * progress / 6000.0);
                }
            });
        }
    };

}
