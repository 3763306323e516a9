package com.torvirex.Camly.ui.edit.view.filter.applay;

/**
 * A tool panel that waits for the edited bitmap: EditActivity calls it once the bitmap has loaded.
 */
public interface IBitmapLoadListener {
    void onBitmapLoadedComplete();
}
