/*
 * Runs queued Runnables one at a time on this thread, in insertion order, once start() is called.
 * Each pass notes the head, sleeps 100 ms, and runs it only if it is still the head, so a task
 * runs only after sitting at the front through one wait. cancel() stops the loop after the current
 * task and leaves queued tasks unrun.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExecutorQueue extends Thread {

	private List<Runnable> list = Collections.synchronizedList(new ArrayList<Runnable>());
	private volatile boolean isCanceled = false;
	
	private void execute() {
		while (!isCanceled) {
			Runnable cur = null;
			try {
				if( list.size() > 0)
				cur = list.get(0);
			} catch (Throwable e) {
				e.printStackTrace();
			}			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				// The head changed during the wait, so the loop restarts and the new head gets its
				// own full wait.
				if( list.size() > 0 && cur != list.get(0) ) continue;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (list.isEmpty()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				Log.e("tag exec", " exec " + list.size());
				Runnable r = list.get(0);
				// The task is taken off the list before running, so a task that throws is not
				// retried.
				list.remove(r);
				r.run();
			}catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	public void add(Runnable r) {
		list.add(r);
	}
	
	public void cancel() {
		isCanceled = true;
	}
	
	public void remove(Runnable r) {
		list.remove(r);
	}
	
	@Override
	public void run() {		
		this.execute();
	}
}
