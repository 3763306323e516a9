/*
 * Captures the referrer from the INSTALL_REFERRER broadcast and stores its campaign parameters.
 * onReceive ignores other actions, empty referrers and a null context. It then builds four URI
 * readings of the referrer string and hands the best one to PromotionCampaignStorage.
 */
package com.torvirex.Camly.service.managers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log

class PromotionCampaignBroadcastReceiver() : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val referrer = intent?.getStringExtra("referrer")
        val action = intent?.action

        Log.e("PromotionCampaignUri", "action = $action  referrer = $referrer ")
        if(action != "com.android.vending.INSTALL_REFERRER") return
        if(TextUtils.isEmpty(referrer)) return
        if(context == null) return

        // The candidates are the referrer parsed as-is, and the referrer wrapped as a referrer
        // query parameter in raw, URL-encoded and URL-decoded form.
        val uri1 = Uri.parse(referrer)
        val uri2 = Uri.parse("http://hostname.com/?referrer=$referrer")
        val uri3 = Uri.parse("http://hostname.com/?referrer=${Uri.encode(referrer)}")
        val uri4 = Uri.parse("http://hostname.com/?referrer=${Uri.decode(referrer)}")

        // take the referrer form that yields the most UTM params
        val uriParams = listOf( uri1 to PromotionCampaignStorage.getUtmParams(uri1),
                uri2 to PromotionCampaignStorage.getUtmParams(uri2),
                uri3 to PromotionCampaignStorage.getUtmParams(uri3),
                uri4 to PromotionCampaignStorage.getUtmParams(uri4)
        )
                .asSequence()
                .maxBy { it.second.size }

        // maxBy keeps the first largest entry, so on a tie the raw referrer uri1 is stored. For
        // example, if every candidate yields zero params, uri1 is used.
        val uri = uriParams!!.first
        Log.e("PromotionCampaignUri", "params = ${uriParams!!.second}")


        PromotionCampaignStorage(context).setCampaignParamsFromUrl(uri)
    }
}
