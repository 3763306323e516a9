/*
 * Paints a bitmap in three brush layers on background threads. The constructor starts an
 * ExecutorQueue and a low-priority thread that builds three DiffusionTask objects and initialises
 * their tensors in turn, notifying lock1, lock2 and lock3 as each one finishes. startDrawProcess
 * queues a high-priority runnable that waits on each lock when needed, sorts and draws that
 * layer's tensor points into one shared bitmap, and hands the result to updateImage and onReady,
 * which subclasses override. Each draw request replaces the cancel signal, so a newer request
 * stops an older run.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import android.content.Context;
import android.graphics.Bitmap;

import com.torvirex.Camly.R;
import com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils.ExecutorQueue;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiffusionProcess {
    /**
     * Frame counts stored on the listener as each layer starts: 150, then 170, then 190.
     */
    private static final int SPEND_FRAMES_COUNT_STEP_1 = 150;
    private static final int SPEND_FRAMES_COUNT_STEP_2 = 150 + 20;
    private static final int SPEND_FRAMES_COUNT_STEP_3 = 150 + 20 * 2;

    private final Context context;
    private final Bitmap bitmapOrig;

    /**
     * Created by the init thread, so they stay null until it runs, and remain null if the bitmap
     * was already null or recycled.
     */
    private DiffusionTask diffusionTask1;
    private DiffusionTask diffusionTask2;
    private DiffusionTask diffusionTask3;

    /**
     * One lock per task: the init thread notifies it after initTensor, and the draw runnable waits
     * on it when that task is not yet inited.
     */
    private Object lock1 = new Object();
    private Object lock2 = new Object();
    private Object lock3 = new Object();

    private Runnable runnable;

    /**
     * Passed to every drawBrushes call; its updateImage forwards to this class's overridable
     * updateImage, and it holds the spend-frames count.
     */
    private DiffusionTaskListener listener = new DiffusionTaskListener() {
        @Override
        public void updateImage(Bitmap bitmap) {
            DiffusionProcess.this.updateImage(bitmap);
        }
    };
    /**
     * Default layers use brush scales 1, 0.5 and 0.25; their stroke counts 20000, 15000 and 15000
     * sum to 50000, the same value getTotalPoints returns when there are no brushes.
     */
    private BrashParams brashParams = new BrashParams(new BrushParamsItem[]{
            new BrushParamsItem(
                    new int[]{R.drawable.brush5,
                            R.drawable.brush8},
                    new int[]{R.drawable.brush5_s1,
                            R.drawable.brush8_s},
                    1f,
                    1f,
                    20000,
                    0.0f
            ), new BrushParamsItem(
                    new int[]{R.drawable.brush7},
                    new int[]{R.drawable.brush7_s},
                    1f,
                    0.5f,
                    15000,
                    0.1f
            ), new BrushParamsItem(
                    new int[]{R.drawable.brush6},
                    new int[]{R.drawable.brush6_s},
                    1f,
                    0.25f,
                    15000,
                    0.2f
            )
    }, 4);
    /**
     * Replaced on every startDrawProcess; each draw runnable holds its own instance, so setting an
     * old one stops only that run.
     */
    private AtomicBoolean cancelSignal = new AtomicBoolean(false);
    private ExecutorQueue executorQueue;
    /**
     * Set only by cancel and never cleared; once it is set, startDrawProcess and the init thread
     * stop doing further work.
     */
    private boolean isCanceled = false;

    public DiffusionProcess(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmapOrig = bitmap;
        this.executorQueue = new ExecutorQueue();
        executorQueue.start();

        init();
    }

    /**
     * Stops the current draw through its signal and any later ones through isCanceled.
     */
    public void cancel(){
        isCanceled = true;
        cancelSignal.set(true);
    }

    /**
     * Empty hook for subclasses; the draw runnable calls it with the finished bitmap, and the
     * listener also forwards to it.
     */
    protected void updateImage(Bitmap bitmap) {
    }

    protected void onReady() {
    }

    public BrashParams getBrashParams() {
        return brashParams;
    }

    /**
     * Returns the value the draw runnable last stored, one of the three step constants once a draw
     * has started.
     */
    public int getSpendFramesCount(){
        return listener.getSpendFramesCount();
    }

    /**
     * For each layer, the sorted tensor point count replaces strokeCount once a draw has stored a
     * non-empty list. Indexes 0 to 2 are read, so a non-empty brush array needs at least three
     * items.
     */
    public int getTotalPoints(){
        if(brashParams == null || brashParams.getBrush() == null || brashParams.getBrush().length <= 0){
            return 50000;
        }

        int count1 = brashParams.getBrush()[0].getStrokeCount();
        int count2 = brashParams.getBrush()[1].getStrokeCount();
        int count3 = brashParams.getBrush()[2].getStrokeCount();

        List<TensorPoint> tensorPoints;
        tensorPoints = brashParams.getBrush()[0].getTensorPoints();
        if(tensorPoints != null && tensorPoints.size() > 0){
            count1 = tensorPoints.size();
        }
        tensorPoints = brashParams.getBrush()[1].getTensorPoints();
        if(tensorPoints != null && tensorPoints.size() > 0){
            count2 = tensorPoints.size();
        }
        tensorPoints = brashParams.getBrush()[2].getTensorPoints();
        if(tensorPoints != null && tensorPoints.size() > 0){
            count3 = tensorPoints.size();
        }

        return count1 + count2 + count3;
    }

    public void init(){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(bitmapOrig == null || bitmapOrig.isRecycled()){
                    return;
                }
                // Tensor setup runs at minimum priority, while drawing in startDrawProcess runs at
                // maximum priority.
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                // The same original bitmap backs all three tasks; the first argument halves from
                // task to task and the second goes 4, 2, 1.
                diffusionTask1 = new DiffusionTask(context, bitmapOrig, 0.02, 4);
                diffusionTask2 = new DiffusionTask(context, bitmapOrig, 0.01, 2);
                diffusionTask3 = new DiffusionTask(context, bitmapOrig, 0.005, 1);

                // Cancel and bitmap state are checked again before each initTensor, so cancelling
                // or recycling skips the remaining layers.
                if(isCanceled){
                    return;
                }

                if(bitmapOrig == null || bitmapOrig.isRecycled()){
                    return;
                }
                diffusionTask1.initTensor();
                // Notifying under the lock after initTensor means a waiter that checks isInited
                // under the same lock cannot miss the signal.
                synchronized(lock1){
                    lock1.notify();
                }

                if(isCanceled){
                    return;
                }

                if(isCanceled){
                    return;
                }

                if(bitmapOrig == null || bitmapOrig.isRecycled()){
                    return;
                }
                diffusionTask2.initTensor();
                synchronized(lock2){
                    lock2.notify();
                }

                if(isCanceled){
                    return;
                }

                if(bitmapOrig == null || bitmapOrig.isRecycled()){
                    return;
                }
                diffusionTask3.initTensor();
                synchronized(lock3){
                    lock3.notify();
                }

            }
        };

        new Thread(runnable).start();
    }

    public void setBrashParams(BrashParams brashParams){
        this.brashParams = brashParams;
    }

    public void startDrawProcess(){

        if(isCanceled){
            return;
        }
        // The previous runnable is passed to remove and its signal is set, so if it is already
        // running it returns at its next check.
        if(runnable != null){
            executorQueue.remove(runnable);
        }
        cancelSignal.set(true);
        cancelSignal = new AtomicBoolean(false);
        // Captured so this run keeps reading its own signal after a newer call replaces the field.
        final AtomicBoolean cancelSignalFinal = cancelSignal;

        runnable = new Runnable() {
            @Override
            public void run() {
                if(isCanceled){
                    return;
                }
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);



                if(cancelSignalFinal.get()){
                    return;
                }
                // If the init thread has not created the tasks yet, this run ends without drawing.
                if(diffusionTask1 == null){
                    return;
                }

                if(!diffusionTask1.isInited()){
                    try {
                        synchronized (lock1) {
                            // checked again under the lock: the init thread may have notified since
                            if(!diffusionTask1.isInited()){
                                lock1.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // All three layers draw into this one ARGB_8888 bitmap of the original's size, in
                // order 1, 2, 3.
                Bitmap bitmap = Bitmap.createBitmap(bitmapOrig.getWidth(), bitmapOrig.getHeight(), Bitmap.Config.ARGB_8888);

                listener.setSpendFramesCount(SPEND_FRAMES_COUNT_STEP_1);
                BrushParamsItem brushParamsItem1 = brashParams.getBrush()[0];
                diffusionTask1.setTensorForceMinPercentage(brushParamsItem1.getSensitivity());
                diffusionTask1.setMaxTensorPointsCount(brushParamsItem1.getStrokeCount());
                // Sensitivity and stroke count are set before sorting, and the sorted points are
                // saved on the item so getTotalPoints can count them.
                diffusionTask1.sortTensorPoints(brushParamsItem1.getBrush().length);
                brushParamsItem1.setTensorPoints(diffusionTask1.getTensorPoints());
                DiffusionTask.drawBrushes(bitmap, brushParamsItem1.getBrush(), brushParamsItem1.getBrushTexture(), brushParamsItem1.getScaleBrush(), cancelSignalFinal, brushParamsItem1.getAlpha(), brushParamsItem1.getTensorPoints(), context, diffusionTask1.getBitmapOrig(), listener);

                // Checked after each layer, so a newer request or a cancel stops the run before
                // the next layer starts.
                if(cancelSignalFinal.get()){
                    return;
                }
                if(diffusionTask2 == null){
                    return;
                }

                if(!diffusionTask2.isInited()){
                    try {
                        synchronized (lock2) {
                            // checked again under the lock: the init thread may have notified since
                            if(!diffusionTask2.isInited()){
                                lock2.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The second layer repeats the first with item 1 and diffusionTask2 and records
                // 170 spend frames; the third below uses item 2, diffusionTask3 and 190.
                listener.setSpendFramesCount(SPEND_FRAMES_COUNT_STEP_2);
                BrushParamsItem brushParamsItem2 = brashParams.getBrush()[1];
                diffusionTask2.setTensorForceMinPercentage(brushParamsItem2.getSensitivity());
                diffusionTask2.setMaxTensorPointsCount(brushParamsItem2.getStrokeCount());
                diffusionTask2.sortTensorPoints(brushParamsItem2.getBrush().length);
                brushParamsItem2.setTensorPoints(diffusionTask2.getTensorPoints());
                DiffusionTask.drawBrushes(bitmap, brushParamsItem2.getBrush(), brushParamsItem2.getBrushTexture(), brushParamsItem2.getScaleBrush(), cancelSignalFinal, brushParamsItem2.getAlpha(), brushParamsItem2.getTensorPoints(), context, diffusionTask2.getBitmapOrig(), listener);

                if(cancelSignalFinal.get()){
                    return;
                }
                if(diffusionTask3 == null){
                    return;
                }

                if(!diffusionTask3.isInited()){
                    try {
                        synchronized (lock3) {
                            // checked again under the lock: the init thread may have notified since
                            if(!diffusionTask3.isInited()){
                                lock3.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                listener.setSpendFramesCount(SPEND_FRAMES_COUNT_STEP_3);
                BrushParamsItem brushParamsItem3 = brashParams.getBrush()[2];
                diffusionTask3.setTensorForceMinPercentage(brushParamsItem3.getSensitivity());
                diffusionTask3.setMaxTensorPointsCount(brushParamsItem3.getStrokeCount());
                diffusionTask3.sortTensorPoints(brushParamsItem3.getBrush().length);
                brushParamsItem3.setTensorPoints(diffusionTask3.getTensorPoints());
                DiffusionTask.drawBrushes(bitmap, brushParamsItem3.getBrush(), brushParamsItem3.getBrushTexture(), brushParamsItem3.getScaleBrush(), cancelSignalFinal, brushParamsItem3.getAlpha(), brushParamsItem3.getTensorPoints(), context, diffusionTask3.getBitmapOrig(), listener);


                // A run cancelled during the last layer delivers nothing; only a complete run
                // reaches updateImage and then onReady.
                if(cancelSignalFinal.get()){
                    return;
                }
                updateImage(bitmap);
                onReady();
            }
        };

        executorQueue.add(runnable);


    }

}
