/*
 * Carries bot counters and a sales total read from JSON, each defaulting to zero when its key is
 * missing.
 */
package com.beltelix.pos.core.net.dto

import com.squareup.moshi.Json

data class BotStatsDto(
    @Json(name = "orders") val orders: Long = 0,
    @Json(name = "sales") val sales: Double = 0.0,
    @Json(name = "wa_messages") val waMessages: Long = 0,
    @Json(name = "ai_replies") val aiReplies: Long = 0
)
