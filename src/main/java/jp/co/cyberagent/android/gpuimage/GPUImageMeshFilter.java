/*
 * Draws the input texture as a grid of triangles so the image can be warped. Regular texture
 * coordinates are paired with draw positions that start regular and can be replaced through
 * setMesh or setMesh01. Both grids are kept in unit space and are expanded into per-triangle lists
 * whenever they are set. Each onDraw uses faces01ToFloatBuffer to map those lists into the space
 * of the incoming cube and texture buffers, then draws them as GL_TRIANGLES.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Matrix;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class GPUImageMeshFilter extends GPUImageFilter {
    //创建的网格大小
    private int widthPointsCount = 100;
    /**
     * Grid size in points per axis; createMesh01 divides by count minus one, so each count needs
     * at least 2.
     */
    private int heightPointsCount = 100;
    //坐标和纹理映射网格
    private float[] cubeMesh01 = null;
    private float[] cubeFaces01 = null;
    private float[] textureMesh01 = null;
    private float[] textureFaces01 = null;

    public GPUImageMeshFilter() {
        resetMesh01(widthPointsCount, heightPointsCount);
    }

    public GPUImageMeshFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
        resetMesh01(widthPointsCount, heightPointsCount);
    }

    /**
     * Builds evenly spaced unit-space points, row by row; with a width of 3 the x values are 0,
     * 0.5 and 1.
     */
    private float[] createMesh01(int widthPointsCount, int heightPointsCount) {
        float[] mesh = new float[widthPointsCount * heightPointsCount * 2];
        for (int j = 0; j < heightPointsCount; ++j) {
            for (int i = 0; i < widthPointsCount; ++i) {
                int index = (j * widthPointsCount + i) * 2;
                mesh[index + 0] = i * 1.0f / (widthPointsCount - 1);
                mesh[index + 1] = j * 1.0f / (heightPointsCount - 1);
            }
        }
        return mesh;
    }

    /**
     * Fits an affine matrix that sends unit (0,0), (1,0) and (0,1) to the buffer's first three
     * points, then maps every face point through it; if the buffer starts (-1,-1), (1,-1), (-1,1),
     * unit (0.5,0.5) lands at (0,0).
     */
    private FloatBuffer faces01ToFloatBuffer(float[] faces01, FloatBuffer meshBuffer) {
        Matrix mesh_to_poly_matrix = new Matrix();
        ((Buffer) meshBuffer).position(0);
        mesh_to_poly_matrix.setPolyToPoly(new float[]{
                        0, 0,
                        1, 0,
                        0, 1,}, 0,
                new float[]{
                        meshBuffer.get(), meshBuffer.get(),
                        meshBuffer.get(), meshBuffer.get(),
                        meshBuffer.get(), meshBuffer.get(),}, 0, 3);

        // faces01 is only the source here, so it stays in unit space for the next draw.
        float array[] = Arrays.copyOf(faces01, faces01.length);
        mesh_to_poly_matrix.mapPoints(array, faces01);

        // A direct, native-order buffer at 4 bytes per float, as glVertexAttribPointer needs; put
        // leaves the position at the end, so onDraw rewinds it.
        FloatBuffer mesh2_buffer = ByteBuffer.allocateDirect(array.length * 4).
                order(ByteOrder.nativeOrder()).asFloatBuffer();
        mesh2_buffer.put(array);
        return mesh2_buffer;

    }

    /**
     * Converts pixel positions to unit space: (540,960) in a 1080x1920 image becomes (0.5,0.5).
     */
    private float[] mesToMesh01(float[] mesh, int width, int height) {
        float[] mesh01 = Arrays.copyOf(mesh, mesh.length);
        for (int i = 0; i < mesh01.length; i += 2) {
            mesh01[i + 0] = mesh[i + 0] / width;
            mesh01[i + 1] = mesh[i + 1] / height;
        }
        return mesh01;
    }

    /**
     * Each cell becomes two triangles sharing the (x,y) to (x+1,y+1) diagonal, at 12 floats per
     * cell; 100x100 points give 99*99*12 = 117612 floats. Here row walks x and col walks y.
     */
    private float[] mesh01toFaces01(float[] mesh01, int widthPointsCount, int heightPointsCount) {
        float[] faces = new float[(widthPointsCount - 1) * (heightPointsCount - 1) * 6 * 2];
        int faces_p = 0;
        for (int row = 0; row < widthPointsCount - 1; ++row) {
            for (int col = 0; col < heightPointsCount - 1; ++col) {
                int i = (row + 0) + (col + 0) * (widthPointsCount);
                i *= 2;
                int i1 = (row + 1) + (col + 0) * (widthPointsCount);
                i1 *= 2;
                int i2 = (row + 1) + (col + 1) * (widthPointsCount);
                i2 *= 2;
                int i3 = (row + 0) + (col + 1) * (widthPointsCount);
                i3 *= 2;
                // 0--1
                // 3--2
                // triangles 0-2-3 and 0-2-1
                faces[faces_p++] = mesh01[i + 0];
                faces[faces_p++] = mesh01[i + 1];
                faces[faces_p++] = mesh01[i2 + 0];
                faces[faces_p++] = mesh01[i2 + 1];
                faces[faces_p++] = mesh01[i3 + 0];
                faces[faces_p++] = mesh01[i3 + 1];

                faces[faces_p++] = mesh01[i + 0];
                faces[faces_p++] = mesh01[i + 1];
                faces[faces_p++] = mesh01[i2 + 0];
                faces[faces_p++] = mesh01[i2 + 1];
                faces[faces_p++] = mesh01[i1 + 0];
                faces[faces_p++] = mesh01[i1 + 1];

            }
        }
        return faces;
    }

    /**
     * Using identical grids makes positions and texture coordinates match, so the image draws
     * undistorted.
     */
    private void resetMesh01(int widthPointsCount, int heightPointsCount) {
        this.widthPointsCount = widthPointsCount;
        this.heightPointsCount = heightPointsCount;
        cubeMesh01 = createMesh01(widthPointsCount, heightPointsCount);
        cubeFaces01 = mesh01toFaces01(cubeMesh01, widthPointsCount, heightPointsCount);
        textureMesh01 = createMesh01(widthPointsCount, heightPointsCount);
        textureFaces01 = mesh01toFaces01(textureMesh01, widthPointsCount, heightPointsCount);

    }


    @Override
    public void onDraw(
            final int textureId, FloatBuffer cubeBuffer,
            FloatBuffer textureBuffer) {

        // Both face buffers are rebuilt from the incoming buffers on every call, before the
        // initialization check, so changes to those buffers show on the next frame.
        FloatBuffer cubeFacesFloatBuffer = faces01ToFloatBuffer(cubeFaces01, cubeBuffer);
        FloatBuffer textureFacesFloatBuffer = faces01ToFloatBuffer(textureFaces01, textureBuffer);

        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!isInitialized()) {
            return;
        }

        ((Buffer) cubeFacesFloatBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeFacesFloatBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        ((Buffer) textureFacesFloatBuffer).position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0,
                textureFacesFloatBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        // There are two floats per vertex, so the 100x100 default draws 58806 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cubeFacesFloatBuffer.limit() / 2);
        onDrawArraysPost();
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }


    /**
     * width,height 为纹理坐标点的宽和高
     *
     * @param mesh              为widthPointsCount * heightPointsCount的顶点坐标 宽度为widthPointsCount数量，高度为heightPointsCount数量
     * @param width             纹理图片的宽
     * @param height            纹理图片的高
     * @param widthPointsCount  宽度有几个坐标点
     * @param heightPointsCount 高度有几个坐标点
     */
    public void setMesh(float[] mesh, int width, int height, int widthPointsCount, int heightPointsCount) {
        setMesh01(mesToMesh01(mesh, width, height), widthPointsCount, heightPointsCount);
    }

    /**
     * Pairs the caller's position grid with a fresh regular texture grid, so each texture cell is
     * stretched onto the moved points. mesh needs widthPointsCount*heightPointsCount*2 unit-space
     * floats, row by row; faces are built now, so later edits to the array take effect only on the
     * next call.
     */
    public void setMesh01(float[] mesh, int widthPointsCount, int heightPointsCount) {
        this.widthPointsCount = widthPointsCount;
        this.heightPointsCount = heightPointsCount;
        cubeMesh01 = mesh;
        cubeFaces01 = mesh01toFaces01(cubeMesh01, widthPointsCount, heightPointsCount);
        textureMesh01 = createMesh01(widthPointsCount, heightPointsCount);
        textureFaces01 = mesh01toFaces01(textureMesh01, widthPointsCount, heightPointsCount);
    }

}
