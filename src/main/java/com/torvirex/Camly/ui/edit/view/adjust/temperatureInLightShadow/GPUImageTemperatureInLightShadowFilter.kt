package com.torvirex.Camly.ui.edit.view.adjust.temperatureInLightShadow

import android.opengl.GLES20

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter

/**
 * Colour temperature set apart for light and shadow areas. The second input is a blurred copy;
 * blurForce (0..1) blends the pixel's own luminance toward the blurred one, so areas rather than
 * details decide. Pixels brighter than 1 - lightBarrier are light (the tool starts lightBarrier at
 * 1 - mean brightness + 0.14, so the split sits a little below the mean), with a soft edge waveSize
 * wide. highlights and shadows are 0..1 with 0.5 neutral: above warms (red up, blue down), below
 * cools, by up to 0.2 per channel.
 */
open class GPUImageTemperatureInLightShadowFilter : GPUImageTwoInputFilter(FRAGMENT_SHADER) {

    companion object {
        val FRAGMENT_SHADER = """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate2;

                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture2;

                 uniform lowp float highlights;
                 uniform lowp float shadows;
                 uniform lowp float lightBarrier;
                 uniform lowp float blurForce;
                 uniform lowp float waveSize;

                 const mediump vec3 luminanceWeighting = vec3(0.3, 0.59, 0.11);

                 void main()
                 {
                   lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);
                   lowp vec4 blurred = texture2D(inputImageTexture2, textureCoordinate2);
                   mediump float luminance = mix(dot(source.rgb, luminanceWeighting), dot(blurred.rgb, luminanceWeighting), blurForce);
                   mediump float barrier = 1.0 - lightBarrier;
                   mediump float halfWave = max(waveSize, 0.001) / 2.0;
                   mediump float light = smoothstep(barrier - halfWave, barrier + halfWave, luminance);
                   mediump float warmth = mix(shadows, highlights, light) * 2.0 - 1.0;
                   lowp vec3 shift = vec3(warmth, 0.0, -warmth) * 0.2;
                   gl_FragColor = vec4(clamp(source.rgb + shift, 0.0, 1.0), source.a);
                 }
                 """
    }

    private var highlightsLocation = 0
    private var shadowsLocation = 0
    private var lightBarrierLocation = 0
    private var blurForceLocation = 0
    private var waveSizeLocation = 0

    var highlights: Float = 0.5f
        set(value) {
            field = value
            setFloat(highlightsLocation, value)
        }

    var shadows: Float = 0.5f
        set(value) {
            field = value
            setFloat(shadowsLocation, value)
        }

    var lightBarrier: Float = 0.5f
        set(value) {
            field = value
            setFloat(lightBarrierLocation, value)
        }

    var blurForce: Float = 0f
        set(value) {
            field = value
            setFloat(blurForceLocation, value)
        }

    var waveSize: Float = 0.2f
        set(value) {
            field = value
            setFloat(waveSizeLocation, value)
        }

    override fun onInit() {
        super.onInit()
        highlightsLocation = GLES20.glGetUniformLocation(program, "highlights")
        shadowsLocation = GLES20.glGetUniformLocation(program, "shadows")
        lightBarrierLocation = GLES20.glGetUniformLocation(program, "lightBarrier")
        blurForceLocation = GLES20.glGetUniformLocation(program, "blurForce")
        waveSizeLocation = GLES20.glGetUniformLocation(program, "waveSize")
    }

    override fun onInitialized() {
        super.onInitialized()
        // Values set before the program existed are sent again; the self-assignments run the setters.
        highlights = highlights
        shadows = shadows
        lightBarrier = lightBarrier
        blurForce = blurForce
        waveSize = waveSize
    }
}
