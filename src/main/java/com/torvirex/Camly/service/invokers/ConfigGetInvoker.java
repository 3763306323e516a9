/*
 * Fetches the app configuration. getConfig sends a GET to "config.get", and parseResponse turns
 * the JSON reply into an HttpResponse of Config for BaseInvoker to deliver.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.Date;

public class ConfigGetInvoker extends BaseInvoker<Config> {

    public ConfigGetInvoker(Context context, ApiListener<Config> listener) {
        super(context, listener);
    }

    public void getConfig(){
        RequestParams params = new RequestParams();
        // Current time in whole seconds; for example, 1234567890 ms gives 1234567. The value
        // changes each second, so calls in different seconds send different query strings.
        params.put("t", new Date().getTime()/1000);
        executeGet("config.get", params);
    }

    @Override
    protected HttpResponse<Config> parseResponse(byte[] responseData) {
        String s = new String(responseData);
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<Config>>() {
        }.getType();
        return gson.fromJson(s, type);
    }
}
