/*
 * Checks for an app update. getVersion sends a GET to "version.check" with no parameters, and
 * parseResponse maps the JSON reply onto VersionUpdate. BaseInvoker passes it to the listener when
 * the reply has data and no error code.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.torvirex.Camly.service.model.VersionUpdate;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class VersionInvoker extends BaseInvoker<VersionUpdate>{

    public VersionInvoker(Context context, ApiListener<VersionUpdate> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<VersionUpdate> parseResponse(byte[] responseData) {

        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<VersionUpdate>>() { }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void getVersion() {
        executeGet("version.check", null);
    }
}
