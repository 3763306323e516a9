/*
 * Thin typed getters and setters over one private SharedPreferences file. Each setter opens its
 * own editor and commits it, so every call is a separate synchronous write on the calling thread.
 */
package com.torvirex.Camly.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Values kept in the SharedPreferences file of the given name, written at once (commit).
 */
open class Settings(context: Context, name: String) {

    /**
     * Protected so subclasses can reach the file directly.
     */
    protected val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Returns defValue when the key is absent.
     */
    fun getString(key: String, defValue: String?): String? = preferences.getString(key, defValue)

    /**
     * A null value removes the key.
     */
    fun setString(key: String, value: String?) {
        preferences.edit().putString(key, value).commit()
    }

    fun getFloat(key: String, defValue: Float): Float = preferences.getFloat(key, defValue)

    fun setFloat(key: String, value: Float) {
        preferences.edit().putFloat(key, value).commit()
    }

    fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

    fun setBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).commit()
    }

    fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

    fun setLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).commit()
    }
}
