// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageRenderer of the modified GPUImage 1.x the app was built
// with (the served 1.4.0 lacks RunnableGl, runOnDrawGl, getCube, getCubeModified and a public CUBE). Under the JVM
// OpenGL ES draws nothing and a GLSurfaceView never calls its renderer, so this one draws nothing: a frame runs
// the queued tasks and the filter's draw hooks, then the RunnableGl tasks (with a null GL10). GPUImage runs a frame
// on each requestRender.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayDeque;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GPUImageRenderer implements GLSurfaceView.Renderer {
    public static final int NO_IMAGE = -1;
    /** The full-screen quad: x,y of the four corners in GL coordinates. */
    public static float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /** Work to do on the GL thread with its GL10, after the frame is drawn. */
    public interface RunnableGl {
        void run(GL10 gl);
    }

    private final ArrayDeque<Runnable> runOnDraw = new ArrayDeque<>();
    private final ArrayDeque<RunnableGl> runOnDrawGl = new ArrayDeque<>();
    private final float[] cube = CUBE.clone();
    private GPUImageFilter filter;
    private Bitmap image;
    private int outputWidth;
    private int outputHeight;
    private boolean surfaceCreated;
    private GPUImage.ScaleType scaleType = GPUImage.ScaleType.CENTER_CROP;

    private final Object frameLock = new Object();
    private boolean inFrame;
    private boolean frameAgain;

    public GPUImageRenderer(GPUImageFilter filter) {
        this.filter = filter;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceCreated = true;
        filter.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        outputWidth = width;
        outputHeight = height;
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        runAll();
        filter.onDraw(image == null ? NO_IMAGE : 0, floatBuffer(getCubeModified()),
                floatBuffer(TextureRotationUtil.TEXTURE_NO_ROTATION));
        while (true) {
            RunnableGl task;
            synchronized (runOnDrawGl) {
                task = runOnDrawGl.poll();
            }
            if (task == null) {
                return;
            }
            task.run(gl);
        }
    }

    /**
     * What the GL thread would do for a requested render of a width x height surface. One frame runs at a time; a
     * render asked for during a frame runs right after it, on the thread that is drawing.
     */
    void drawFrame(int width, int height) {
        synchronized (frameLock) {
            if (inFrame) {
                frameAgain = true;
                return;
            }
            inFrame = true;
        }
        try {
            if (!surfaceCreated) {
                onSurfaceCreated(null, null);
            }
            for (int frames = 0; frames < 8; frames++) {
                if (width != outputWidth || height != outputHeight) {
                    onSurfaceChanged(null, width, height);
                }
                onDrawFrame(null);
                synchronized (frameLock) {
                    if (!frameAgain) {
                        break;
                    }
                    frameAgain = false;
                }
            }
        } finally {
            synchronized (frameLock) {
                inFrame = false;
                frameAgain = false;
            }
        }
    }

    public void setFilter(final GPUImageFilter newFilter) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GPUImageFilter old = filter;
                filter = newFilter;
                if (old != null && old != newFilter) {
                    old.destroy();
                }
                filter.init();
                filter.onOutputSizeChanged(outputWidth, outputHeight);
            }
        });
    }

    public void deleteImage() {
        image = null;
    }

    /** Nothing is uploaded, so the image is kept as given, even when the caller allows recycling it. */
    public void setImageBitmap(Bitmap bitmap, boolean recycle) {
        image = bitmap;
    }

    Bitmap getImage() {
        return image;
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** The quad the image is drawn on; callers move it (zoom, pan) by writing into it. */
    public float[] getCube() {
        return cube;
    }

    /** The cube fitted to the image's proportions inside the surface, as it is drawn. */
    public float[] getCubeModified() {
        float[] modified = cube.clone();
        if (image == null || outputWidth <= 0 || outputHeight <= 0) {
            return modified;
        }
        float toWidth = (float) outputWidth / image.getWidth();
        float toHeight = (float) outputHeight / image.getHeight();
        float scale = scaleType == GPUImage.ScaleType.CENTER_INSIDE ? Math.min(toWidth, toHeight) : Math.max(toWidth, toHeight);
        float scaleX = image.getWidth() * scale / outputWidth;
        float scaleY = image.getHeight() * scale / outputHeight;
        for (int i = 0; i < modified.length; i++) {
            modified[i] *= i % 2 == 0 ? scaleX : scaleY;
        }
        return modified;
    }

    protected void runOnDraw(Runnable task) {
        synchronized (runOnDraw) {
            runOnDraw.add(task);
        }
    }

    public void runOnDrawGl(RunnableGl task) {
        synchronized (runOnDrawGl) {
            runOnDrawGl.add(task);
        }
    }

    private void runAll() {
        while (true) {
            Runnable task;
            synchronized (runOnDraw) {
                task = runOnDraw.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
