/*
 * Holds one nullable, mutable SKU string as a data class.
 */
package com.torvirex.Camly.service.managers

data class SkuListItem(var sku: String?) {}
