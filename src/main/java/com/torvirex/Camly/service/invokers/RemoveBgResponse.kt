/*
 * Immutable pair of nullable strings, original and alpha, with data-class equality and copy.
 */
package com.torvirex.Camly.service.invokers

data class RemoveBgResponse(val original: String?, val alpha: String?)
