// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageOverlayBlendFilter of the modified GPUImage 1.x the app
// was built with, whose overlay blend takes a mix (setMix; the served 1.4.0's does not). Part of the renderer
// stand-in: like the other stand-in filters it draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageOverlayBlendFilter extends GPUImageMixBlendFilter {

    public GPUImageOverlayBlendFilter() {
        super(NO_FILTER_FRAGMENT_SHADER, 1.0f);
    }
}
