/*
 * Reports an order. sendOrderId posts to "gmv.track", and the JSON reply is parsed into an
 * HttpResponse holding a Response status for the listener.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

public class GvmTrackInvoker extends BaseInvoker<GvmTrackInvoker.Response> {
    public GvmTrackInvoker(Context context, ApiListener<Response> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] responseData) {
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<Response>>() {
        }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void sendOrderId(String orderId){
        // The order id goes out under the parameter name token, so the server receives it as
        // token.
        executePost("gmv.track", new RequestParams("token", orderId));
    }


    public static class Response {
        public Boolean status;
    }
}
