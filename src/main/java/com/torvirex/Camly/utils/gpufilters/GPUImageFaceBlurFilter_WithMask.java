/*
 * Does the same luminance-based blend as GPUImageFaceBlurFilter between the input and a second
 * image, then lays that result over the input by the red channel of a third, mask texture. The
 * input comes from inputImageTexture, the image to blend toward from inputImageTexture0 and the
 * mask from inputImageTexture1. Uniform values live in fields, are uploaded in onInitialized once
 * onInit has found their locations, and the setters update them later.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageInputFilterManyTextures;

/**
 * Per pixel, target = mix(image0, input, w) with w = min(|l1 - l0| * shadows * 20 + shadows^4, 1),
 * and the output is mix(input, target, mask.r). Where mask.r is 0 the input passes unchanged and
 * where it is 1 the output equals target; at mask.r 0.5 and w 0.5 the output is 0.75 input plus
 * 0.25 image0.
 */
public class GPUImageFaceBlurFilter_WithMask extends GPUImageInputFilterManyTextures 
{
	
	private int mHighlightsLocation;
    private float mHighlights;	
    
    private int mShadowsLocation;
    private float mShadows;
    
    // Like GPUImageFaceBlurFilter, applied only where the red channel of the mask texture is set
    public static final String HIGHLIGHT_SHADOW_FRAGMENT_SHADER = 
    		" varying highp vec2 textureCoordinate;\n" +
    		" varying highp vec2 textureCoordinate0;\n" +
    		" varying highp vec2 textureCoordinate1;\n" +
    		" uniform sampler2D inputImageTexture;\n" +
    		" uniform sampler2D inputImageTexture0;\n" +
    		" uniform sampler2D inputImageTexture1;\n" +
    		"  \n" +
    		" uniform lowp float shadows;\n" +
    		" uniform lowp float highlights;\n" +
    		" uniform lowp float lightBarrier;\n" +
    		" \n" +
    		" const mediump vec3 luminanceWeighting = vec3(0.333, 0.333, 0.333);\n" +
    		" \n" +
    		" void main()\n" +
    		" {\n" +
    		"    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
    		"    lowp vec4 textureColor0 = texture2D(inputImageTexture0, textureCoordinate0);\n" +
    		"    lowp vec4 textureColor1 = texture2D(inputImageTexture1, textureCoordinate1);\n" +
    		" \thighp float luminance1 = dot(textureColor.rgb, luminanceWeighting);\n" +
    		" \thighp float luminance2 = dot(textureColor0.rgb, luminanceWeighting);\n" +
    		" \thighp float luminanceDiff = (luminance1-luminance2)*shadows*20.0;\n"+
    		"  luminanceDiff=abs(luminanceDiff);\n"+
    		"  luminanceDiff+=shadows*shadows*shadows*shadows;\n"+
    		"  luminanceDiff=min(luminanceDiff,1.0);\n"+
    				
    		" \tgl_FragColor = vec4(luminanceDiff,luminanceDiff,luminanceDiff, 1.0);\n" +
    		" \tlowp vec4 targetColor = mix(textureColor0,textureColor,luminanceDiff);\n" +
    		" \tgl_FragColor = mix(textureColor,targetColor,textureColor1.r);\n" +
    		
    		" }";
    
    
    private int lightBarrierLocation;
    private float lightBarrier = 0.76f;
    
    public GPUImageFaceBlurFilter_WithMask() {
        this(0.0f,0.0f);
    	
    }
    
    /**
     * Arguments come as shadows then highlights; both are stored before the program exists and
     * sent to the shader in onInitialized.
     */
    public GPUImageFaceBlurFilter_WithMask(float shadows, float highlights) 
    {
        super(HIGHLIGHT_SHADOW_FRAGMENT_SHADER,2);
        mHighlights = highlights;
        mShadows = shadows;
    }

    @Override
    public void onInit() 
    {
    	super.onInit();
    	mHighlightsLocation = GLES20.glGetUniformLocation(getProgram(), "highlights");
    	mShadowsLocation = GLES20.glGetUniformLocation(getProgram(), "shadows");
    	lightBarrierLocation =  GLES20.glGetUniformLocation(getProgram(), "lightBarrier");
    }

    @Override
    public void onInitialized() 
    {
        super.onInitialized();
        setHighlights(mHighlights);
        setShadows(mShadows);
        setLightBarier(lightBarrier);
    }

    public void setHighlights(float highlights)
    {
    	this.mHighlights = highlights;
    	setFloat(mHighlightsLocation, this.mHighlights);
    }

    public void setLightBarier(float lightBarrier)
    {
    	this.lightBarrier = lightBarrier;
    	setFloat(lightBarrierLocation, lightBarrier);
    }
    
    public void setShadows(float shadows)
    {
    	this.mShadows = shadows;
    	setFloat(mShadowsLocation, this.mShadows);
    }
    
    
}
