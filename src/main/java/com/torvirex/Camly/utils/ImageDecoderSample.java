package com.torvirex.Camly.utils;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

/**
 * The app's image decoder for Universal Image Loader (set in BaseApplication): UIL's own, which
 * picks the sample size from the target size, with its logging switched on or off.
 */
public class ImageDecoderSample extends BaseImageDecoder {

    public ImageDecoderSample(boolean loggingEnabled) {
        super(loggingEnabled);
    }
}
