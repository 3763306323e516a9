package com.torvirex.Camly.ui.edit.view.retouch.inpaint

/**
 * UndoRedo specialised for WeldeTecHistoryItem entries. It adds no behaviour of its own.
 */
class WeldeTecHistory : UndoRedo<WeldeTecHistoryItem>() {

}
