package com.torvirex.Camly.utils.gpufilters;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

/**
 * The finger distortion tools' chain: the recorded distortions run in order and only the last one
 * draws to the screen. The list is kept, not copied, so the tool builds a new group after each
 * change.
 */
public class GPUImageFilterGroupLastDraw extends GPUImageFilterGroup {

    public GPUImageFilterGroupLastDraw(List<GPUImageFilter> filters) {
        super(filters);
    }
}
