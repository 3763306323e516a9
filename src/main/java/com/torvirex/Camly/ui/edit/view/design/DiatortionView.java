/*
 * Hooks a distortion controller uses to edit and redraw its host's filter group.
 */
package com.torvirex.Camly.ui.edit.view.design;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public interface DiatortionView {
    void removeLast();
    void addFilter(GPUImageFilter filter);
    void updateFilterGroup();
    void requestRender();
}
