/*
 * Keeps the promotional link a user arrived with and pulls tracking parameters out of its
 * referrer. The link is read from SettingsApp when the object is built. setCampaignParamsFromUrl
 * replaces it both in memory and in settings. utmParams re-parses the current link on every read
 * through the shared getUtmParams.
 */
package com.torvirex.Camly.service.managers

import android.content.Context
import android.net.Uri
import com.torvirex.Camly.utils.SettingsApp
import ru.zenberen.di.DI

class PromotionCampaignStorage(val context: Context) {
    var campaignUri: Uri? = DI.inject<SettingsApp>().promotionCampaignUri
        private set

    val campaignUriAsString: String
        get() = campaignUri?.toString() ?: ""

    val utmParams: Map<String, String>
        get() = getUtmParams(campaignUri)

    fun setCampaignParamsFromUrl(uri: Uri?) {
        // Set only for valid promotional link
        if (getUtmParams(uri).isNotEmpty()) {
            // A link with no referrer, or with none of the listed keys, is ignored, so a plain
            // link never overwrites an earlier campaign.
            campaignUri = uri
            DI.inject<SettingsApp>().promotionCampaignUri = uri
        }
    }

    companion object {
        private val utmParamsNames = arrayOf(
                "utm_content",
                "utm_medium",
                "utm_campaign",
                "utm_source",
                "utm_term",
                "utm_id",
                "anid",
                "gclid",
                "dclid",
                "aclid",
                "gmob_t",
                "cs",
                "cm",
                "cn"
        )

        fun getUtmParams(uri: Uri?): Map<String, String> {
            try {
                // getQueryParameter returns the referrer already decoded, and that value holds the
                // campaign keys as a query string.
                val referrerQuery = uri?.getQueryParameter("referrer")
                if (!referrerQuery.isNullOrEmpty()) {
                    // The referrer is a query string; wrap it into a URL to read its parameters
                    val parseQuery: (String) -> Map<String, String> = { queryString: String ->
                        val url = "http://hostname/?$queryString"
                        val uri = Uri.parse(url)
                        utmParamsNames.mapNotNull { paramName ->
                            val v = uri.getQueryParameter(paramName)
                            when {
                                v != null -> paramName to v
                                else -> null
                            }
                        }.toMap()
                    }

                    val queryMap: MutableMap<String, String> = HashMap()
                    queryMap.putAll(parseQuery(referrerQuery))
                    // The second pass decodes once more, for referrers that were encoded twice.
                    // Its entries are added last, so they win on a shared key. For example,
                    // utm_source%3Dads yields utm_source=ads only here.
                    queryMap.putAll(parseQuery(Uri.decode(referrerQuery)))
                    return queryMap
                }
            } catch (ignored: Throwable) {
                // Any parsing failure is only printed and then falls through to an empty map.
                ignored.printStackTrace()
            }
            return HashMap()
        }
    }
}
