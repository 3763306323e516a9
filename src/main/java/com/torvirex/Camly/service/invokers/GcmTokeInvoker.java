/*
 * Registers a push token. sendToken posts the token with service_id 2 to a full address outside
 * serverUrl, and parseResponse reads the JSON reply into a Response status for the listener.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

public class GcmTokeInvoker extends BaseInvoker<GcmTokeInvoker.Response> {
    public GcmTokeInvoker(Context context, ApiListener<Response> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] responseData) {
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<Response>>() {
        }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void sendToken(String token){
        RequestParams params = new RequestParams("token", token);
        params.put("service_id", 2);

        // The address starts with http, so execute sends it as is instead of appending it to
        // serverUrl.
        executePost("http://push.app.example/api/set", params);
    }

    public static class Response {
        public Boolean status;
    }
}
