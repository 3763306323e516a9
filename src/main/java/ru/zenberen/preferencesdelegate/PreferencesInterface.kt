/*
 * Gives delegates their preferences; commits synchronously unless overridden.
 */
package ru.zenberen.preferencesdelegate

import android.content.SharedPreferences

interface PreferencesInterface {
    val sharedPreferences: SharedPreferences
    fun isCommitImmediate(): Boolean = true
}
