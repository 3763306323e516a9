/*
 * Formats a float with the given decimals in the root locale, then strips commas, underscores and
 * spaces; 1.23456f.format() gives "1.235".
 */
@file:JvmName("LightSpotConfigKt")

package com.torvirex.Camly.ui.edit.view.adjust.lightSpot

import java.util.Locale

fun Float.format(digitsAfterDot: Int = 3) =
        "%.${digitsAfterDot}f".format(Locale.ROOT, this)
                .replace(",", ".")
                .replace("_", "")
                .replace(" ", "")
