/*
 * Blends the input with a second texture per pixel, choosing the second texture where the two have
 * similar brightness and the input where they differ. The shadows value is kept in a field,
 * uploaded in onInitialized after onInit has found the uniform locations, and can be changed later
 * with setShadows; setHighlights and setLightBarier store and upload their values the same way.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

/**
 * Luminance is the plain average of red, green and blue, and the weight given to the input is |l1
 * - l2| * shadows * 20 + shadows^4, capped at 1. Example with shadows 0.5 and a luminance gap of
 * 0.05: 0.05*0.5*20 + 0.0625 = 0.5625, so the result is about 56% input and 44% second texture. At
 * shadows 0 the output is the second texture alone, and at shadows 1 the input alone.
 */
public class GPUImageFaceBlurFilter extends GPUImageTwoInputFilter 
{
	
	private int mHighlightsLocation;
    private float mHighlights;	
    
    private int mShadowsLocation;
    private float mShadows;
    
    // Uses the second texture where its luminance is close to the input's; shadows sets the strength
    public static final String HIGHLIGHT_SHADOW_FRAGMENT_SHADER = 
    		" varying highp vec2 textureCoordinate;\n" +
    		" varying highp vec2 textureCoordinate2;\n" +
    		" uniform sampler2D inputImageTexture;\n" +
    		" uniform sampler2D inputImageTexture2;\n" +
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
    		"    lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
    		" \thighp float luminance1 = dot(textureColor.rgb, luminanceWeighting);\n" +
    		" \thighp float luminance2 = dot(textureColor2.rgb, luminanceWeighting);\n" +
    		" \thighp float luminanceDiff = (luminance1-luminance2)*shadows*20.0;\n"+
    		"  luminanceDiff=abs(luminanceDiff);\n"+
    		"  luminanceDiff+=shadows*shadows*shadows*shadows;\n"+
    		"  luminanceDiff=min(luminanceDiff,1.0);\n"+
    				
    		" \tgl_FragColor = vec4(luminanceDiff,luminanceDiff,luminanceDiff, 1.0);\n" +
    		" \tgl_FragColor = mix(textureColor2,textureColor,luminanceDiff);\n" +
    		
    		" }";
    
    
    private int lightBarrierLocation;
    private float lightBarrier = 0.76f;
    
    public GPUImageFaceBlurFilter() {
        this(0.0f,0.0f);
    	
    }
    
    /**
     * Arguments come as shadows then highlights; both are only stored here and reach the shader in
     * onInitialized.
     */
    public GPUImageFaceBlurFilter(float shadows, float highlights) 
    {
        super(HIGHLIGHT_SHADOW_FRAGMENT_SHADER);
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
