/*
 * Builds a multipart request from a bitmap and a format, posts it through the BaseInvoker base
 * class, and decodes the reply with Gson into HttpResponse<RemoveBgResponse>.
 */
package com.torvirex.Camly.service.invokers

import android.content.Context
import android.graphics.Bitmap
import com.torvirex.Camly.service.model.HttpResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.RequestParams
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * Uploads a picture to "removebg.get"; the server answers with the addresses of the original and of
 * the mask in the asked format.
 */
class RemoveBgInvoker(context: Context, listener: ApiListener<RemoveBgResponse>) : BaseInvoker<RemoveBgResponse>(context, listener) {

    enum class Format { alpha }

    override fun parseResponse(bytes: ByteArray): HttpResponse<RemoveBgResponse> {
        // The anonymous TypeToken subclass keeps the generic argument, which a plain class literal
        // would erase.
        return Gson().fromJson(String(bytes), object : TypeToken<HttpResponse<RemoveBgResponse>>() {}.type)
    }

    fun getRemoveBgUrls(bitmap: Bitmap, format: Format) {
        val jpeg = ByteArrayOutputStream()
        // The picture is re-encoded in memory as JPEG at quality 90, whatever its source, to match
        // the image/jpeg type sent below.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        val params = RequestParams()
        params.put("image", ByteArrayInputStream(jpeg.toByteArray()), "image.jpg", "image/jpeg")
        params.put("format", format.name)
        executePost("removebg.get", params)
    }
}
