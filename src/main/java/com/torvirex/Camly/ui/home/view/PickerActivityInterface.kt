/*
 * Callbacks for a picker host: a chosen URL with its intent, gallery-button clicks and header
 * visibility.
 */
package com.torvirex.Camly.ui.home.view

import android.content.Intent

interface PickerActivityInterface {
    fun onUrlSelected(url: String, data: Intent?)
    fun onGalleryButtonClick(): Boolean

    fun isHeaderShow(): Boolean {
        return true
    }
}
