/*
 * Draws a per-channel bar graph from the second input texture over the part of the image where y
 * is below 0.25 and leaves the rest unchanged. The overlay strength starts at 0.5 through
 * mixturePercent.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.util

import jp.co.cyberagent.android.gpuimage.GPUImageMixBlendFilter

class GPUImageHistogramPostDraw : GPUImageMixBlendFilter(ALPHA_BLEND_FRAGMENT_SHADER, 0.5f) {

    companion object {
        /**
         * Only the middle row of the second texture is read. Inside the band, height falls from 1
         * at y 0 to 0 at y 0.25, and a channel lights where its value reaches that height. At y
         * 0.1 (height 0.6), a red value of 0.7 lights red. Where no channel reaches the height,
         * the bar pixel is black.
         */
        val ALPHA_BLEND_FRAGMENT_SHADER = """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate2;                 
                
                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture2;                 
                 
                 uniform lowp float mixturePercent;                
                
                 void main()
                 {
                   highp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
                   highp vec4 textureColor0 = texture2D(inputImageTexture2, vec2(textureCoordinate2.x,0.5));                   
                   
                   highp float height = 1.0 - textureCoordinate.y*4.0;
                   lowp vec4 heightTest = vec4(step(height, textureColor0.rgb), 1.0);
                   
                   
                   if (textureCoordinate.y< 1.0/4.0){
                      highp vec4 histoPixel =  mix(vec4(0.0,0.0,0.0,1.0), heightTest, heightTest.r + heightTest.g + heightTest.b);
                      gl_FragColor =  mix(textureColor, histoPixel, mixturePercent);
                   }else{
                      gl_FragColor = textureColor;
                   }
                   
                   
                   
                 }
                 
                 """
    }

}
