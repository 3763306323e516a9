/*
 * Mirrors one TrackEvents row (nullable id, name and params) and is visible only within this
 * module.
 */
package com.torvirex.Camly.service.invokers

internal data class TrackEvent(val id: Long?, val name: String?, val params: String?)
