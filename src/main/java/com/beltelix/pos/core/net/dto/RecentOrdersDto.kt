/*
 * Wraps a JSON orders array, yielding an empty list when the key is missing.
 */
package com.beltelix.pos.core.net.dto

import com.squareup.moshi.Json

data class RecentOrdersDto(
    @Json(name = "orders") val orders: List<OrderDto> = emptyList()
)
