/*
 * Adapts a mixed list of albums and other entries for the spinner and keeps a reference to its
 * AlbumsView.
 */
package com.torvirex.Camly.ui.home.view.gallery

import android.content.Context
import android.widget.ArrayAdapter

class AlbumsAdapter(private val view: AlbumsView,
                    context: Context,
                    resource: Int,
                    list: MutableList<Any>) : ArrayAdapter<Any>(context, resource, list)
