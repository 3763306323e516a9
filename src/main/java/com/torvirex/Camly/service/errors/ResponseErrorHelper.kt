/*
 * Maps a request failure to a numeric HTTP-style status. No failure gives 200, the codes carried
 * by ResponseError, ResponseCodeError or HttpResponseException are passed through, and every other
 * failure gives 0.
 */
package com.torvirex.Camly.service.errors

import cz.msebera.android.httpclient.HttpException
import cz.msebera.android.httpclient.client.HttpResponseException

object ResponseErrorHelper {

    fun getStatusCode(exception: Throwable?): Int {
        if (exception == null) return 200
        if (exception is ResponseParseError ||
                exception is ResponseIsNull ||
                exception is ResponseDataIsNull) return 0
        if (exception is ResponseError) return exception.code
        if (exception is ResponseCodeError) return exception.statusCode
        if (exception is HttpResponseException) return exception.statusCode
        if (exception is HttpException) return 0
        return 0
    }

}
