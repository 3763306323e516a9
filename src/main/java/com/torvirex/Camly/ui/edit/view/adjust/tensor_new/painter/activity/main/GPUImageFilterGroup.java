package com.torvirex.Camly.ui.edit.view.adjust.tensor_new.painter.activity.main;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The painter's filter chain (picture, then the paper texture multiplied over it), drawn in order
 * like any GPUImage filter group.
 */
public class GPUImageFilterGroup extends jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup {

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        super(filters);
    }
}
