/*
 * Exposes native image routines through static methods whose bodies live in a native library, with
 * no processing done in Java. Most methods take a source path and a destination path, so the
 * native side reads and writes image files itself, while inpaintBitmap instead takes Bitmap
 * objects and returns an int array. The library must load before any native method can be called,
 * which class initialization handles.
 */
package ru.zenberen.cimg;

import android.graphics.Bitmap;

public class CImg {
    static {
        // Runs once, when the class is first initialized; on Android the name maps to
        // libimageprocessing.so, and a failed load throws UnsatisfiedLinkError, leaving every
        // method unusable.
        System.loadLibrary("imageprocessing");
    }

    /**
     * No instances are needed because every member is static.
     */
    private CImg() {
    }

    public static native void inpaint(String sourceImagePath,
                                      String maskImagePath, String dstImagePath, int patchSize, int iterationsCount,
                                      float precision, int searchWindowWidth, int searchWindowHeight, float sigma1,
                                      float sigma2, int analysisIterations);

    // The trailing flag is ignored; delegates to the native overload.
    public static void inpaint(String sourceImagePath,
                               String maskImagePath, String dstImagePath, int patchSize, int iterationsCount,
                               float precision, int searchWindowWidth, int searchWindowHeight, float sigma1,
                               float sigma2, int analysisIterations, boolean flag) {
        // Resolves by argument count to the eleven-argument native overload, so this is not a
        // recursive call.
        inpaint(sourceImagePath, maskImagePath, dstImagePath, patchSize, iterationsCount,
                precision, searchWindowWidth, searchWindowHeight, sigma1, sigma2, analysisIterations);
    }

    /**
     * Unlike the path-based methods, this one returns its result to Java, as an int array filled
     * by native code.
     */
    public static native int[] inpaintBitmap(Bitmap sourceImage,
                                             Bitmap maskImage, Bitmap mask, int patchSize, int iterationsCount,
                                             float precision, int searchWindowWidth, int searchWindowHeight,
                                             float sigma1, float sigma2,
                                             int analysisIterations, boolean isReturnedSummary);

    public static native void blurAnisotropic(String sourceImagePath,
                                              String dstImagePath, float amplitude, float sharpness,
                                              float anisotropy, float alpha, float sigma, float dl, float da,
                                              float gaussPrecision, float interpolation, float fastApprox);

    public static native void changeColorBalance(String sourceImagePath,
                                                 String dstImagePath, float lumRI, float lumGI, float lumBI);

    public static native void diffusionTensors(String srcImagePath,
                                               String dstImagePath, float sharpness, float anisotropy,
                                               float alpha, float sigma, float faceSize, float gradMinSize);

    /**
     * Takes only a destination path, with no source image.
     */
    public static native void generatePrimitives(String dstImagePath);

    /**
     * Returns a string produced entirely by native code.
     */
    public static native String getMessage();
}
