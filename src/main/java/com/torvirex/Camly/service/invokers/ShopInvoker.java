/*
 * Loads the shop list. getList sends a GET to "shop.list", and parseResponse maps the JSON reply
 * onto FilterPacks.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.FilterPacks;
import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ShopInvoker extends BaseInvoker<FilterPacks> {

    public ShopInvoker(Context context, ApiListener<FilterPacks> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<FilterPacks> parseResponse(byte[] responseData) {
        // From here on the invoker has no context. A later getList on the same object fails inside
        // execute and reaches the listener as an error.
        context = null;

        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<FilterPacks>>() {
        }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void getList(){
        executeGet("shop.list", null);
    }

}
