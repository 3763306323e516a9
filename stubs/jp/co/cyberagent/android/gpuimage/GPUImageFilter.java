// Stand-in for jp.co.cyberagent.android.gpuimage.GPUImageFilter of the modified GPUImage 1.x the app was built
// with (the served gpuimage-library 1.4.0 lacks onDrawArraysPost and keeps runOnDraw, setFloat, setFloatVec3 and
// setFloatVec4 protected; the app calls them from outside). Part of the renderer stand-in: it keeps the filter
// life cycle (init, output size, queued tasks, destroy), compiles no shader and draws nothing; uniform setters are
// accepted and dropped.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.nio.FloatBuffer;
import java.util.ArrayDeque;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";
    public static final String NO_FILTER_FRAGMENT_SHADER = ""
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "}";

    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private final String vertexShader;
    private final String fragmentShader;
    private boolean initialized;

    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    protected int mOutputWidth;
    protected int mOutputHeight;

    public GPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public final void init() {
        onInit();
        initialized = true;
        onInitialized();
    }

    /** No program is built: the ids stay 0, which subclasses' uniform look-ups accept. */
    public void onInit() {
    }

    public void onInitialized() {
    }

    public final void destroy() {
        initialized = false;
        onDestroy();
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /** A frame: the queued tasks run, then the draw hooks; nothing reaches the screen. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!initialized) {
            return;
        }
        onDrawArraysPre();
        onDrawArraysPost();
    }

    protected void onDrawArraysPre() {
    }

    protected void onDrawArraysPost() {
    }

    protected void runPendingOnDrawTasks() {
        while (true) {
            Runnable task;
            synchronized (pending) {
                task = pending.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    public void runOnDraw(Runnable task) {
        synchronized (pending) {
            pending.add(task);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public int getProgram() {
        return mGLProgId;
    }

    public int getAttribPosition() {
        return mGLAttribPosition;
    }

    public int getAttribTextureCoordinate() {
        return mGLAttribTextureCoordinate;
    }

    public int getUniformTexture() {
        return mGLUniformTexture;
    }

    protected void setInteger(int location, int value) {
    }

    public void setFloat(int location, float value) {
    }

    protected void setFloatVec2(int location, float[] value) {
    }

    public void setFloatVec3(int location, float[] value) {
    }

    public void setFloatVec4(int location, float[] value) {
    }

    protected void setFloatArray(int location, float[] value) {
    }

    protected void setPoint(int location, PointF point) {
    }

    protected void setUniformMatrix3f(int location, float[] matrix) {
    }

    protected void setUniformMatrix4f(int location, float[] matrix) {
    }
}
