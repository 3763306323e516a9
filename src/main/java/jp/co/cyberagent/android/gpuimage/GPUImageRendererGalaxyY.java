/*
 * On request, renders one more frame and reads it back as a Bitmap sized like the last image given
 * to setImageBitmap, then passes that Bitmap to a listener.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL10;

public class GPUImageRendererGalaxyY extends GPUImageRenderer {
    public GPUImageRendererGalaxyY(GPUImageFilter filter) {
        super(filter);
    }

    public interface BitmapListener {
        void onSave(Bitmap bitmap);
    }

    public boolean isSaveToBitmap = false;
    public Bitmap savedBitmap = null;
    public Runnable savedCallback = null;

    /**
     * Arms the capture and asks for a redraw; the listener runs inside onDrawFrame on the GL
     * rendering thread, and the bitmap reference is dropped after it returns.
     */
    public void getBitmapWithFilterApplied(GLSurfaceView view, final BitmapListener listener) {
        isSaveToBitmap=true;
        savedCallback = new Runnable() {
            @Override
            public void run() {
                isSaveToBitmap=false;
                listener.onSave(savedBitmap);
                savedBitmap=null;
            }
        };
        view.requestRender();
    }


    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);
        // The flag is cleared before capturing, so each request captures exactly one frame.
        if(isSaveToBitmap) {
            isSaveToBitmap=false;
            savedBitmap = savePixels(gl);
            savedCallback.run();
        }
    }


    /**
     * Renders this renderer again into an offscreen PixelBuffer the size of the stored image;
     * setImageBitmap must have been called first, or bitmap is null.
     */
    public Bitmap savePixels(GL10 gl) {
        PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        buffer.setRenderer(this);
        Bitmap bmp = buffer.getBitmap();
        buffer.destroy();
        return bmp;
    }


    private Bitmap bitmap;

    @Override
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        super.setImageBitmap(bitmap, recycle);
        //提前保存Bitmap
        this.bitmap=bitmap;
    }
}
