/*
 * Holds the editing state for one selfie: detected faces, the original background bitmap or a
 * saved path to it, and slider values that each default to 0.5. Call saveBgOrig before serializing
 * so the path is set, and loadBgOrig afterwards to get the bitmap back.
 */
package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie

import android.content.Context
import android.graphics.Bitmap

import com.torvirex.Camly.utils.Utils
import com.google.android.gms.vision.face.Face
import com.nostra13.universalimageloader.core.ImageLoader

data class AutoSelfieModel(
        var faces01: List<Face>? = null,

        @Transient
        var bgOrig: Bitmap? = null,
        var bgOrigUrl: String? = null,

        var valueGamma:Float? = 0.5f,
        var valueTemperature:Float? = 0.5f,
        var valueTint:Float? = 0.5f,
        var valueBlur:Float? = 0.5f,
        var valueClarity:Float? = 0.5f,
        var valueSharpen:Float? = 0.5f,
        var valueContrast:Float? = 0.5f,
        var valueExposure:Float? = 0.5f,
        var valueSaturation:Float? = 0.5f,

        var valueSmile:Float? = 0.5f,
        var valueRetouch:Float? = 0.5f,
        var valueSmooth:Float? = 0.5f,

        var valueEyeSize:Float? = 0.5f,
        var valueEyesDetail:Float? = 0.5f,
        var valueNoseSize:Float? = 0.5f,
        var valueMouthSize:Float? = 0.5f,
        var valueLipsSaturation:Float? = 0.5f,

        var valueAcne:Float? = 0.5f,
        var valueWhiteTooth:Float? = 0.5f,
        var valueLense:Float? = 0.5f,
        var valueEyeBag:Float? = 0.5f,
        var valueCurve:Float? = 0.5f

){
    /**
     * The in-memory bitmap wins. Otherwise it loads synchronously from the URL on every call,
     * because the result is not stored back into bgOrig.
     */
    fun loadBgOrig(): Bitmap?{
        var mBgOrig = bgOrig
        if(mBgOrig == null && bgOrigUrl!=null) mBgOrig = ImageLoader.getInstance().loadImageSync(bgOrigUrl)
        return mBgOrig
    }

    /**
     * A null bgOrig clears bgOrigUrl, so a later loadBgOrig returns null.
     */
    fun saveBgOrig(context: Context){
        bgOrigUrl = if(bgOrig!=null){
            Utils.saveBitmapForUndo(bgOrig!!, context)
        } else null
    }
}
