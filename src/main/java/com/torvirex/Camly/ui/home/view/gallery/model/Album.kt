package com.torvirex.Camly.ui.home.view.gallery.model

/**
 * A gallery folder (media store bucket) and its pictures. toString is the title, which the album
 * spinner shows and the saved album selection is compared with.
 */
class Album(val title: String) {

    val images: MutableList<Image> = ArrayList()

    val size: Int
        get() = images.size

    fun add(image: Image) {
        images.add(image)
    }

    override fun toString(): String = title
}
