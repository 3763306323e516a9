/*
 * Warps the image inside an ellipse whose two foci are given in texture coordinates, sampling each
 * inside pixel from a shifted point and leaving outside pixels as they are. onInit looks up the
 * four focus uniforms in the compiled program, onInitialized uploads the foci held in the fields,
 * and setPosition stores new foci and uploads them.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The ellipse holds points whose distances to both foci sum to at most 1.2 times the focal
 * distance. Example with foci (0.4, 0.5) and (0.6, 0.5): the limit is 0.24, the midpoint (0.5,
 * 0.5) gets depth factor 0.04/0.24*1.2 = 0.2 and x shift 0.2*(-0.2)*0.1/0.24*2 ≈ -0.033, so it
 * shows the pixel at about x 0.467; at focus 1 the shift is zero because distance1 is zero.
 */
public class GPUImageElipsFilter extends GPUImageFilter 
{
	// Shifts texture coordinates inside the ellipse with foci (x1, y1) and (x2, y2)
	public static final String ANAGLIF_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform highp float x1;\n" +
			"uniform highp float x2;\n" +
			"uniform highp float y1;\n" +
			"uniform highp float y2;\n" +
			"void main()\n" +
			"{\n" +
			"highp float distance1 = length(vec2((x1-textureCoordinate.x),(y1-textureCoordinate.y)));" +
			"highp float distance2 = length(vec2((x2-textureCoordinate.x),(y2-textureCoordinate.y)));" +
			"highp float distance = distance1+distance2;" +
			"highp float distanceLimit = 1.2*length(vec2((x1-x2),(y1-y2)));" +
			
			"if (distance>distanceLimit){" +
			"highp vec3 finalSphereColor = texture2D(inputImageTexture, textureCoordinate).rgb;" +
			"gl_FragColor = vec4(finalSphereColor, 1.0) ;" +
			"return;" +
			"}" +
			"highp float distanceDiff = (distanceLimit - distance)/distanceLimit*1.2;" +
			"highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
			"textureCoordinateToUseB.x+= distanceDiff*(x1-x2)*distance1/distanceLimit*2.0;" +
			"textureCoordinateToUseB.y+= distanceDiff*(y1-y2)*distance1/distanceLimit*2.0;" +
			
			"highp vec3 finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
			"gl_FragColor = vec4(finalSphereColorB.r,finalSphereColorB.g,finalSphereColorB.b, 1.0) ;" +
			"}\n";
    
    private int x1Location;
    private float x1;
    
    private int x2Location;
    private float x2;
    
    private int y1Location;
    private float y1;
    
    private int y2Location;
    private float y2;
	
    public GPUImageElipsFilter() 
    {
        super(NO_FILTER_VERTEX_SHADER, ANAGLIF_FRAGMENT_SHADER);
    }

    /**
     * Returns a new array in the order x1, y1, x2, y2, the same order setPosition takes.
     */
    public float[] getPosition(){
    	return new float[]{x1,y1,x2,y2};
    }
    
    @Override
    public void onInit() 
    {
    	super.onInit();
        x1Location = GLES20.glGetUniformLocation(getProgram(), "x1");
        x2Location = GLES20.glGetUniformLocation(getProgram(), "x2");
        y1Location = GLES20.glGetUniformLocation(getProgram(), "y1");
        y2Location = GLES20.glGetUniformLocation(getProgram(), "y2");
    
    }

    @Override
    public void onInitialized() 
    {
        super.onInitialized();
        setPosition(x1,y1,x2,y2);
    }

    public void setPosition(float x1, float y1, float x2, float y2){
        this.x1 = x1;
        this.x2 = x2;
        this.y1 = y1;
        this.y2 = y2;
        setFloat(x1Location, x1);
        setFloat(x2Location, x2);
        setFloat(y1Location, y1);
        setFloat(y2Location, y2);
    }
    
}
