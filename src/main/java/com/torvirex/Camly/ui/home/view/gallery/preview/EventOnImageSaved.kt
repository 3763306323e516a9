/*
 * Event class built from a url string, which it does not keep as a property.
 */
package com.torvirex.Camly.ui.home.view.gallery.preview

class EventOnImageSaved(url: String)
