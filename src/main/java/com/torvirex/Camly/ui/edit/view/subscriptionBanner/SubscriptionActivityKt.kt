/*
 * Holds extension helpers for billing data and lenient string parsing. One scales a subscription
 * period by its introductory cycle count, and the others turn text into a number, or into null
 * instead of throwing.
 */
@file:JvmName("SubscriptionActivityKt")

package com.torvirex.Camly.ui.edit.view.subscriptionBanner

import android.text.TextUtils
import com.android.billingclient.api.SkuDetails
import org.threeten.bp.Period

/**
 * Multiplies days, months and years each by the cycle count without normalising, so P1W with 2
 * cycles becomes P14D and P6M with 3 cycles becomes P18M. A parse failure prints its stack trace
 * and yields null.
 */
fun SkuDetails?.getIntroductoryPricePeriodFromCycles(): String? {
    if (this == null) return null
    return introductoryPriceCycles.toDouble()?.let { introductoryPriceCycles ->
        runCatching {
            val period = org.threeten.bp.Period.parse(subscriptionPeriod)
            var days = (period.days * introductoryPriceCycles).toInt()
            period
                .withDays(days)
                .run {
                    val months = (months * introductoryPriceCycles).toInt()
                    withMonths(months)
                }
                .run {
                    val years = (years * introductoryPriceCycles).toInt()
                    withYears(years)
                }
                .run { "$this" }
        }
            .onFailure { it.printStackTrace() }
            .getOrNull()

    }
}

// The platform parsers are called directly, since the plain name would resolve to these extensions.
fun String?.toDouble(): Double? {
    // Null input and text that the parser rejects both give null, so callers never need to catch
    // an exception.
    if (this == null) return null
    return runCatching { java.lang.Double.parseDouble(this) }.getOrNull()
}

fun String?.toFloat(): Float? {
    if (this == null) return null
    return runCatching { java.lang.Float.parseFloat(this) }.getOrNull()
}

fun String?.toInt(): Int? {
    if (this == null) return null
    return runCatching { java.lang.Integer.parseInt(this) }.getOrNull()
}

/**
 * Only a zero-length string maps to null, while a whitespace-only string is returned unchanged.
 */
fun String.nullIfEmpty() =
    if (TextUtils.isEmpty(this)) null
    else this

fun String?.toLong(): Long? {
    if (this == null) return null
    return runCatching { java.lang.Long.parseLong(this) }.getOrNull()
}

fun String?.toShort(): Short? {
    if (this == null) return null
    return runCatching { java.lang.Short.parseShort(this) }.getOrNull()
}
