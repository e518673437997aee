/*
 * Describes one order from JSON; total arrives as a nullable string rather than a number.
 */
package com.beltelix.pos.core.net.dto

import com.squareup.moshi.Json

data class OrderDto(
    @Json(name = "id") val id: Long = 0,
    @Json(name = "source") val source: String? = null,
    @Json(name = "name") val name: String? = null,
    @Json(name = "total") val total: String? = null
)
