/*
 * Turns save-pipeline events (load, per-action render, save) into pairs of progress fractions and
 * a text log. Loading spans 0 to 0.25, rendering 0.25 to 0.75 split among actions by their
 * weights, and saving 0.75 to 1. Each notification is posted to the main looper and hands the
 * activity a completed value plus an upper value for the current stage. Each event's log line also
 * goes to the activity. getTime measures the gap since the previous timing call, so the intervals
 * are only meaningful when events arrive in pipeline order.
 */
package com.torvirex.Camly.ui.share;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torvirex.Camly.ui.edit.actions_history.actions.Action;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ProgressCounter {
    /**
     * Load and render weights; whatever is left, 0.25, belongs to saving.
     */
    public static final double PROGRESS_WEIGHT_LOAD = 0.25;
    public static final double PROGRESS_WEIGHT_RENDER = 0.5;
    private ShareActivityBase shareActivity;
    private int actionsWeight;
    private int actionsWeightComplete;

    /**
     * Timestamp of the last getTime call; every getTime call moves it to now.
     */
    private long time = System.currentTimeMillis();
    private long renderTime = System.currentTimeMillis();

    public ProgressCounter(ShareActivityBase shareActivity) {
        this.shareActivity = shareActivity;
    }

    /**
     * Returns milliseconds since the previous call and restarts the interval. Callers that ignore
     * the result use it only to mark a stage start.
     */
    private long getTime(){
        long now = System.currentTimeMillis();
        long res = now - time;
        time = now;
        return res;
    }

    private void logText(String text){
        // Writes at error level to logcat and appends the same text to the activity.
        Log.e("TAG  ", "" + text);
        shareActivity.addEditText(text);
    }

    public void onBitmapLoaded(Bitmap bitmap){
        if (bitmap == null || bitmap.isRecycled()){
            return;
        }
        logText(" bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight() + " time= " + getTime());
        // Loading is done, so both values sit at 0.25.
        notifyProgress(PROGRESS_WEIGHT_LOAD, PROGRESS_WEIGHT_LOAD);
    }

    public void onBitmapRectRead(Rect rect){
        logText(" originalSize=" + rect.width() + "x" + rect.height());
    }

    public void onBitmapLoadStart(){
        logText(" ...");
        getTime();
    }

    public void onStart(int attempt){
        // The load stage is starting: completed 0, upper bound 0.25.
        notifyProgress(0d, PROGRESS_WEIGHT_LOAD);
        logText("\n imageLoad attempt=" + attempt);
    }

    public void onRenderStart(List<Action> actions){
        // Sums action weights for proportional render progress. A zero total makes
        // notifyActionsProgress report a fixed 0.25.
        actionsWeight = 0;
        for (Action a : actions){
            actionsWeight = actionsWeight + (a.getProgressWeight());
        }
        actionsWeightComplete = 0;
        notifyActionsProgress(0d);

        renderTime = System.currentTimeMillis();
        logText("\n start render actions=" + actions.size());
        getTime();
    }

    public void onRenderEnd(Bitmap bitmap){
        logText("\n total render time=" + (System.currentTimeMillis() - renderTime));
        // Rendering is complete: both values at 0.75.
        notifyProgress(PROGRESS_WEIGHT_LOAD + PROGRESS_WEIGHT_RENDER, 0.75);
    }

    public void onRenderActionStart(Action action){
        logText("\n      " + action.toString());
        getTime();
        // Passes the starting action's own weight, so the upper value includes that action's
        // share. Example: weights 2 and 3, starting the second gives completed 0.25+0.5*2/5=0.45
        // and upper 0.75.
        notifyActionsProgress(action.getProgressWeight());
    }

    public void onRenderActionEnd(Action action, Bitmap resultBitmap){

        // After an action finishes its weight counts as done, and both values become equal.
        actionsWeightComplete += action.getProgressWeight();
        notifyActionsProgress(0);

        logText(" time=" + getTime());
    }

    public void onSaveStart(Bitmap bitmap){
        // The save stage spans from 0.75 up to 1.
        notifyProgress(PROGRESS_WEIGHT_LOAD + PROGRESS_WEIGHT_RENDER, 1d);
        logText("\n start save  bitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());
        getTime();
    }

    public void onFail(Throwable e){
        if (e == null) return;

        logText("\n attempt fail reason=" + e.toString());
        // Captures the full stack trace as text so it reaches the activity log as well as logcat.
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        logText("\n" + errors.toString());
    }

    public void onSaveEnd(Bitmap bitmap, String path){
        notifyProgress(1d, 1d);
        logText(" time = " + getTime());
    }

    private void notifyProgress(double realProgress, double progress){
        // Final copies for the anonymous Runnable. The main-looper Handler makes the activity
        // callback run on the UI thread whichever thread reports, in posting order.
        final double realProgressF = realProgress;
        final double progressF = progress;
        final ShareActivityBase container = shareActivity;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                container.notifyProgressSave(realProgressF, progressF);
            }
        });
    }

    private void notifyActionsProgress(double progress){
        // Avoids dividing by a zero total weight. Both expressions are computed in double, so
        // there is no integer truncation.
        if (actionsWeight == 0) {
            notifyProgress(PROGRESS_WEIGHT_LOAD, PROGRESS_WEIGHT_LOAD);
            return;
        }
        notifyProgress(
                ((PROGRESS_WEIGHT_LOAD) + PROGRESS_WEIGHT_RENDER * actionsWeightComplete / actionsWeight),
                ((PROGRESS_WEIGHT_LOAD) + (PROGRESS_WEIGHT_RENDER * (actionsWeightComplete + progress) / actionsWeight))
        );
    }
}
