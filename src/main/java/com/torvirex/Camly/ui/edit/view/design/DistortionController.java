/*
 * Touch listener contract for distortion controllers, with init preparing the host's filters.
 */
package com.torvirex.Camly.ui.edit.view.design;

import android.view.View;

public interface DistortionController extends View.OnTouchListener {

    void init();

}
