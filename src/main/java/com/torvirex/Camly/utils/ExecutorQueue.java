/*
 * Thread that runs queued Runnables one at a time, oldest first, each only after the head has
 * stayed the same across a 100 ms sleep. Call start() to begin; cancel() ends the loop.
 */
package com.torvirex.Camly.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExecutorQueue extends Thread {

    private List<Runnable> list = Collections.synchronizedList(new ArrayList<Runnable>());
    private volatile boolean isCanceled = false;


    private void execute() {

        while (!isCanceled) {

            Runnable first = null;

            try {
                // Adding to a non-empty queue leaves the head alone; a task added to an empty
                // queue waits an extra round, since first was null.
                if (list.size() > 0) first = list.get(0);

            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                if (list.size() > 0) { // head changed while sleeping: wait again
                    if (first != list.get(0)) {
                        continue;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Tasks run on this thread; a throwing task is logged and the loop goes on.
            if (!list.isEmpty()) {
                try {
                    Log.e("tag exec", " exec " + list.size());
                    Runnable runnable = list.get(0);
                    list.remove(runnable);
                    runnable.run();


                } catch (Throwable e) {
                    e.printStackTrace();
                }


            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }


    }

    public void add(Runnable runnable) {
        list.add(runnable);
    }

    /**
     * Does not interrupt; the loop stops at its next check, after any running task finishes.
     */
    public void cancel() {
        isCanceled = true;
    }

    public void remove(Runnable runnable) {
        list.remove(runnable);
    }

    @Override
    public void run() {
        execute();
    }
}
