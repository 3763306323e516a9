package com.torvirex.Camly.utils.gpufilters;

/**
 * Skin retouch: the masked clarity run the other way. The retouch tool passes a negative amount
 * (shadows = -slider), which pulls each skin pixel toward the blurred copy and smooths blemishes
 * inside the skin mask (texture 1) only.
 */
public class GPUImageRetouchFilter_WithMask extends GPUImageClarityFilter_WithMask {
}
