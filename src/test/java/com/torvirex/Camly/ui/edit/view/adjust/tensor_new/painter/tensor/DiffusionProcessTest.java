/*
 * Forces a race in DiffusionProcess's startup. The thread preparing the brush passes is paused
 * inside a log call before it marks the first pass ready. While the test holds the process's lock1
 * monitor, startDrawProcess makes the drawing thread find the pass not ready and block. The
 * preparing thread is then released, and it blocks on the same monitor. Once the test lets go of
 * the lock, onReady must still fire within 30 seconds, which shows the drawing does not miss the
 * readiness signal that came in between.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.tensor;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The painter's drawing run, which waits on the thread that prepares its three brush passes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiffusionProcessTest {

    /** Robolectric's native graphics must look its JNI classes up on the main thread first. */
    @Before
    public void jniClassesLookedUpOnTheMainThread() {
        // Copying a 1x1 bitmap into a four-byte buffer is enough to make those lookups happen on
        // this thread.
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }

    @After
    public void logsGoNowhere() {
        // Clearing the stream stops later tests from logging into this test's pausing stream.
        ShadowLog.stream = null;
    }

    private static boolean blockedInProcess(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        // A thread that is BLOCKED with its top frame in DiffusionProcess, or in a nested class
        // whose name starts with it, is waiting for a monitor inside the process's code.
        return thread.getState() == Thread.State.BLOCKED && stack.length > 0
                && stack[0].getClassName().startsWith(DiffusionProcess.class.getName());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds, and then asserts, so a condition that
        // never holds fails the test instead of hanging it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void drawingFinishesWhenTheFirstPassIsReadyJustAfterTheDrawingChecked() throws Exception {
        // the preparing thread is held just before it marks the first pass ready
        CountDownLatch held = new CountDownLatch(1), go = new CountDownLatch(1), ready = new CountDownLatch(1);
        // A one-element array lets the anonymous stream record the preparing thread, because a
        // captured local must stay effectively final.
        Thread[] preparing = new Thread[1];
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                // held.getCount() > 0 makes only the first matching line pause; later lines pass
                // straight through.
                if (line.contains("countMaxForce = ") && held.getCount() > 0) {
                    preparing[0] = Thread.currentThread();
                    held.countDown();
                    try {
                        // The preparing thread waits here, inside its own log call, until the test
                        // opens go.
                        go.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) bitmap.setPixel(x, y, Color.rgb(x * 4, y * 4, 128));
        // held is awaited right after construction, so the preparing work starts without any
        // further call, and onReady is overridden to signal completion.
        DiffusionProcess process = new DiffusionProcess(RuntimeEnvironment.getApplication(), bitmap) {
            @Override
            protected void onReady() {
                ready.countDown();
            }
        };
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // Private fields are read by name, so renaming lock1 or executorQueue breaks this test.
        Field lockField = DiffusionProcess.class.getDeclaredField("lock1");
        Field queueField = DiffusionProcess.class.getDeclaredField("executorQueue");
        lockField.setAccessible(true);
        queueField.setAccessible(true);
        Thread drawing = (Thread) queueField.get(process);
        // Holding lock1's monitor makes any synchronized entry on it from either thread block
        // until this block ends.
        synchronized (lockField.get(process)) {
            // the drawing finds the first pass not ready and comes to its lock; then the pass
            // becomes ready and the preparing thread comes to the same lock to say so
            process.startDrawProcess();
            waitFor(() -> blockedInProcess(drawing));
            go.countDown();
            // Both threads now wait on the monitor. Leaving the block frees them in no set order,
            // and the drawing must still see the ready pass.
            waitFor(() -> blockedInProcess(preparing[0]));
        }
        try {
            assertTrue(ready.await(30, TimeUnit.SECONDS));
        } finally {
            // cancel runs in finally so the process's threads stop even when the wait fails.
            process.cancel();
        }
    }
}
