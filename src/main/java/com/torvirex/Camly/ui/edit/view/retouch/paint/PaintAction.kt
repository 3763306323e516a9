/*
 * Returns the incoming bitmap unchanged; a null bitmap throws a NullPointerException.
 */
package com.torvirex.Camly.ui.edit.view.retouch.paint

import android.content.Context
import android.graphics.Bitmap
import com.torvirex.Camly.ui.edit.actions_history.actions.BaseAction

class PaintAction(model: PaintModel, context: Context) :
    BaseAction() {


    override fun applyWithOOM(bitmap: Bitmap?): Bitmap {
        return bitmap!!
    }

}
