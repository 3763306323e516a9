/*
 * A gallery entry whose text form is the localized gallery title.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context

import com.torvirex.Camly.R

class OpenGallery(val context: Context) {

    override fun toString(): String {
        return context.resources.getString(R.string.home_gallery_title)
    }


}
