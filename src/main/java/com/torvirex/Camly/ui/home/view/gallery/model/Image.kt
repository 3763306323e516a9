package com.torvirex.Camly.ui.home.view.gallery.model

/**
 * One picture of the device gallery, as read from the media store by AlbumsManager. width and
 * height are the stored size (0 when unknown), orientation the stored EXIF angle, rotation the
 * extra angle the user gave it in the preview. Compared by value, so a reloaded list that holds
 * the same pictures equals the shown one.
 */
data class Image(
    var image: String? = null,
    var date: Long = 0,
    var id: Long = 0,
    var width: Long = 0,
    var height: Long = 0,
    var orientation: Long = 0,
    var rotation: Int = 0
)
