// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImage of the modified GPUImage 1.x the app was built with (the
// served 1.4.0 lacks getBitmapSrc, getRenderer, getGlSurfaceView, setFilterForce, getFilter, setImage(Bitmap,
// boolean), getBitmapWithFilterApplied(Bitmap, boolean) and needsGalaxyYHack). Part of the renderer stand-in: no
// GL thread draws under the JVM, so requestRender runs the frame itself (see GPUImageRenderer), and a filtered
// bitmap comes back as a copy of the image given, unchanged.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Build;

public class GPUImage {
    public enum ScaleType { CENTER_INSIDE, CENTER_CROP }

    private final GPUImageRenderer renderer;
    private GLSurfaceView glSurfaceView;
    private GPUImageFilter filter;
    private Bitmap currentBitmap;

    public GPUImage(Context context) {
        filter = new GPUImageFilter();
        renderer = new GPUImageRenderer(filter);
    }

    /** Samsung Galaxy Y models (GT-S536x), whose GL driver needs the app's own frame capture. */
    public static boolean needsGalaxyYHack() {
        return Build.MODEL != null && Build.MODEL.startsWith("GT-S536");
    }

    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(renderer);
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.requestRender();
    }

    public GLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    public void requestRender() {
        if (glSurfaceView != null) {
            glSurfaceView.requestRender();
            renderer.drawFrame(glSurfaceView.getWidth(), glSurfaceView.getHeight());
        }
    }

    public void setFilter(GPUImageFilter filter) {
        setFilterForce(filter);
    }

    /** Sets the filter whatever an override of setFilter would decide. */
    public void setFilterForce(GPUImageFilter filter) {
        this.filter = filter;
        renderer.setFilter(filter);
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public void setImage(Bitmap bitmap) {
        setImage(bitmap, false);
    }

    public void setImage(Bitmap bitmap, boolean recycle) {
        currentBitmap = bitmap;
        renderer.setImageBitmap(bitmap, recycle);
        requestRender();
    }

    public Bitmap getBitmapSrc() {
        return currentBitmap;
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        renderer.setScaleType(scaleType);
        requestRender();
    }

    public void deleteImage() {
        renderer.deleteImage();
        currentBitmap = null;
        requestRender();
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(currentBitmap);
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap, boolean flag) {
        return getBitmapWithFilterApplied(bitmap);
    }

    /** Runs the filter over bitmap off screen; the live view gets the filter back afterwards. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        GPUImageRenderer offscreen = new GPUImageRenderer(filter);
        offscreen.setImageBitmap(bitmap, false);
        PixelBuffer buffer = new PixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        buffer.setRenderer(offscreen);
        Bitmap result = buffer.getBitmap();
        filter.destroy();
        buffer.destroy();
        if (glSurfaceView != null) {
            renderer.setFilter(filter);
            requestRender();
        }
        return result;
    }
}
