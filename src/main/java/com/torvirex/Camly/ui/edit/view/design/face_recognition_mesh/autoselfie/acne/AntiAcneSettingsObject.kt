package com.torvirex.Camly.ui.edit.view.design.face_recognition_mesh.autoselfie.acne

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.torvirex.Camly.BaseApplication
import com.google.gson.Gson
import java.net.URL

object AntiAcneSettingsObject {

    var settings:AntiAcneSettings = AntiAcneSettings()

    /**
     * Blocks on network input, and `use` closes the stream even when Gson throws.
     */
    private fun getSettings(url:String):AntiAcneSettings {
        URL(url).openStream().use{
            return Gson().fromJson(it.reader().readText(), AntiAcneSettings::class.java)
        }
    }

    fun getBitmap(url:String):Bitmap {
        // The check ignores case, and the "http" prefix also matches https URLs.
        if(url.startsWith("http", true)){
            return URL(url).openStream().use {
                BitmapFactory.decodeStream(it)
            }
        }
        else if(url.startsWith("drawable://", true)){
            val appContext = BaseApplication.getInstance()
            val packageName = appContext.getPackageName()
            val id = appContext.resources.getIdentifier(url.replace("drawable://", "", true), "drawable", packageName)
            // The resource must be a bitmap drawable, or this cast fails.
            return (appContext.resources.getDrawable(id) as BitmapDrawable).bitmap
        }
        else{
            throw IllegalArgumentException("Illegal url: $url")
        }
    }

    fun loadFromServer(){
        try {
            var url = "https://files.example/settings.txt?dl=1"
            settings = getSettings(url)
        }
        catch (e:Throwable){
            e.printStackTrace()
            // Download failed: keep the local defaults and tell the user
            Handler(Looper.getMainLooper()).post {
                val context = BaseApplication.getInstance()
                Toast.makeText(context, "Local settings", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
