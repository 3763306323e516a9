/*
 * Base for item-touch callbacks that allow no dragging and accept swipes only up or down;
 * subclasses supply onMove and onSwiped.
 */
package com.torvirex.Camly.ui.edit.view.filter.historyRecycler

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper

abstract class SwipeToDeleteCallback(val context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP or ItemTouchHelper.DOWN) {
}
