/*
 * Empty class with no fields or members, so an instance carries no data beyond its type.
 */
package com.torvirex.Camly.ui.home.view.gallery.model

class ShowEditAnimationImageEndEvent
