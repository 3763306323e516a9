/*
 * Loads a news item. getNews sends a GET to "news.get" with no parameters, and parseResponse maps
 * the JSON reply onto Responce, which the listener reads through its getters.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;

import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class NewsInvoker extends BaseInvoker<NewsInvoker.Responce>{

    public NewsInvoker(Context context, ApiListener<Responce> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<Responce> parseResponse(byte[] responseData) {
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<Responce>>() { }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void getNews() {
        executeGet("news.get", null);
    }

    /**
     * Gson builds it through the implicit no-arg constructor, so fields missing from the reply
     * keep id 0, url "" and a null headerColor.
     */
    public static class Responce {
        private Integer id = 0;
        private String url = "";
        private String headerColor = null;

        public String getHeaderColor() {
            return this.headerColor;
        }

        public Integer getId() {
            return this.id;
        }

        public String getUrl() {
            return this.url;
        }
    }
}
