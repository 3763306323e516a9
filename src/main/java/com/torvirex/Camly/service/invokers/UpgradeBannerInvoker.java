/*
 * Loads the upgrade banner. getData sends a GET to "upgrade.get" with no parameters, and
 * parseResponse maps the JSON reply onto UpgradeBannerModel. BaseInvoker passes it to the listener
 * unless the reply carries an error code or no data.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class UpgradeBannerInvoker extends BaseInvoker<UpgradeBannerModel> {

    public UpgradeBannerInvoker(Context context, ApiListener<UpgradeBannerModel> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<UpgradeBannerModel> parseResponse(byte[] responseData) {
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<UpgradeBannerModel>>() {
        }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void getData(){
        executeGet("upgrade.get", null);
    }

}
