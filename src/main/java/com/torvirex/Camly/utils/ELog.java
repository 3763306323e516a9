/*
 * Static shortcuts for Log.e with a fixed, class-derived or given tag.
 */
package com.torvirex.Camly.utils;

import android.util.Log;

public class ELog {

	/**
	 * Tag is the object's simple class name, or "null" for a null object.
	 */
	public static final void e(Object object, String msg) {
		String tag = (object == null) ? "null" : object.getClass().getSimpleName();
		Log.e(tag, msg);
	}

	public static final void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static final void e(String msg) {
		Log.e("untag", msg);
	}

	public static void e(String msg, Throwable t) {
		t.printStackTrace();
		Log.e("untag", msg + " " + t.toString(), t);
	}

	public static void e(Throwable t) {
		t.printStackTrace();
		Log.e("untag", t.toString(), t);
	}
}
