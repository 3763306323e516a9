/*
 * Extension functions that walk from a view up through its parents. The walk visits the receiver
 * first and stops at the first parent that is not a View. Each helper either collects the visited
 * views or sums their left or top offsets.
 */
@file:JvmName("EventOnEditScreenCloseKt")

package com.torvirex.Camly.ui.home.view.gallery.preview

import android.view.View

fun View.forAllParents(function: (View) -> Unit) {
    function(this)
    (this.parent as? View)?.apply {
        forAllParents(function)
    }
}

fun View.leftForAllParents(): Int = run {
    var sum = 0
    forAllParents {
        sum += it.left
    }
    sum
}

fun View.topForAllParents(): Int = run {
    var sum = 0
    forAllParents {
        sum += it.top
    }
    sum
}

fun View.currentAndParents(): List<View> =
        mutableListOf<View>().also { views ->
            this.forAllParents{
                views.add(it)
            }
        }
