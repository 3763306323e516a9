/*
 * Uploads one tracked event as a POST to actions.track through BaseInvoker. The reply is parsed
 * into a Response whose status flag tells ActionsTrackHelper whether to delete the stored event.
 */
package com.torvirex.Camly.service.invokers

import android.content.Context
import com.torvirex.Camly.service.model.HttpResponse
import com.torvirex.Camly.ui.edit.view.design.safe
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.RequestParams
import java.util.concurrent.ExecutorService

internal class ActionsTrackSyncInvoker(context: Context,
                                       val theadPoolService: ExecutorService,
                                       listener: ApiListener<Response>?)
    : BaseInvoker<ActionsTrackSyncInvoker.Response>(context, listener) {

    /**
     * Points the client at the pool passed in by ActionsTrackHelper. Both invoker flags are set
     * before the client is returned.
     */
    override fun getHttpClient(): AsyncHttpClient {
        val httpClient = super.getHttpClient()
        usePoolThread = true
        httpClient.threadPool = theadPoolService
        useSynchronousMode = true
        return httpClient
    }

    override fun parseResponse(bytes: ByteArray): HttpResponse<Response> {
        // Decodes with the platform default charset and reads the JSON as an HttpResponse that
        // wraps Response.
        val data = String(bytes)
        return Gson().fromJson(data, object : TypeToken<HttpResponse<Response?>?>() {}.type)
    }

    fun send(name: String?, paramsJson: String?) {
        safe {
            val params = RequestParams()
            // Both values are sent as form fields. A null name or params is sent as the text
            // "null".
            params.put("name", "$name")
            params.put("params", "$paramsJson")
            executePost("actions.track", params)
        }
    }

    /**
     * Builds the same JSON object shape as ActionsTrackHelper.track, then passes it to the string
     * overload.
     */
    fun send(name: String?, vararg params: Pair<String, String?>?) {
        safe {
            val paramsJson = JsonObject()
            params.filterNotNull().forEach { paramsJson.addProperty("${it.first}", "${it.second}") }
            send(name, paramsJson.toString())
        }
    }

    class Response {
        /**
         * Stays null when the reply omits it. ActionsTrackHelper counts an event as delivered only
         * when this is true.
         */
        var status: Boolean? = null
    }

}
