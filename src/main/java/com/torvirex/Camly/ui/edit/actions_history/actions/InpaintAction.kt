/*
 * Stores an inpaint model and applies it through InpaintApplyer to a mutable copy of the input
 * bitmap. The context is transient, so after deserialization setContext must be called before
 * applyWithOOM. Otherwise applyWithOOM fails on context!!.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions

import android.content.Context
import android.graphics.Bitmap
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintApplyer
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.InpaintModel
import com.torvirex.Camly.ui.edit.view.retouch.inpaint.recycleSafe

class InpaintAction: BaseAction {

    var inpaintModel: InpaintModel? = null
    @Transient
    private var context: Context? = null

    constructor() {

    }

    constructor(inpaintModel: InpaintModel, context: Context) : this() {
        this.inpaintModel = inpaintModel
        this.context = context
    }

    override fun applyWithOOM(bitmap: Bitmap): Bitmap {

        val bitmapTemp = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val bitmapRet = InpaintApplyer(context!!).apply(bitmapTemp, inpaintModel!!)
        // The temporary copy is recycled only when the applier returned a different bitmap, so the
        // returned bitmap is never recycled here.
        if (bitmapTemp != bitmapRet) {
            bitmapTemp?.recycleSafe()
        }
        return bitmapRet
    }

    override fun getProgressWeight() = 2

    fun setContext(context: Context) {
        this.context = context
    }
}
