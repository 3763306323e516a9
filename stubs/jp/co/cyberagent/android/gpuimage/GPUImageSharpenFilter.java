// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageSharpenFilter of the modified GPUImage 1.x the app was
// built with (the served 1.4.0 lacks setBitmapSize). Part of the renderer stand-in: it keeps the sharpness and the
// texel step of the image it will sharpen, and draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageSharpenFilter extends GPUImageFilter {
    private float sharpness;
    private float texelWidth;
    private float texelHeight;
    private boolean bitmapSized;

    public GPUImageSharpenFilter() {
        this(0f);
    }

    public GPUImageSharpenFilter(float sharpness) {
        this.sharpness = sharpness;
    }

    public void setSharpness(float sharpness) {
        this.sharpness = sharpness;
    }

    /** The step follows the image, not the view, so a preview sharpens as the saved picture will. */
    public void setBitmapSize(int width, int height) {
        texelWidth = 1f / width;
        texelHeight = 1f / height;
        bitmapSized = true;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        if (!bitmapSized && width > 0 && height > 0) {
            texelWidth = 1f / width;
            texelHeight = 1f / height;
        }
    }
}
