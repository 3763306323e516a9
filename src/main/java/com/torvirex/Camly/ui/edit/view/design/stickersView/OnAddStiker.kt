/*
 * Declares the callbacks for adding an SVG sticker by name and color, and for adding or editing a
 * text sticker.
 */
package com.torvirex.Camly.ui.edit.view.design.stickersView

import com.torvirex.Camly.ui.edit.view.design.stickersView.text.TextModel

interface OnAddStiker {
    fun addSvgByName(svgName: String, color: Int)
    fun addTextSticker(model: TextModel)
    fun editTextSticker(model: TextModel)
}
