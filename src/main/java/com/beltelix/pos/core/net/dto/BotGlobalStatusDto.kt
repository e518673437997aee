/*
 * Holds the JSON "enabled" flag, which defaults to false when the field is absent.
 */
package com.beltelix.pos.core.net.dto

import com.squareup.moshi.Json

data class BotGlobalStatusDto(
    @Json(name = "enabled") val enabled: Boolean = false
)
