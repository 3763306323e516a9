/*
 * Reports an ad event to the server. send posts the ident and placement to the relative endpoint
 * "ad.track". parseResponse reads the JSON reply into an HttpResponse holding a Response, and
 * BaseInvoker hands its status flag to the listener.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

public class AdsTrackInvoker extends BaseInvoker<AdsTrackInvoker.Response> {
    public AdsTrackInvoker(Context context, ApiListener<Response> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] responseData) {
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<Response>>() {
        }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void send(String ident, String placement){
        RequestParams params = new RequestParams();
        params.add("ident", ident);
        params.add("placement", placement);
        executePost("ad.track", params);
    }

    /**
     * Gson fills this from the data part of the reply. status stays null if the server leaves it
     * out.
     */
    public static class Response {
        public Boolean status;
    }
}
