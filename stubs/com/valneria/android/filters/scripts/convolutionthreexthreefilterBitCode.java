package com.valneria.android.filters.scripts;

/**
 * Stand-in for the bitcode holder the RenderScript build generates for the "convolutionthreexthreefilter" kernel.
 * It holds no kernel: the .rs sources are not in the tree and no RenderScript compiler exists for
 * these machines. Both blobs are empty, so a ScriptC built from them fails with RSRuntimeException
 * and the callers fall back to GPUImage.
 */
class convolutionthreexthreefilterBitCode {
    static byte[] getBitCode32() {
        return new byte[0];
    }

    static byte[] getBitCode64() {
        return new byte[0];
    }
}
