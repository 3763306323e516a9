/*
 * Commits the retouch result and can run on any thread, because all view work is posted to the
 * main looper. It clears the activity's finger-mask cache, adds the fragment's action to history,
 * then hands the view's bitmap to the activity, calls hideWater and closes the fragment. If any
 * step throws, it instead re-enables the fragment's buttons, logs the error, calls hideWater and
 * closes.
 */
package com.torvirex.Camly.ui.edit.view.retouch.inpaint;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;

class ApplyRunnable implements Runnable {
    final WeldeTecFragment fragment;

    ApplyRunnable(WeldeTecFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        try {
            fragment.activity.clearFingerMaskCache();

            final Action action = fragment.getAdjustAction();

            final Bitmap bitmap = fragment.imageView.getBitmap();
            fragment.activity.getHistory().addAction(action);

            // If the view has no usable bitmap, nothing is posted: the action is still in history
            // but the fragment stays open.
            if (bitmap != null && !bitmap.isRecycled()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.activity.setBitmap(bitmap);
                        fragment.activity.hideWater();
                        fragment.close();
                    }
                });
            }

        } catch (final Throwable e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fragment.isClickable = true;
                    e.printStackTrace();
                    fragment.activity.hideWater();
                    fragment.close();
                }
            });

        }
    }
}
