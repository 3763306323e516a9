package jp.co.cyberagent.android.gpuimage;

/**
 * Shadows and highlights from the luminance of the blurred second input, lighting every channel
 * alike: GPUImageColorLightFilter with white light, its default (rConst = gConst = bConst = 1).
 * The Light and Shadow tools and their saved "highlights"/"shadows" actions use it.
 */
public class GPUImageHighlightShadowBlurFilter extends GPUImageColorLightFilter {

    public GPUImageHighlightShadowBlurFilter() {
        super();
    }
}
