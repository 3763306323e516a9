/*
 * Applies the same ellipse warp as GPUImageElipsFilter to several foci pairs at once, held as
 * groups of four floats in one uniform array. A caller writes a pair with setPosition into the
 * current slot and calls next to move to another slot; each write uploads the whole array again.
 * onInit finds the array's uniform location and onInitialized uploads the stored array.
 */
package com.torvirex.Camly.utils.gpufilters;

import android.opengl.GLES20;
import android.util.Log;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The shader reads groups starting at 0, 4, ..., 48 and measures every distance from the unshifted
 * coordinate, so the shifts of overlapping ellipses add up regardless of group order. A group left
 * at zero has distanceLimit 0, and distance is never below 0, so it changes nothing.
 */
public class GPUImageElipsListFilter extends GPUImageFilter 
{
	// Applies the ellipse warp for each group of four values (x1, y1, x2, y2) in vertices
	public static final String ANAGLIF_FRAGMENT_SHADER = "" +
			"varying highp vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"uniform highp float vertices[100];\n" +
			"void main()\n" +
			"{\n" +
			"highp vec2 textureCoordinateToUseB = textureCoordinate;\n" +
			" for (int i =0 ; i<50; i+= 4){" +
				"highp float x1=vertices[i+0];" +
				"highp float y1=vertices[i+1];" +
				"highp float x2=vertices[i+2];" +
				"highp float y2=vertices[i+3];" +
					"highp float distance1 = sqrt((x1-textureCoordinate.x)*(x1-textureCoordinate.x)+(y1-textureCoordinate.y)*(y1-textureCoordinate.y));" +
					"highp float distance2 = sqrt((x2-textureCoordinate.x)*(x2-textureCoordinate.x)+(y2-textureCoordinate.y)*(y2-textureCoordinate.y));" +
					"highp float distance = distance1+distance2;" +
					"highp float distanceLimit = 1.2*sqrt((x1-x2)*(x1-x2)+(y1-y2)*(y1-y2));" +
					"if (distance<distanceLimit){" +
						"highp float distanceDiff = (distanceLimit - distance)/distanceLimit*1.2;" +
						"textureCoordinateToUseB.x+= distanceDiff*(x1-x2)*distance1/distanceLimit*2.0;" +
						"textureCoordinateToUseB.y+= distanceDiff*(y1-y2)*distance1/distanceLimit*2.0;" +
					"}" +
			"}"+
			"highp vec3 finalSphereColorB = texture2D(inputImageTexture, textureCoordinateToUseB).rgb;" +
			"gl_FragColor = vec4(finalSphereColorB.r,finalSphereColorB.g,finalSphereColorB.b, 1.0) ;" +
			"}\n";

    private int verticesLocation;
    private float[] vertices =new float[100];
    private int position = 0;

    
    public GPUImageElipsListFilter() 
    {
        super(NO_FILTER_VERTEX_SHADER, ANAGLIF_FRAGMENT_SHADER);
    }


    private void setVertices(float [] vertices){
    	this.vertices = vertices;
        setFloatArray(verticesLocation, vertices);
    }

    // Moves to the next group of four values, wrapping before the range read by the shader ends
    public void next(){
    	position+=4;
    	// position runs 0, 4, ..., 44 and then returns to 0, so twelve slots are reused in turn.
    	if (position+3>=50)
    		position = 0;
    }
    
    @Override
    public void onInit() 
    {
    	super.onInit();
    	
        verticesLocation = GLES20.glGetUniformLocation(getProgram(), "vertices");
    }

    @Override
    public void onInitialized() 
    {
        super.onInitialized();
        setVertices(vertices);
    }
    
    public void setPosition(float x1, float y1, float x2, float y2){
    	Log.e("TAG", "setPosition "+position);
    	// vert is the same array as the field, so these writes change the stored values; calling
    	// setPosition again without next overwrites the same slot.
    	float[] vert = vertices;
    	vert[position+0] = x1;
    	vert[position+1] = y1;
    	vert[position+2] = x2;
    	vert[position+3] = y2;
        setFloatArray(verticesLocation, vert);
    }
   
}
