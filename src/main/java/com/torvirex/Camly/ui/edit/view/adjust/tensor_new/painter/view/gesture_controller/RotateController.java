package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.view.gesture_controller;

import android.content.Context;

/**
 * The painter's gesture base: the same detector as design.instasize.controller.RotateController.
 */
public class RotateController extends com.torvirex.Camly.ui.edit.view.design.instasize.controller.RotateController {

    public RotateController(Context context) {
        super(context);
    }
}
