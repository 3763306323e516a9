/*
 * Blends each pixel with the per-channel brighter of itself and a neighbour sampled at offset
 * (shiftX, shiftY). The weight is the second texture's alpha times mixturePercent, and the
 * original alpha is kept. For example, a mask alpha of 1 with a mix of 0.5 moves each channel
 * halfway toward the brighter value. The shift values are kept in Kotlin fields and sent to their
 * uniforms whenever they are set. onInit looks up the uniform locations, and onInitialized assigns
 * the stored values again so that values set before the program existed reach the shader.
 */
package jp.co.cyberagent.android.gpuimage

import android.opengl.GLES20

class GPUImageEyeBagFilter : GPUImageMixBlendFilter {

  companion object {
    var ALPHA_BLEND_FRAGMENT_SHADER = """
                 varying highp vec2 textureCoordinate;
                 varying highp vec2 textureCoordinate2;
                
                 uniform sampler2D inputImageTexture;
                 uniform sampler2D inputImageTexture2;
                 
                 uniform lowp float mixturePercent;
                 uniform lowp float shiftX;
                 uniform lowp float shiftY;
                
                 void main()
                 {
                   lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);
                   lowp vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);
                   lowp vec4 textureColorShift = texture2D(inputImageTexture, vec2(textureCoordinate.x+shiftX,textureCoordinate.y+shiftY));
                   textureColorShift = max(textureColor, textureColorShift);
                   gl_FragColor = vec4(mix(textureColor.rgb, textureColorShift.rgb, textureColor2.a * mixturePercent), textureColor.a);
                 }
                 
                 """
      private set
  }

  constructor() : super(ALPHA_BLEND_FRAGMENT_SHADER)

  constructor(mix : Float) : super(ALPHA_BLEND_FRAGMENT_SHADER, mix)

  var shiftX: Float = 0f
    set(shiftX) {
      field = shiftX
      setFloat(shiftXLocation, shiftX)
    }

  var shiftY: Float = 0f
    set(shiftY) {
      field = shiftY
      setFloat(shiftYLocation, shiftY)
    }

  private var shiftXLocation: Int = 0
  private var shiftYLocation: Int = 0

  public override fun onInit() {
    super.onInit()
    shiftXLocation = GLES20.glGetUniformLocation(program, "shiftX")
    shiftYLocation = GLES20.glGetUniformLocation(program, "shiftY")
  }

  public override fun onInitialized() {
    super.onInitialized()
    // Assigning through the setter sends the stored value to the location that onInit has just
    // found.
    shiftX = this.shiftX
    shiftY = this.shiftY
  }
}
