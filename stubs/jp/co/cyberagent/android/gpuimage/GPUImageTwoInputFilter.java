// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter of the modified GPUImage 1.x the app was
// built with (the served 1.4.0 lacks setBitmap(Bitmap, boolean) and setBitmapUnSafeThread). Part of the renderer
// stand-in: the second image is kept, never uploaded as a texture, and never recycled by the filter.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    private static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "attribute vec4 inputTextureCoordinate2;\n"
            + "varying vec2 textureCoordinate;\n"
            + "varying vec2 textureCoordinate2;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
            + "}";

    private Bitmap bitmap;

    public GPUImageTwoInputFilter(String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    public GPUImageTwoInputFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    public void setBitmap(Bitmap bitmap) {
        setBitmap(bitmap, false);
    }

    /** The image reaches the filter on the next frame, as a texture upload would. */
    public void setBitmap(final Bitmap bitmap, final boolean recycleAfterUpload) {
        if (bitmap != null && bitmap.isRecycled()) {
            return;
        }
        this.bitmap = bitmap;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                setBitmapUnSafeThread(bitmap, recycleAfterUpload);
            }
        });
    }

    /** Called on the drawing thread; nothing is uploaded, so the bitmap is only kept. */
    public void setBitmapUnSafeThread(Bitmap bitmap, boolean recycleAfterUpload) {
        if (bitmap != null && !bitmap.isRecycled()) {
            this.bitmap = bitmap;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
