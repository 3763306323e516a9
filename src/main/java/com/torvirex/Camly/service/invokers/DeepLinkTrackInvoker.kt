/*
 * Sends a "dl.track" GET request built from a string map through executeGet, and decodes the JSON
 * reply into HttpResponse<Response>. The second constructor wraps a lambda into an ApiListener
 * that passes data and error on unchanged.
 */
package com.torvirex.Camly.service.invokers

import android.content.Context
import com.torvirex.Camly.service.model.HttpResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.RequestParams

class DeepLinkTrackInvoker(context: Context, listener: ApiListener<Response>) : BaseInvoker<DeepLinkTrackInvoker.Response>(context, listener) {

    constructor(context: Context, listener: (Response?, Throwable?) -> Unit) :
            this(context, object : ApiListener<Response> {
                override fun onDataLoad(data: Response?, error: Throwable?) = listener(data, error)
            })

    class Response {
        var status: Boolean? = null
    }

    override fun parseResponse(bytes: ByteArray): HttpResponse<Response> {
        return Gson().fromJson(String(bytes), object: TypeToken<HttpResponse<Response>>() {}.type)
    }

    fun send(paramsMap: Map<String, String>?) {
        // A null or empty map sends nothing. Elvis binds tighter than >, so this reads as (size ?:
        // 0) > 0.
        if (paramsMap?.size ?: 0 > 0) {
            var params = RequestParams()
            paramsMap?.entries?.forEach { params.put(it.key, it.value) }
            executeGet("dl.track", params)
        }
    }

}
