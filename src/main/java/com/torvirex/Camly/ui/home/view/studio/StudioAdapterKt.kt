/*
 * Walks up the view hierarchy. The generic version checks the view itself and then each ancestor.
 * The Class version starts at the parent, recurses only while the receiver is a ViewGroup, and
 * returns the first ancestor that is an instance of clazz, or null.
 */
@file:JvmName("StudioAdapterKt")

package com.torvirex.Camly.ui.home.view.studio

import android.view.View
import android.view.ViewGroup

private inline fun <reified T> View.findParentByClass() : T? {
    if (this is T) {
        return this
    }

    var currentParent = parent

    while (currentParent != null) {
        if (currentParent is T) {
            return currentParent
        }

        currentParent = currentParent.parent
    }

    return null
}

fun View.findParentByClass(clazz: Class<*>): ViewGroup? {
    return if (this !is ViewGroup) null
    else if (this.parent !is ViewGroup) null
    else if (clazz.isInstance(this.parent)) this.parent as ViewGroup
    else (this.parent as? ViewGroup)?.findParentByClass(clazz)
}
