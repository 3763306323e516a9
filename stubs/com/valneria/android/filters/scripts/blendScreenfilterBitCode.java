package com.valneria.android.filters.scripts;

import android.renderscript.RSRuntimeException;

/**
 * Stand-in for the bitcode holder the RenderScript build generates for the "blendscreenfilter" kernel.
 * It holds no kernel: the .rs sources are not in the tree and no RenderScript compiler exists for
 * these machines. Asking for the bitcode throws RSRuntimeException, so building the ScriptC fails
 * the way a script that cannot load does, and the callers fall back to GPUImage.
 */
class blendScreenfilterBitCode {
    static byte[] getBitCode32() {
        throw new RSRuntimeException("No kernel for blendscreenfilter: bitcode stand-in");
    }

    static byte[] getBitCode64() {
        throw new RSRuntimeException("No kernel for blendscreenfilter: bitcode stand-in");
    }
}
