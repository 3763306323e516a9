/*
 * Holds one process-wide String-to-Object map behind static get and put. init() must run before
 * either call, or getInstance throws NullPointerException; a second init keeps the existing map
 * and only logs a warning.
 */
package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.utils;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Global key-value storage
 */
public class GlobalStorage {
	
	private static String TAG = "GlobalStorage";
	
	
	private static GlobalStorage instance;
	/**
	 * ConcurrentHashMap throws NullPointerException for a null key, and put also throws for a null
	 * value.
	 */
	private Map<String, Object> map = new ConcurrentHashMap<String, Object>();       
	
	private GlobalStorage(){}
	
	private static GlobalStorage getInstance() {
		if(instance == null)
			throw new NullPointerException("call init() first");
		return instance;
	}
	/**
	 * initialization
	 */
	public static void init() {
		if(instance == null) {
			instance = new GlobalStorage();
		} else {
			Log.w(TAG, "Already initialized.");
		}
	}
	
	/** 
	 * same as a map.get(key)
	 */
	public static Object get(String key) {
		return getInstance().map.get(key);
	}
	
	/** 
	 * same as a map.put(key, value)
	 */
	public static Object put(String key, Object value) {
		return getInstance().map.put(key, value);
	}
	
}
