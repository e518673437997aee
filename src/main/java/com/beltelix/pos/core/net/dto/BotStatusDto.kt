/*
 * Reports readiness plus optional phone and qr strings, which stay null when absent.
 */
package com.beltelix.pos.core.net.dto

import com.squareup.moshi.Json

data class BotStatusDto(
    @Json(name = "ready") val ready: Boolean = false,
    @Json(name = "phone") val phone: String? = null,
    @Json(name = "qr") val qr: String? = null
)
