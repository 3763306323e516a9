/*
 * Reports a completed purchase. send posts the sku, order id and sku name to "order.track", adding
 * the stored promotion campaign when one exists. The JSON reply is parsed into a Response status
 * for the listener.
 */
package com.torvirex.Camly.service.invokers;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.service.managers.PromotionCampaignStorage;
import com.torvirex.Camly.service.model.HttpResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;

public class PurchaseTrackInvoker extends BaseInvoker<PurchaseTrackInvoker.Response> {
    public PurchaseTrackInvoker(Context context, ApiListener<Response> listener) {
        super(context, listener);
    }

    @Override
    protected HttpResponse<Response> parseResponse(byte[] responseData) {
        Gson gson = new Gson();
        Type type = new TypeToken<HttpResponse<Response>>() {
        }.getType();
        return gson.fromJson(new String(responseData), type);
    }

    public void send(String orderId, String sku, String skuName) {
        RequestParams params = new RequestParams();
        params.put("sku", sku);
        params.put("oid", orderId);
        params.put("sname", skuName);

        // The campaign is read from storage on each send, using the invoker's context. cmp is
        // added only for a non-empty value, so with no campaign the request carries just sku, oid
        // and sname.
        PromotionCampaignStorage promotionCampaignStorage = new PromotionCampaignStorage(context);
        String campaignUriAsString = promotionCampaignStorage.getCampaignUriAsString();
        if (!TextUtils.isEmpty(campaignUriAsString)) {
            params.put("cmp", campaignUriAsString);
        }

        executePost("order.track", params);
    }


    public static class Response {
        public Boolean status;
    }
}
