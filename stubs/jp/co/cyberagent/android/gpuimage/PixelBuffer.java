// Stand-in for jp.co.cyberagent.android.gpuimage.PixelBuffer of GPUImage 1.x (served 1.4.0's reads pixels back
// through EGL and the library's native code, neither of which runs under the JVM). Part of the renderer stand-in:
// it runs one frame of its renderer and hands back the renderer's image, unchanged, at the buffer's size.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

public class PixelBuffer {
    private final int width;
    private final int height;
    private GLSurfaceView.Renderer renderer;

    public PixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /** A new bitmap each call, or null when the renderer has no image. */
    public Bitmap getBitmap() {
        renderer.onDrawFrame(null);
        Bitmap image = renderer instanceof GPUImageRenderer ? ((GPUImageRenderer) renderer).getImage() : null;
        if (image == null || image.isRecycled()) {
            return null;
        }
        if (image.getWidth() == width && image.getHeight() == height) {
            return image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public void destroy() {
        renderer = null;
    }
}
