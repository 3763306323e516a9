package com.torvirex.Camly.utils.gpufilters;

import jp.co.cyberagent.android.gpuimage.GPUImage3x3ConvolutionFilter;

/**
 * 3x3 convolution whose texel step is set by the caller from the image size (setTexelWidth and
 * setTexelHeight, e.g. 1/2000 for a 2000 px wide photo), not from the view it is drawn in, so the
 * preview samples the same neighbours as the saved picture.
 */
public class GPUImage3x3TextureScaleFilter extends GPUImage3x3ConvolutionFilter {
}
